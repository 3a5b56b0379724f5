package com.dralevel.common.entities.filters;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

/**
 * The value a filter compares with: a JSON constant, null for the null checks.
 */
@Value(staticConstructor = "constant")
public class FilterValue {
    /**
     * Query values stay text, e.g. age[GTE]=3 gives "3"; IN gives an array; IS_NULL gives JSON
     * null.
     */
    JsonNode constant;
}
