/*
 * Method annotation carrying a string id, kept at run time so it can be read through reflection.
 */
package com.dc.bicenter.expression;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@interface CallName {
    /**
     * 标识
     */
    String id();
}
