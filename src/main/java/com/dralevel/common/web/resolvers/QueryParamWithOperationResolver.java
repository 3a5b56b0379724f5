/*
 * Builds, for a parameter annotated with QueryParamWithOperation, a list of entries for the one
 * query parameter named by the annotation. Each occurrence of that name gets its operation from an
 * optional bracketed suffix, defaulting to EQ. Its comma-separated values are decoded and
 * converted to the annotation's type: LocalDateTimeDeserializer handles LocalDateTime, and a
 * Spring WebDataBinder handles any other type. A request such as "date[gte]=...&date[lt]=..."
 * yields one entry per occurrence, and when nothing matches the result is an empty list, never
 * null.
 */
package com.dralevel.common.web.resolvers;

import com.dralevel.common.enums.Operation;
import com.dralevel.common.json.deserializers.LocalDateTimeDeserializer;
import com.dralevel.common.web.annotations.QueryParamWithOperation;

import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.regex.Pattern.CASE_INSENSITIVE;

public class QueryParamWithOperationResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(QueryParamWithOperationResolver.class);

    /**
     * A narrower operation set than the filter resolver uses, so "price[in]=1" fails to match and
     * is logged and skipped.
     */
    private static final Pattern NAME_WITH_OPERATION_PATTERN =
            Pattern.compile("^(?<name>\\w+)(\\[(?<operation>EQ|GT|LT|GTE|LTE|STARTS_WITH)])?$", CASE_INSENSITIVE);

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(QueryParamWithOperation.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        var queryParamWithOperationAnnotation = parameter.getParameterAnnotation(QueryParamWithOperation.class);
        // This name serves first as a cheap prefix filter on raw pairs and then as an exact match
        // on the parsed name.
        var paramName = queryParamWithOperationAnnotation.name();

        var httpServletRequest = ((ServletWebRequest)webRequest).getRequest();

        // result can't be null
        //noinspection ConstantConditions
        return Optional.ofNullable(httpServletRequest.getQueryString())
                .filter(Predicate.not(String::isBlank))
                .map(queryString -> Arrays.stream(queryString.split("&"))
                        .filter(paramNameOperationAndValue -> paramNameOperationAndValue.startsWith(paramName))
                        .map(paramNameOperationAndValue -> {
                            String[] split = paramNameOperationAndValue.split("=", 2);
                            // Here every occurrence must carry "=value", whatever its operation.
                            if (split.length < 2) {
                                log.debug("Malformed query param: {}", paramNameOperationAndValue);
                                return null;
                            }
                            // Decoding before matching lets an encoded suffix such as
                            // "price%5Bgte%5D" parse as "price[gte]".
                            Matcher matcher = NAME_WITH_OPERATION_PATTERN.matcher(URLDecoder.decode(split[0], UTF_8));
                            if (matcher.matches()) {
                                // a longer parameter name that only starts with paramName belongs to another parameter
                                if (!paramName.equals(matcher.group("name"))) {
                                    return null;
                                }
                                var operation = Optional.ofNullable(matcher.group("operation"))
                                        .map(String::toUpperCase)
                                        .map(Operation::valueOf)
                                        .orElse(Operation.EQ);
                                // Values are split before decoding, so "%2C" stays inside one
                                // value; with an Integer type, "price[gte]=10,20" gives values 10
                                // and 20 under GTE.
                                var values = Arrays.stream(split[1].split(","))
                                        .map(value -> URLDecoder.decode(value, UTF_8))
                                        .map(value
                                                -> queryParamWithOperationAnnotation.type().equals(LocalDateTime.class)
                                                ? LocalDateTimeDeserializer.deserialize(value)
                                                : convertParamValue(webRequest, binderFactory, paramName,
                                                value, queryParamWithOperationAnnotation.type()))
                                        .collect(Collectors.toList());

                                return new com.dralevel.common.web.QueryParamWithOperation<>(paramName, operation, values);
                            } else {
                                log.debug("Malformed query param: {}", split[0]);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    @SneakyThrows
    private Object convertParamValue(NativeWebRequest webRequest, WebDataBinderFactory binderFactory,
                                     String paramName, String paramValue, Class<?> paramValueType) {
        // A fresh binder with no target object is made per value, and only its type conversion is
        // used.
        WebDataBinder binder = binderFactory.createBinder(webRequest, null, paramName);
        return binder.convertIfNecessary(paramValue, paramValueType);
    }
}
