/*
 * Boots a Spring web application for the tests and plugs the library's request helpers into Spring
 * MVC. Two argument resolvers turn query strings into filter and operation objects for controller
 * parameters. A converter turns request text into ZonedDateTime values.
 */
package com.dralevel.common.web.example;

import com.dralevel.common.web.converter.StringToZoneDateTimeConverter;
import com.dralevel.common.web.resolvers.FilterExpressionResolver;
import com.dralevel.common.web.resolvers.QueryParamWithOperationResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example application that wires the library as a caller does; scanning com.dralevel.common.web
 * picks up GlobalExceptionHandler.
 */
@SpringBootApplication(scanBasePackages = "com.dralevel.common.web")
public class ExampleApplication implements WebMvcConfigurer {

    /**
     * Injected by Spring and passed to FilterExpressionResolver, which this class creates with new
     * instead of getting it as a bean.
     */
    private final ObjectMapper objectMapper;

    public ExampleApplication(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Spring MVC asks each added resolver whether it supports a parameter, so controller
        // parameters of these types are bound here and not by the default binding.
        resolvers.add(new FilterExpressionResolver(objectMapper));
        resolvers.add(new QueryParamWithOperationResolver());
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Used whenever a String request parameter must become a ZonedDateTime, as for the /date
        // endpoint of ExampleController.
        registry.addConverter(new StringToZoneDateTimeConverter());
    }
}
