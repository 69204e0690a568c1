/*
 * Describes one sheet property before DevicePropertySupport builds it: name, current text, type,
 * access flags, validator, editor or a wrapped PropertySupport. validator, editor and objectClass
 * return a modified copy while setObject changes the token in place, so callers must keep the
 * returned token.
 */
package com.norteto.cms.ui.core.nodes.property.api;

import com.norteto.acl.api.UserUtils;

import java.beans.PropertyEditor;

import org.openide.nodes.PropertySupport;

/**
 * A container for a single property. Using this, a PropertySupport object is
 * constructed.
 */
public final class PropertyToken {

    private final String name;
    private final boolean canRead;
    private final boolean canWrite;
    private String objectStr;
    private Class<?> objectClass;
    private final PropertyValidator.Validator validator;
    private final PropertyEditor editor;
    private final PropertySupport<String> support;
    private final boolean hasUserPrivilege;

    private PropertyToken(final String name, final String object,
            final Class<?> objectClass,
            final boolean canRead, final boolean canWrite,
            final PropertyValidator.Validator validator,
            final PropertyEditor editor,
            final PropertySupport<String> support) {
        this.name = name;
        this.objectStr = object;
        this.objectClass = objectClass;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.validator = validator;
        this.editor = editor;
        this.support = support;
        // Evaluated once per token, including each copy made by the builder methods; without the
        // system_tree.dev_edit privilege canWrite returns false whatever the flag says.
        this.hasUserPrivilege = UserUtils.hasUserPrivileges(new String[] {"system_tree.dev_edit"});
    }

    public PropertyToken(final String name, final String object,
            final boolean canRead, final boolean canWrite) {
        // Tokens made here are String-typed and use the non-blank validator with no editor or
        // support.
        this(name, object, String.class, canRead, canWrite, PropertyValidator.simpleStringValidator(), null, null);
    }

    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite && hasUserPrivilege;
    }

    public String getName() {
        return name;
    }

    public String getObject() {
        return objectStr;
    }

    public void setObject(final String obj) {
        this.objectStr = obj;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    public PropertyToken objectClass(final Class<?> objectClass) {
        return new PropertyToken(name, objectStr, objectClass, canRead, canWrite, validator, editor, support);
    }

    public PropertyToken validator(final PropertyValidator.Validator validator) {
        return new PropertyToken(name, objectStr, objectClass, canRead, canWrite, validator, editor, support);
    }

    /**
     * Delegates to the validator; tokens built from a PropertySupport have none, and their
     * delegating property never calls this.
     */
    public boolean isValid(final Object object) {
        return validator.isValid(object);
    }

    public PropertyToken editor(final PropertyEditor editor) {
        return new PropertyToken(name, objectStr, objectClass, canRead, canWrite, validator, editor, support);
    }

    public PropertyEditor getPropertyEditor() {
        return editor;
    }

    public PropertyToken(final String name, final PropertySupport<String> support) {
        // Access flags are copied from the support when the token is made; later changes to the
        // support are not reflected in the token.
        this(name, null, String.class, support.canRead(), support.canWrite(), null, null, support);
    }

    PropertySupport<String> getPropertySupport() {
        return support;
    }

}
