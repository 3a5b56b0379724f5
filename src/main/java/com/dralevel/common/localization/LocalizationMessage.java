package com.dralevel.common.localization;

import java.util.Locale;

/**
 * A message identified by its key that can be translated for a locale.
 */
public interface LocalizationMessage {

    /**
     * Answered beside the text in errorsKeys, e.g. item.not.found.
     */
    String getKey();

    String getTranslatedMessage(Locale locale);
}
