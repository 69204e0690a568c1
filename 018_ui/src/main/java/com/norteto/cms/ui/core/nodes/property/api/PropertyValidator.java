package com.norteto.cms.ui.core.nodes.property.api;

import com.norteto.cms.device.util.AddressValidator;

/**
 * Validators for properties.
 */
public final class PropertyValidator {

    /**
     * Interface for single property validator.
     */
    public interface Validator {

        /**
         * Checks if the object is valid.
         *
         * @param object The object to check.
         * @return True if the object is valid, false otherwise.
         */
        boolean isValid(Object object);

    }

    private PropertyValidator() {
    }

    /**
     * Provides a simple String validator. A string is valid if it is not a
     * blank String.
     *
     * @return A validator.
     */
    public static Validator simpleStringValidator() {
        return new Validator() {

            @Override
            public boolean isValid(Object object) {
                // Non-strings, including null, are invalid. Whitespace-only strings such as "  "
                // are also invalid.
                if (object instanceof String) {
                    String str = (String) object;
                    return str.trim().length() != 0;
                }
                return false;
            }
        };
    }

    /**
     * Provides a validator for network addresses.
     *
     * @return A validator.
     */
    public static Validator addressValidator() {
        return new Validator() {

            @Override
            public boolean isValid(Object object) {
                // The blank check runs first, so the String cast is reached only for non-blank
                // strings.
                return simpleStringValidator().isValid(object)
                        && new AddressValidator().isValidAddress((String) object);
            }
        };
    }

    /**
     * Provides a validator for ports.
     *
     * @return A validator.
     */
    public static Validator webPortValidator() {
        return new Validator() {

            @Override
            public boolean isValid(Object object) {
                return simpleStringValidator().isValid(object)
                        && new AddressValidator().isValidPort((String) object);
            }
        };
    }

    /**
     * Provides a validator for urls.
     *
     * @return A validator.
     */
    public static Validator urlValidator() {
        return new Validator() {

            @Override
            public boolean isValid(Object object) {
                return simpleStringValidator().isValid(object)
                        && new AddressValidator().isValidUrl((String) object);
            }
        };
    }

    /**
     * Provides a validator for comma-separated values. Only non-empty strings,
     * which contain only integers and/or comma, are valid.
     *
     * @return A validator.
     */
    public static Validator csvIntegers() {
        return new Validator() {

            @Override
            public boolean isValid(Object object) {
                return simpleStringValidator().isValid(object)
                        && ((String) object).matches("\\d+(,\\d+)*");
            }
        };
    }

    /**
     * Provides a validator for UIDs. Only 8-digit-hexadecimal numbers are
     * allowed.
     *
     * @return A validator.
     */
    public static Validator uidValidator() {
        return new Validator() {
            @Override
            public boolean isValid(Object object) {
                return simpleStringValidator().isValid(object)
                        && ((String) object).matches("[0-9A-Fa-f]{8}");
            }
        };
    }

    /**
     * Provides a validator for PINs of 4 to 6 digits.
     *
     * @return A validator.
     */
    public static Validator pinValidator() {
        return new Validator() {
            @Override
            public boolean isValid(Object object) {
                return simpleStringValidator().isValid(object)
                        && ((String) object).matches("\\d{4,6}");
            }
        };
    }

}
