/*
 * Turns the raw query string of a servlet request into a single AND of filter expressions, for
 * controller parameters annotated with FilterExpression. Each "&"-separated pair has its name
 * URL-decoded and matched as name or name[OPERATION]. Names listed in the annotation's ignore
 * attribute are skipped. Values are split on commas and decoded one by one. IN gathers all values
 * into one JSON array, IS_NULL and IS_NOT_NULL carry a null constant, and every other operation
 * yields one expression per value. The injected ObjectMapper is used only to build the IN array.
 */
package com.dralevel.common.web.resolvers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.FilterValue;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.common.web.annotations.FilterExpression;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

import static com.dralevel.common.enums.Operation.EQ;
import static com.dralevel.common.enums.Operation.IN;
import static com.dralevel.common.enums.Operation.IS_NOT_NULL;
import static com.dralevel.common.enums.Operation.IS_NULL;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.regex.Pattern.CASE_INSENSITIVE;

@RequiredArgsConstructor
public class FilterExpressionResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(FilterExpressionResolver.class);

    private final ObjectMapper objectMapper;

    /**
     * Matches a word-character name with an optional bracketed operation, in any letter case;
     * "age[gte]" gives name "age" and operation "gte", while a name containing a dot or dash fails
     * to match.
     */
    private static final Pattern NAME_WITH_OPERATION_PATTERN =
            Pattern.compile("^(?<name>\\w+)(\\[(?<operation>EQ|IN|NEQ|GT|LT|GTE|LTE|STARTS_WITH|IS_NULL|IS_NOT_NULL|CONTAINS)])?$", CASE_INSENSITIVE);

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Spring calls resolveArgument only for parameters for which this returns true.
        return parameter.hasParameterAnnotation(FilterExpression.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        var filterExpressionAnnotation = parameter.getParameterAnnotation(FilterExpression.class);
        // An ignored name is dropped even when it parses, so such parameters never become filters.
        var ignoredParams = Set.of(filterExpressionAnnotation.ignore());

        // Reading the raw query string keeps each pair as written, with the bracketed suffix still
        // part of the name.
        var httpServletRequest = ((ServletWebRequest)webRequest).getRequest();

        // result can't be null
        //noinspection ConstantConditions
        List<com.dralevel.common.entities.filters.FilterExpression> filters = Optional.ofNullable(httpServletRequest.getQueryString())
                .filter(Predicate.not(String::isBlank))
                .map(queryString -> Arrays.stream(queryString.split("&"))
                        .map(paramNameOperationAndValue -> {
                            // A limit of 2 keeps any further "=" inside the value; a pair without
                            // "=" yields a single element.
                            String[] split = paramNameOperationAndValue.split("=", 2);
                            // Only the name is decoded here; values are decoded after the comma
                            // split, so an encoded "%2C" stays inside one value.
                            Matcher matcher = NAME_WITH_OPERATION_PATTERN.matcher(URLDecoder.decode(split[0], UTF_8));
                            if (matcher.matches()) {
                                String name = matcher.group("name");
                                if (ignoredParams.contains(name)) {
                                    return null;
                                }
                                // Without a suffix the operation defaults to EQ; the group is
                                // upper-cased because the pattern matches any case but enum lookup
                                // by name is exact.
                                var operation = Optional.ofNullable(matcher.group("operation"))
                                        .map(String::toUpperCase)
                                        .map(Operation::valueOf)
                                        .orElse(EQ);

                                // Only the null checks may omit "=value"; "deleted[is_null]" is
                                // kept while a bare "name" is logged and dropped.
                                if (split.length < 2 && !Set.of(IS_NULL, IS_NOT_NULL).contains(operation)) {
                                    log.debug("Malformed query param: {}", paramNameOperationAndValue);
                                    return null;
                                }

                                // For the null checks any value given, as in "deleted[is_null]=x",
                                // is ignored.
                                if (operation != IS_NULL && operation != IS_NOT_NULL) {
                                    var values = Arrays.stream(split[1].split(","))
                                            .map(value -> URLDecoder.decode(value, UTF_8))
                                            .map(TextNode::valueOf)
                                            .toList();

                                    // "status[in]=A,B" yields one expression whose constant is the
                                    // array ["A","B"].
                                    if (operation == IN) {
                                        ArrayNode arrayNode = objectMapper.createArrayNode();
                                        arrayNode.addAll(values);
                                        return List.of(new ProcessedFilterExpression(name, operation, FilterValue.constant(arrayNode)));
                                    }

                                    // "tag=a,b" yields two EQ expressions, and since all are
                                    // AND-ed, both must hold.
                                    return values.stream()
                                            .map(value -> new ProcessedFilterExpression(name, operation, FilterValue.constant(value)))
                                            .toList();
                                }

                                return List.of(new ProcessedFilterExpression(name, operation, FilterValue.constant(null)));
                            } else {
                                // Logs only the name part, since the pair did not match the
                                // pattern.
                                log.debug("Malformed query param: {}. Ignoring", split[0]);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .filter(Predicate.not(Collection::isEmpty))
                        .flatMap(Collection::stream)
                        .map(processedFilterExpression -> {
                            //noinspection rawtypes
                            return (com.dralevel.common.entities.filters.FilterExpression)processedFilterExpression;
                        })
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        // The handler receives null, not an empty AND, when the query string is missing or blank
        // or every pair was ignored or malformed.
        return filters.isEmpty() ? null : new AndFilterExpression(filters);
    }
}
