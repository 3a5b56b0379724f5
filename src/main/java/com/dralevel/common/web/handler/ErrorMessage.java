/*
 * Lists fixed error message keys that become localized messages on demand; all constants share one
 * Localization built for this enum's class, and apply wraps the constant's key together with any
 * arguments.
 */
package com.dralevel.common.web.handler;

import com.dralevel.common.localization.FixedLocalizationMessage;
import com.dralevel.common.localization.Localization;
import com.dralevel.common.localization.LocalizationMessage;
import com.dralevel.common.localization.StandardLocalization;

import java.util.function.Function;

public enum ErrorMessage implements Function<Object[], LocalizationMessage> {

    HTTP_METHOD_NOT_SUPPORTED("http.method.not.supported"),
    MEDIA_TYPE_NOT_SUPPORTED("media.type.not.supported"),
    MEDIA_TYPE_NOT_ACCEPTABLE("media.type.not.acceptable"),
    MISSING_PATH_VARIABLE("missing.path.variable"),
    MISSING_REQUEST_PARAM("missing.request.param"),
    INVALID_REQUEST("invalid.request");

    private final static Localization L10N = new StandardLocalization(ErrorMessage.class);

    private final String key;

    ErrorMessage(String key) {
        this.key = key;
    }

    /**
     * Varargs let callers write apply() with no arguments, as the exception handler does, in which
     * case args is an empty array.
     */
    @Override
    public LocalizationMessage apply(Object... args) {
        return new FixedLocalizationMessage(L10N, this.key, this.key, args);
    }
}
