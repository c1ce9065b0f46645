/*
 * Stand-in for Capacitor's Permission annotation, which no registry serves here: it only groups
 * Android permission names under an alias.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
