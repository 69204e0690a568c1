/*
 * Converts property values between stored text and a typed value; only a Boolean converter exists,
 * used by the Boolean sheet property.
 */
package com.norteto.cms.ui.core.nodes.property.api;

public class TypeConverters {

    public interface TypeConverter<T> {

        String valueToString(T value);

        T stringToValue(String str);

        T defaultValue();
    }

    public static TypeConverter<Boolean> booleanConv() {
        return new BooleanConverter();
    }

    private static class BooleanConverter implements TypeConverter<Boolean> {

        @Override
        public Boolean stringToValue(String str) {
            // Case-insensitive: only "true" gives true; null or any other text gives false.
            return Boolean.valueOf(str);
        }

        @Override
        public String valueToString(Boolean value) {
            return value.toString();
        }

        @Override
        public Boolean defaultValue() {
            return false;
        }

    }

}
