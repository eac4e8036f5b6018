/*
 * Runtime-visible marker for classes, readable through reflection; it carries no attributes.
 */
package com.renlalio.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Singleton {
    // Marker annotation for singleton-scoped classes
}
