package com.dralevel.common.web;

import com.dralevel.common.enums.Operation;

import java.util.List;

import lombok.Value;

/**
 * One occurrence of a query parameter: its name, its operation and its typed values.
 */
@Value
public class QueryParamWithOperation<T> {
    String name;
    Operation operation;
    /**
     * One occurrence can hold several values, e.g. price[lt]=9,10 gives [9, 10].
     */
    List<T> values;
}
