package com.dralevel.common.json.deserializers;

import java.time.LocalDateTime;

public class LocalDateTimeDeserializer {

    private LocalDateTimeDeserializer() {}

    /**
     * Parses ISO local date-time text such as "2024-05-01T10:15:30".
     */
    public static LocalDateTime deserialize(String text) {
        // Other text, including an offset or zone suffix, throws DateTimeParseException; null
        // throws NullPointerException.
        return LocalDateTime.parse(text);
    }
}
