/*
 * Wraps an object for Jackson with a property filter registered under the id
 * "partialSerializationFilter". A non-empty included set acts as a whitelist minus the excluded
 * names. Otherwise every property except the excluded ones is written.
 */
package com.dralevel.common.web.util;

import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.http.converter.json.MappingJacksonValue;

public class RestControllerUtils {

    private RestControllerUtils() {}

    public static MappingJacksonValue serializePartially(Object obj, Set<String> includedFields,
                                                         Set<String> excludedFields) {
        // Null sets count as empty, so passing two nulls writes every property.
        includedFields = includedFields != null ? includedFields : Collections.emptySet();
        excludedFields = excludedFields != null ? excludedFields : Collections.emptySet();
        SimpleBeanPropertyFilter filter;
        if (includedFields.isEmpty()) {
            filter = SimpleBeanPropertyFilter.serializeAllExcept(excludedFields);
        } else {
            // Copying keeps removeAll off the caller's set; include {id,name,email} with exclude
            // {email} leaves {id,name}, and if every included name is also excluded, no filtered
            // property is written.
            Set<String> include = new HashSet<>(includedFields);
            include.removeAll(excludedFields);
            filter = SimpleBeanPropertyFilter.filterOutAllExcept(include);
        }

        var mappingJacksonValue = new MappingJacksonValue(obj);
        mappingJacksonValue.setFilters(
                new SimpleFilterProvider().addFilter("partialSerializationFilter", filter));
        return mappingJacksonValue;
    }
}
