/*
 * Stand-in for Capacitor's CapacitorPlugin annotation, which no registry serves here. WebBridge
 * reads its name to register a component.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
