package com.dralevel.common.exception;

import com.dralevel.common.localization.LocalizationMessage;

import java.util.List;
import java.util.Locale;

import lombok.Getter;

/**
 * Checked service error answered with its HTTP status code and its messages.
 */
@Getter
public class ServiceException extends Exception {

    private final int statusCode;
    private final List<LocalizationMessage> exceptionMessages;

    public ServiceException(int statusCode, LocalizationMessage... exceptionMessages) {
        this.statusCode = statusCode;
        // List.of copies the array and throws NullPointerException for a null message; no messages
        // gives an empty list.
        this.exceptionMessages = List.of(exceptionMessages);
    }

    /**
     * The messages translated for locale, in the order of getExceptionMessages().
     */
    public List<String> getLocalizedMessages(Locale locale) {
        // Translated on each call; the returned list is unmodifiable.
        return exceptionMessages.stream().map(m -> m.getTranslatedMessage(locale)).toList();
    }
}
