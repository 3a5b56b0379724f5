/*
 * Declares a runtime-visible annotation for method parameters, with an optional string array named
 * ignore that defaults to empty.
 */
package com.dralevel.common.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface FilterExpression {
    String[] ignore() default {};
}
