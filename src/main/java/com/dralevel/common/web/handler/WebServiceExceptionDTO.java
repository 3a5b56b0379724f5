/*
 * Holds an error response body, namely an HTTP status code, the error texts and their message
 * keys, exposed through getters, with Lombok generating equals, hashCode and toString from these
 * three fields.
 */
package com.dralevel.common.web.handler;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class WebServiceExceptionDTO {

    private final int status;
    private final Collection<String> errors;
    private final Collection<String> errorsKeys;

    /**
     * The collections are stored as given, so a caller may pass an empty list or a map's values
     * and keySet.
     */
    public WebServiceExceptionDTO(int status, Collection<String> errors, Collection<String> errorsKeys) {
        this.status = status;
        this.errors = errors;
        this.errorsKeys = errorsKeys;
    }

    public int getStatus() {
        return status;
    }

    public Collection<String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorsKeys() {
        return errorsKeys;
    }
}
