/*
 * Parses text into a ZonedDateTime as a Spring Converter by trying four formats in order and
 * returning the first that succeeds; when none does, it logs the input and returns null instead of
 * throwing.
 */
package com.dralevel.common.web.converter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

public class StringToZoneDateTimeConverter implements Converter<String, ZonedDateTime> {

    private static final Logger log = LoggerFactory.getLogger(StringToZoneDateTimeConverter.class);

    @Override
    public ZonedDateTime convert(String source) {

        // Order matters: the default ISO zoned parse runs first, and the last two patterns are
        // space-separated with a trailing zone name, the second adding milliseconds.
        List<Function<String, ZonedDateTime>> parsers = List
                .of(ZonedDateTime::parse,
                        v -> ZonedDateTime.parse(v, DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        v -> ZonedDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz")),
                        v -> ZonedDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS zzz")));

        // The stream is lazy, so findFirst stops at the first parser that succeeds and later ones
        // never run.
        return parsers
                .stream()
                .map(f -> {
                    try {
                        return f.apply(source);
                    } catch (Exception e) {
                        // Any failure, including the one a null source raises, becomes null so the
                        // filter moves on to the next parser.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> {
                    log.error("Error converting source {} to zoned date time. Falling back to null", source);
                    return null;
                });
    }
}
