package com.dralevel.common.entities.filters;

/**
 * A filter on entities of type T.
 */
public interface FilterExpression<T> {
}
