/*
 * A property editor for password values that shows them only as asterisks. One JPasswordField
 * serves as both the custom editor and the value store: setValue and setAsText fill it and record
 * a baseline, and getValue reads it back. Pressing Enter or leaving the field calls
 * firePropertyChange, which notifies listeners only when the text differs from the baseline and
 * then moves the baseline forward. attachEnv registers the class as the in-place editor factory.
 * The Inplace editor it returns has its own field and loads its text from this editor on connect
 * and reset.
 */
package com.norteto.cms.ui.core.nodes.property;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.InplaceEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.explorer.propertysheet.PropertyModel;

/**
 * Password editor
 *
 */
public class PropertyEditorPassword extends PropertyEditorSupport
                                                    implements ExPropertyEditor, InplaceEditor.Factory,
                                                                    ActionListener, FocusListener
{
    /**
     * Created lazily and reused, so every in-place request gets the same Inplace instance.
     */
    private InplaceEditor ed = null;
    private final JPasswordField passwordField;
    /** Last reported value, used to skip firing when nothing changed. */
    private String    initialValue = "";

    /**
     * Both listeners route to firePropertyChange, so Enter and focus loss are the two points where
     * an edit is reported.
     */
    public PropertyEditorPassword()
    {
        this.passwordField = new JPasswordField();
        passwordField.addActionListener(this);
        passwordField.addFocusListener(this);
    }

    @Override
    public String getAsText()
    {
        // Each character is replaced by one asterisk, so "abc" displays as "***".
        return new String(passwordField.getPassword()).replaceAll(".", "*");
    }

    @Override
    public Component getCustomEditor()
    {
        // The same field that getValue reads is returned, so typing here changes the editor's
        // value directly.
        return passwordField;
    }

    @Override
    public void setAsText(String initialValue) throws IllegalArgumentException
    {
        // The supplied text becomes the baseline, so losing focus without editing fires nothing.
        this.initialValue = initialValue;
        passwordField.setText(initialValue);
    }

    @Override
    public void setValue(Object o)
    {
        // A null value leaves the field empty. The value is also the baseline for firePropertyChange.
        initialValue = o == null ? "" : String.valueOf(o);
        // A null value becomes an empty baseline and an empty field.
        passwordField.setText(initialValue);
    }

    @Override
    public Object getValue()
    {
        // Builds a new String from the field's current characters on each call.
        return new String(passwordField.getPassword());
    }

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public void attachEnv(PropertyEnv env)
    {
        // Makes the property sheet ask this editor for its in-place component.
        env.registerInplaceEditorFactory(this);
    }

    @Override
    public InplaceEditor getInplaceEditor()
    {
        if(ed == null)
            ed = new Inplace();

        return ed;
    }

    @Override
    public void firePropertyChange()
    {
        // For example, with baseline "abc", typing "abcd" and leaving the field fires once and
        // sets the baseline to "abcd". Leaving the field again fires nothing.
        String currentValue = new String(passwordField.getPassword());
        if(initialValue.equals(currentValue))
        {
            // No real change, skip notifying.
            return;
        }
        initialValue = currentValue;

        super.firePropertyChange();
    }

    //--------------------------------------------------------------------------
    // Handlers - implementazione interfacce ascolto, editazione

    //if the PasswordField receive an action change then it fire the property.
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Enter in the custom field reports the edit.
        firePropertyChange();
    }

    //if the PasswordField receive a focus lost then it fire the change property.
    @Override
    public void focusGained(FocusEvent e) { }
    @Override
    public void focusLost(FocusEvent e)
    {
        // Losing focus reports the edit, so the value is not lost when the user tabs away.
        firePropertyChange();
    }


    //--------------------------------------------------------------------------

    private static class Inplace implements InplaceEditor
    {
        /** una sola componente per un istanza di editor */
        private final JPasswordField passwordField = new JPasswordField();
        /**
         * Set by connect and cleared by clear. reset and getPropertyEditor rely on connect having
         * run first.
         */
        private PropertyEditor editor = null;
        private PropertyModel model;

        @Override
        public void connect(PropertyEditor editor, PropertyEnv env)
        {
            this.editor = editor;
            // Loads the editor's current value into this field right after connecting.
            reset();
        }

        @Override
        public JComponent getComponent()
        {
            return passwordField;
        }

        @Override
        public void clear()
        {
            //avoid memory leaks:
            this.editor = null;
            // Dropping the editor and model references lets them be released once the in-place
            // editor is detached.
            this.model = null;
        }

        @Override
        public Object getValue()
        {
            // The sheet reads the edited value from this field, not from the outer editor's field.
            return new String(passwordField.getPassword());
        }

        @Override
        public void setValue(Object o)
        {
            passwordField.setText(o == null ? "" : String.valueOf(o));
        }

        @Override
        public boolean supportsTextEntry()
        {
            return true;
        }

        @Override
        public void reset()
        {
            // The editor value is cast to String. A null value leaves the field's current text as
            // it is.
            String s = (String) editor.getValue();
            if(s != null)
                passwordField.setText(s);
        }

        /**
         * Listeners are not stored, so this component never sends action events to the property
         * sheet.
         */
        @Override
        public void addActionListener(ActionListener actionListener)
        {
        }

        @Override
        public void removeActionListener(ActionListener actionListener)
        {
        }

        @Override
        public KeyStroke[] getKeyStrokes()
        {
            // Claims no keystrokes, so the sheet keeps its own key handling.
            return new KeyStroke[0];
        }

        @Override
        public PropertyEditor getPropertyEditor()
        {
            return editor;
        }

        @Override
        public PropertyModel getPropertyModel()
        {
            return model;
        }

        @Override
        public void setPropertyModel(PropertyModel propertyModel)
        {
            this.model = propertyModel;
        }

        @Override
        public boolean isKnownComponent(Component component)
        {
            // Counts the field and anything nested in it as part of this editor.
            return component == passwordField || passwordField.isAncestorOf(component);
        }
    }
}
