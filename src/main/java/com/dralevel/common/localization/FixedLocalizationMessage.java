package com.dralevel.common.localization;

import java.util.Locale;

/**
 * A message whose key, fallback text and arguments are fixed when it is made; only the locale is
 * chosen when it is translated.
 */
public class FixedLocalizationMessage implements LocalizationMessage {

    private final Localization localization;
    private final String key;
    private final String fallback;
    private final Object[] args;

    public FixedLocalizationMessage(Localization localization, String key, String fallback, Object... args) {
        this.localization = localization;
        this.key = key;
        this.fallback = fallback;
        // The array is kept as given, so changing it later changes the translated text.
        this.args = args;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTranslatedMessage(Locale locale) {
        // Translated anew on each call, so one message can be answered in each request's language.
        return localization.translate(locale, key, fallback, args);
    }
}
