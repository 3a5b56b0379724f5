package com.dralevel.common.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter-only and kept at runtime so it can be found by reflection.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryParamWithOperation {
    /**
     * Name of the query parameter whose occurrences are collected.
     */
    String name() default "";

    /**
     * Defaults to String when no type is given.
     */
    Class<?> type() default String.class;
}
