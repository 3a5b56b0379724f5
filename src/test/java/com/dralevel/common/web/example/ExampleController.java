/*
 * Exposes endpoints that return whatever the library's resolvers, converter and serialization
 * helper produced, so tests can inspect it as JSON. Other endpoints throw chosen exceptions for
 * the handler tests. Messages are FixedLocalizationMessage objects over a StandardLocalization
 * bound to this class, so texts come from the ExampleController bundle, with the key itself as
 * fallback. @Validated makes Spring check the @Min constraint on page and fail with a constraint
 * violation before find runs.
 */
package com.dralevel.common.web.example;

import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.exception.ServiceException;
import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.localization.FixedLocalizationMessage;
import com.dralevel.common.localization.Localization;
import com.dralevel.common.localization.LocalizationMessage;
import com.dralevel.common.localization.StandardLocalization;
import com.dralevel.common.web.QueryParamWithOperation;
import com.dralevel.common.web.annotations.FilterExpression;
import com.dralevel.common.web.util.RestControllerUtils;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.Min;

import org.springframework.http.converter.json.MappingJacksonValue;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers with what the library hands it, so a caller can see the result.
 */
@Validated
@RestController
public class ExampleController {

    /**
     * Shared by every message this class builds; the bundle is looked up on each translation, not
     * when this is created.
     */
    private static final Localization L10N = new StandardLocalization(ExampleController.class);

    /**
     * page is read by the application itself, so the filter ignores it.
     */
    @GetMapping("/items")
    public AndFilterExpression<Item> find(@FilterExpression(ignore = "page") AndFilterExpression<Item> filter,
                                          @RequestParam(defaultValue = "1") @Min(1) int page) {
        // Returned unchanged. The tests expect an empty body when nothing is left to filter,
        // because the resolver then supplies null.
        return filter;
    }

    @GetMapping("/items/prices")
    public Map<String, Object> prices(
            @com.dralevel.common.web.annotations.QueryParamWithOperation(name = "price", type = Integer.class)
            List<QueryParamWithOperation<Integer>> price,
            @com.dralevel.common.web.annotations.QueryParamWithOperation(name = "created", type = LocalDateTime.class)
            List<QueryParamWithOperation<LocalDateTime>> created) {
        // Map.of rejects null values, so both lists must be non-null; the tests expect empty lists
        // when no parameter matches.
        return Map.of("price", price, "created", created);
    }

    @PostMapping("/items")
    public MappingJacksonValue create(@RequestBody Item item, @RequestParam(required = false) Set<String> include,
                                      @RequestParam(required = false) Set<String> exclude) {
        // include and exclude are null when the parameter is absent. Item carries the @JsonFilter
        // that lets the result select fields.
        return RestControllerUtils.serializePartially(item, include, exclude);
    }

    @GetMapping("/date")
    public Map<String, ZonedDateTime> date(@RequestParam(required = false) ZonedDateTime at) {
        // singletonMap accepts a null value, unlike Map.of, and at is null when missing or
        // unparsable.
        return Collections.singletonMap("at", at);
    }

    @GetMapping("/errors")
    public void error(@RequestParam String kind) throws ServiceException {
        switch (kind) {
            // 42 fills argument {0} of the message pattern; the tests expect "Item 42 not found"
            // in English.
            case "service" -> throw new ServiceException(404, message("item.not.found", 42));
            // Makes the ServiceException the direct cause of an unrelated exception, so the
            // handler must look through causes to answer 404.
            case "wrapped" -> throw new IllegalStateException(new ServiceException(404, message("item.not.found", 42)));
            // Spring Security's exception, which the tests expect to escape the handler.
            case "access-denied" -> throw new AccessDeniedException(kind);
            // Any other kind, such as "other", reaches this branch and is expected to answer 500.
            default -> throw new IllegalStateException(kind);
        }
    }

    private static LocalizationMessage message(String key, Object... args) {
        // The key doubles as fallback text, so a key missing from the bundle shows the key itself.
        return new FixedLocalizationMessage(L10N, key, key, args);
    }

    /**
     * A blank name is refused while the request body is read, so the ServiceRuntimeException
     * reaches the handler inside Spring's HttpMessageNotReadableException.
     */
    @JsonFilter("partialSerializationFilter")
    public record Item(String name, int price) {
        /**
         * Compact constructor: it runs when Jackson builds the record from the request body.
         */
        public Item {
            if (name == null || name.isBlank()) {
                throw new ServiceRuntimeException(400, message("name.required"));
            }
        }
    }
}
