/*
 * Stand-in for Capacitor's PluginMethod annotation, which no registry serves here. It marks the
 * component methods that WebBridge.call lets the page invoke by name.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
