package com.dralevel.common.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts come from the message bundle named after a class, e.g. ErrorMessage.properties beside
 * ErrorMessage; a locale without a bundle of its own uses the base bundle, not the JVM's default
 * locale.
 */
public class StandardLocalization implements Localization {

    /**
     * Without this control, a locale with no bundle of its own would get the JVM default locale's
     * bundle before the base bundle.
     */
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final Class<?> type;

    public StandardLocalization(Class<?> type) {
        this.type = type;
    }

    @Override
    public String translate(Locale locale, String key, String fallback, Object... args) {
        String pattern;
        try {
            // A missing bundle and a missing key both throw MissingResourceException, so either
            // uses the fallback.
            pattern = ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader(), CONTROL).getString(key);
        } catch (MissingResourceException e) {
            pattern = fallback;
        }
        // The fallback is a MessageFormat pattern too, so a quote or brace in it is read as
        // syntax.
        return new MessageFormat(pattern, locale).format(args);
    }
}
