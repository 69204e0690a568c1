/*
 * Turns PropertyToken lists into NetBeans sheet sets whose properties report accepted edits to one
 * PropertiesCallback. createSheetSet reads display texts from the resource bundle of classRef and
 * picks a property class per token: a token wrapping a PropertySupport is delegated to it, a token
 * with an editor becomes a reflection property backed by ReflectionPropertyHandler, a Boolean
 * token a Boolean property, and any other token a plain String property. String and Boolean
 * properties keep their value in the token; the reflection kind keeps it in its handler.
 */
package com.norteto.cms.ui.core.nodes.property.api;

import com.norteto.cms.ui.core.nodes.property.DeviceProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Support for creating properties.
 */
public class DevicePropertySupport {

    /**
     * Its simple name prefixes the bundle keys built by getNbBundleValue, and NbBundle searches
     * its package for them.
     */
    private final Class<?> classRef;
    /**
     * May be null; the String, Boolean and delegating properties then refuse every write, while
     * the reflection handler stores the value without notifying.
     */
    private final PropertiesCallback callback;

    public DevicePropertySupport(final Class<?> classRef,
            final PropertiesCallback callback) {
        this.classRef = classRef;
        this.callback = callback;
    }

    /**
     * Creates a set out of tokens.
     *
     * @param name Technical name of the set, used in the source.
     * @param tokens A list of tokens. A single token is a single property.
     * @return A new set.
     */
    public Sheet.Set createSheetSet(final String name, final List<PropertyToken> tokens) {
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setName(name);
        set.setDisplayName(getNbBundleValue(classRef, "Sheet.Set",
                name, "displayName"));
        set.setShortDescription(getNbBundleValue(classRef, "Sheet.Set",
                name, "shortDescription"));

        for (PropertyToken token : tokens) {
            Node.Property p = createNodeProperty(token);
            // A null comes from reflectionPropertySupport when the handler's methods cannot be
            // found; that token is skipped rather than breaking the set.
            if (p != null) {
                set.put(p);
            }
        }

        return set;
    }

//    <editor-fold defaultstate="collapsed" desc="Private methods">
    private Node.Property<?> createNodeProperty(final PropertyToken token) {
        // Checks run in this order, so a token with both a support and an editor is delegated, and
        // a Boolean token with an editor becomes a String reflection property.
        if (token.getPropertySupport() != null) {
            return new DelegatingPropertySupport(token.getName(),
                    token.getPropertySupport(), token.canWrite());
        } else if (token.getPropertyEditor() != null) {
            return reflectionPropertySupport(token);
        } else if (token.getObjectClass().equals(Boolean.class)) {
            return new BooleanPropertySupport(token);
        }
        return new SingleDevicePropertySupport(token);
    }

    private static String getNbBundleValue(final Class<?> classRef, final String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(".").append(key);
        }
        // Joins the keys with dots after the class name: for DeviceProperty with keys Sheet.Set,
        // generic, displayName the key is DeviceProperty.Sheet.Set.generic.displayName. NbBundle
        // throws MissingResourceException when the key is absent.
        return NbBundle.getMessage(classRef, String.format("%s%s", classRef.getSimpleName(), sb.toString()));
    }

    private PropertySupport.Reflection<String>
    reflectionPropertySupport(final PropertyToken token) {
        try {
            // The handler starts with the token's value and is read and written through the
            // methods named here, so edits land in the handler and not in the token.
            PropertySupport.Reflection ps = new AuthorizedReflection(
                    new ReflectionPropertyHandler(token.getName(), token.getObject()),
                    String.class, "getPropertyValue", "setPropertyValue", token);
            ps.setName(token.getName());
            ps.setDisplayName(
                    getNbBundleValue(DeviceProperty.class, token.getName(), "displayName"));
            ps.setShortDescription(
                    getNbBundleValue(DeviceProperty.class, token.getName(), "shortDescription"));
            // Only the editor's class is registered, not the instance held by the token.
            ps.setPropertyEditorClass(token.getPropertyEditor().getClass());
            return ps;
        } catch (NoSuchMethodException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }
//    </editor-fold>

    public static interface PropertiesCallback {

        void propertyChanged(final String propertyName, final String newValue);

    }

    /**
     * Bean behind the reflection property; as an inner class its setter can reach the enclosing
     * callback, and its getter and setter are found by the names given to AuthorizedReflection.
     */
    public final class ReflectionPropertyHandler {

        private final String propertyName;
        private String propertyValue;

        public ReflectionPropertyHandler(final String propertyName, final String propertyValue) {
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        /**
         * Stores first, then notifies, so a callback reading the property sees newValue.
         */
        public void setPropertyValue(final String newValue) {
            this.propertyValue = newValue;
            if (callback != null) {
                callback.propertyChanged(propertyName, newValue);
            }
        }

    }

    private class AuthorizedReflection extends PropertySupport.Reflection<String> {

        private final PropertyToken token;

        public AuthorizedReflection(final Object handle, final Class<String> type,
                final String getter, final String setter,
                final PropertyToken token)
                throws NoSuchMethodException {
            super(handle, type, getter, setter);
            this.token = token;
        }

        @Override
        public boolean canWrite() {
            // Writable only when the reflected setter allows it and the token does, which also
            // needs the user's edit privilege.
            return super.canWrite() && token.canWrite();
        }

        @Override
        public void setValue(String newValue)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            // An invalid value is dropped silently: no exception, no store and no callback.
            if (token.isValid(newValue)) {
                super.setValue(newValue);
            }
        }

    }

    private class SingleDevicePropertySupport extends PropertySupport<String> {

        private final PropertyToken token;

        SingleDevicePropertySupport(final PropertyToken token) {
            super(token.getName(), String.class,
                    getNbBundleValue(classRef, token.getName(), "displayName"),
                    getNbBundleValue(classRef, token.getName(), "shortDescription"),
                    token.canRead(),
                    token.canWrite());
            this.token = token;
        }

        @Override
        public String getValue()
                throws IllegalAccessException, InvocationTargetException {
            // A null token value shows as an empty string.
            return (token.getObject() == null) ? "" : token.getObject();
        }

        @Override
        public void setValue(final String newValue)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            // The token is updated and the callback told only when the value passes the validator
            // and a callback exists; a blank string under the default validator changes nothing.
            if (token.isValid(newValue) && callback != null) {
                token.setObject(newValue);
                callback.propertyChanged(token.getName(), newValue);
            }
        }

    }

    private class DelegatingPropertySupport extends PropertySupport<String> {

        private final String propertyName;
        private final PropertySupport<String> delegate;

        DelegatingPropertySupport(final String propertyName, final PropertySupport<String> delegate,
                final boolean canWrite) {
            // Writable only if both the delegate and the caller's flag allow it; texts and
            // readability come from the delegate.
            super(propertyName,
                    String.class,
                    delegate.getDisplayName(),
                    delegate.getShortDescription(),
                    delegate.canRead(),
                    delegate.canWrite() && canWrite);

            this.propertyName = propertyName;
            this.delegate = delegate;
        }

        @Override
        public String getValue()
                throws IllegalAccessException, InvocationTargetException {
            return delegate.getValue();
        }

        @Override
        public void setValue(final String newValue)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            // No validation here; the delegate decides what to accept, and the callback is told
            // after the delegate has the value.
            if (callback != null) {
                delegate.setValue(newValue);
                callback.propertyChanged(propertyName, newValue);
            }
        }

    }

    private class BooleanPropertySupport extends PropertySupport<Boolean> {

        private final PropertyToken token;
        private final TypeConverters.TypeConverter<Boolean> conv;

        public BooleanPropertySupport(final PropertyToken token) {
            super(token.getName(),
                    Boolean.class,
                    getNbBundleValue(classRef, token.getName(), "displayName"),
                    getNbBundleValue(classRef, token.getName(), "shortDescription"),
                    token.canRead(),
                    token.canWrite());
            this.token = token;
            this.conv = TypeConverters.booleanConv();
        }

        @Override
        public Boolean getValue()
                throws IllegalAccessException, InvocationTargetException {
            // The token stores text; null maps to the converter default false, other text to true
            // only when it equals "true" ignoring case.
            return token.getObject() == null
                    ? conv.defaultValue()
                    : conv.stringToValue(token.getObject());
        }

        @Override
        public void setValue(Boolean newValue)
                throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            // The Boolean becomes "true" or "false" before validation and storing, so the token
            // keeps holding a string.
            String val = conv.valueToString(newValue);
            if (token.isValid(val) && callback != null) {
                token.setObject(val);
                callback.propertyChanged(token.getName(), val);
            }
        }

    }

}
