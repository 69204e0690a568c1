/*
 * One shared instance maps each kind name to a check. validate walks each setting and each
 * value-to-kind pair under it, runs the check for known kinds and gathers the failure messages. A
 * value that is not a String fails every check.
 */
package com.norteto.cms.device.api;

import com.google.common.collect.ImmutableMap;
import com.norteto.cms.device.util.AddressValidator;
import com.norteto.cms.device.util.ParamValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Checks plugin settings. Each value of the map is a one-entry map {value -> kind}; kinds are
 * "address", "port", "webport", "url" and "string", any other kind is not checked.
 */
public final class PluginValidator {

    private static final PluginValidator DEFAULT = new PluginValidator();

    private final Map<String, ParamValidator> validators;

    private PluginValidator() {
        AddressValidator av = new AddressValidator();
        // "webport" reuses the port check and names itself "port" in its messages.
        validators = ImmutableMap.<String, ParamValidator>builder()
                .put("address", validator("address", av::isValidAddress))
                .put("port", validator("port", av::isValidPort))
                .put("webport", validator("port", av::isValidPort))
                .put("url", validator("url", av::isValidUrl))
                .put("string", validator("string", s -> !s.trim().isEmpty()))
                .build();
    }

    public static PluginValidator getDefault() {
        return DEFAULT;
    }

    private static ParamValidator validator(String kind, Predicate<String> valid) {
        // Gives the shared VALID result on success; on failure it gives one message, so kind
        // "port", name "p" and value "x" give "Invalid port for p: x".
        return (name, value) -> value instanceof String && valid.test((String) value)
                ? Result.VALID
                : new Result(Collections.singletonList(
                        String.format("Invalid %s for %s: %s", kind, name, value)));
    }

    public Result validate(Map<String, Object> params) {
        List<String> reasons = new ArrayList<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Each setting value must be a Map, or the cast throws ClassCastException; the inner
            // key is the value to check and the inner value is its kind.
            for (Map.Entry<?, ?> valueKind : ((Map<?, ?>) param.getValue()).entrySet()) {
                // Kinds without a validator are skipped and add no reasons.
                ParamValidator v = validators.get(valueKind.getValue());
                if (v != null) reasons.addAll(v.validate(param.getKey(), valueKind.getKey()).getReasons());
            }
        }
        // No reasons means valid, so an empty params map is valid.
        return new Result(reasons);
    }

    public static final class Result {

        static final Result VALID = new Result(Collections.<String>emptyList());

        private final List<String> reasons;

        public Result(List<String> reasons) {
            this.reasons = reasons;
        }

        public boolean isValid() {
            return reasons.isEmpty();
        }

        /** Why the settings are not valid; empty when they are. */
        public List<String> getReasons() {
            return reasons;
        }
    }
}
