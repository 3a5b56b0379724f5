package com.dralevel.common.entities.filters;

import java.util.List;

import lombok.Value;

/**
 * Matches when all of its expressions match.
 */
@Value
public class AndFilterExpression<T> implements FilterExpression<T> {
    /**
     * Kept in query-string order; the strict JSON tests compare that order.
     */
    List<FilterExpression<T>> expressions;
}
