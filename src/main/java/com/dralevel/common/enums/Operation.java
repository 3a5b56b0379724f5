package com.dralevel.common.enums;

/**
 * Comparison of a filtered field with its value.
 */
public enum Operation {
    /**
     * Used for a parameter with a value but no brackets, e.g. status=new.
     */
    EQ,
    IN,
    NEQ,
    GT,
    LT,
    GTE,
    LTE,
    STARTS_WITH,
    IS_NULL,
    IS_NOT_NULL,
    CONTAINS
}
