/*
 * Marks constructors or fields for injection, and stays visible to reflection at runtime; optional
 * is false unless set.
 */
package com.renlalio.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface Inject {


    boolean optional() default false;
}
