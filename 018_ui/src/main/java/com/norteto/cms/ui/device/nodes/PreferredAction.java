/*
 * Marker annotation for types, kept at runtime so it can be read reflectively.
 */
package com.norteto.cms.ui.device.nodes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface
    PreferredAction {}
