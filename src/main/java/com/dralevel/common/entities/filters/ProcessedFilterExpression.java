package com.dralevel.common.entities.filters;

import com.dralevel.common.enums.Operation;

import lombok.Value;

/**
 * One field compared with one value by an operation.
 */
@Value
public class ProcessedFilterExpression<T> implements FilterExpression<T> {
    /**
     * The field name before the bracketed operation, e.g. "age" from age[GTE].
     */
    String name;
    Operation operation;
    FilterValue value;
}
