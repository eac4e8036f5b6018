/*
 * Unchecked error thrown when a class needs a dependency that is still being created; the
 * two-class constructor names both classes.
 */
package com.renlalio.services;

public class CircularDependencyException extends RuntimeException {

    public CircularDependencyException(String message) {
        super(message);
    }

    public CircularDependencyException(Class<?> cls, Class<?> dependency) {
        super("Circular dependency detected: " + cls.getName() +
                " requires " + dependency.getName() +
                " which is already being created");
    }
}
