package com.dralevel.common.localization;

import java.util.Locale;

/**
 * Source of translated texts.
 */
public interface Localization {

    /**
     * The text of key for locale formatted with args, or the fallback text formatted with args when
     * no text is found.
     */
    String translate(Locale locale, String key, String fallback, Object... args);
}
