/*
 * Turns exceptions raised while serving web requests into WebServiceExceptionDTO bodies carrying a
 * status, translated texts and message keys. Service exceptions supply their own status and
 * localized messages, bean-validation failures become 400, security exceptions are logged and
 * rethrown, and anything else becomes a generic 500. The overridden Spring MVC hooks first search
 * the cause chain for a service exception and reuse its handler; otherwise the base class builds
 * its response and only the body is replaced with an ErrorMessage text in the request locale.
 * Every path logs the exception through one shared helper.
 */
package com.dralevel.common.web.handler;

import com.dralevel.common.exception.ServiceException;
import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.localization.LocalizationMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Exception handler
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * The exception's status code must be a standard HTTP status, since HttpStatus.valueOf throws
     * IllegalArgumentException for a code it does not know.
     */
    @ExceptionHandler(ServiceException.class)
    private ResponseEntity<WebServiceExceptionDTO> handle(ServiceException e, Locale locale) {
        log(e);
        int status = e.getStatusCode();
        List<String> messages = e.getLocalizedMessages(locale);
        // Keys are read straight from each LocalizationMessage, so they stay the same whatever the
        // request locale is.
        List<String> keys = e.getExceptionMessages().stream().map(LocalizationMessage::getKey).collect(Collectors.toList());
        WebServiceExceptionDTO response = new WebServiceExceptionDTO(status, messages, keys);
        return new ResponseEntity<>(response, HttpStatus.valueOf(status));
    }

    /**
     * Mirrors the ServiceException handler for the unchecked ServiceRuntimeException, building the
     * same kind of body.
     */
    @ExceptionHandler(ServiceRuntimeException.class)
    private ResponseEntity<WebServiceExceptionDTO> handle(ServiceRuntimeException e, Locale locale) {
        log(e);
        int status = e.getStatusCode();
        List<String> messages = e.getLocalizedMessages(locale);
        List<String> keys = e.getExceptionMessages().stream().map(LocalizationMessage::getKey).collect(Collectors.toList());
        WebServiceExceptionDTO response = new WebServiceExceptionDTO(status, messages, keys);
        return new ResponseEntity<>(response, HttpStatus.valueOf(status));
    }

    /**
     * Declaring a handler for this type keeps the catch-all Exception handler from matching it and
     * answering with a 500.
     */
    @ExceptionHandler(AccessDeniedException.class)
    private void handle(AccessDeniedException e) {
        log(e);
        //Rethrown so that Spring Security handles the exception itself
        throw e;
    }

    /**
     * As with access denial, this more specific handler keeps authentication failures away from
     * the catch-all 500 handler.
     */
    @ExceptionHandler(AuthenticationException.class)
    private void handle(AuthenticationException e) {
        log(e);
        //Rethrown so that Spring Security handles the exception itself
        throw e;
    }

    /**
     * Gives 400 with one text per violation and no keys.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    private ResponseEntity<WebServiceExceptionDTO> handle(ConstraintViolationException e) {
        log(e);
        HttpStatus status = HttpStatus.BAD_REQUEST;
        List<String> messages = e.getConstraintViolations().stream()
                .map(cv -> {
                    String path = cv.getPropertyPath().toString();
                    // Drops the path up to and including its first dot, then appends the violation
                    // message; for example create.arg0.name with "must not be blank" gives
                    // "arg0.name must not be blank". With no dot, indexOf returns -1 and the whole
                    // path is kept.
                    return path.substring(path.indexOf('.') + 1) + " " + cv.getMessage();
                })
                .collect(Collectors.toList());
        WebServiceExceptionDTO response = new WebServiceExceptionDTO(status.value(), messages, List.of());
        return new ResponseEntity<>(response, status);
    }

    /**
     * Only the immediate cause is checked, one level deep, unlike tryHandleServiceException, which
     * walks the whole chain; when it matches, the cause rather than the wrapper is what gets
     * logged.
     */
    @ExceptionHandler(Exception.class)
    private ResponseEntity<WebServiceExceptionDTO> handle(Exception e, Locale locale) {
        Throwable cause = e.getCause();
        if (cause instanceof ServiceException se) {
            return handle(se, locale);
        }
        if (cause instanceof ServiceRuntimeException sre) {
            return handle(sre, locale);
        }

        log(e);
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        // The client gets a fixed English text and the key internal.error, with no detail of the
        // exception.
        List<String> messages = List.of("Internal server error");
        WebServiceExceptionDTO response = new WebServiceExceptionDTO(status.value(), messages, List.of("internal.error"));
        return new ResponseEntity<>(response, status);
    }

    /**
     * Each override follows this pattern: a service exception anywhere in the cause chain wins;
     * otherwise the base class response supplies status and headers and only the body is replaced.
     */
    @Override
    protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(HttpRequestMethodNotSupportedException ex,
                                                                         HttpHeaders headers, HttpStatus status,
                                                                         WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    // The base class is still called so that its status and headers carry over
                    // into the rewritten response.
                    ResponseEntity<Object> originalResponseEntity = super.handleHttpRequestMethodNotSupported(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.HTTP_METHOD_NOT_SUPPORTED.apply()),
                            locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleHttpMediaTypeNotSupported(HttpMediaTypeNotSupportedException ex,
                                                                     HttpHeaders headers, HttpStatus status,
                                                                     WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleHttpMediaTypeNotSupported(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.MEDIA_TYPE_NOT_SUPPORTED.apply()),
                            locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleHttpMediaTypeNotAcceptable(HttpMediaTypeNotAcceptableException ex,
                                                                      HttpHeaders headers, HttpStatus status,
                                                                      WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleHttpMediaTypeNotAcceptable(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.MEDIA_TYPE_NOT_ACCEPTABLE.apply()),
                            locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleMissingPathVariable(MissingPathVariableException ex, HttpHeaders headers,
                                                               HttpStatus status, WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleMissingPathVariable(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.MISSING_PATH_VARIABLE.apply()),
                            locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleMissingServletRequestParameter(MissingServletRequestParameterException ex,
                                                                           HttpHeaders headers, HttpStatus status, WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleMissingServletRequestParameter(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.MISSING_REQUEST_PARAM.apply()), locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleConversionNotSupported(ConversionNotSupportedException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleConversionNotSupported(ex, headers, status, request);
                    // Conversion failures, type mismatches and unreadable bodies all share the
                    // invalid.request message.
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.INVALID_REQUEST.apply()), locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleTypeMismatch(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.INVALID_REQUEST.apply()), locale);
                });
    }

    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        Locale locale = request.getLocale();
        return tryHandleServiceException(ex, locale)
                .map(re -> new ResponseEntity<Object>(re.getBody(), re.getStatusCode()))
                .orElseGet(() -> {
                    log(ex);
                    ResponseEntity<Object> originalResponseEntity = super.handleHttpMessageNotReadable(ex, headers, status, request);
                    return handleSpringInternalException(originalResponseEntity, List.of(ErrorMessage.INVALID_REQUEST.apply()), locale);
                });
    }

    /**
     * Walks from e itself through getCause until it finds a ServiceException or
     * ServiceRuntimeException and returns that handler's response, or empty when the chain ends
     * without one; for example, a type mismatch whose cause is a ServiceRuntimeException returns
     * that exception's own status and messages.
     */
    private Optional<ResponseEntity<WebServiceExceptionDTO>> tryHandleServiceException(Exception e, Locale locale) {
        Predicate<Throwable> isServiceException = ex -> (ex instanceof ServiceException || ex instanceof ServiceRuntimeException);
        Throwable cause = e;
        while (cause != null && isServiceException.negate().test(cause)) {
            cause = cause.getCause();
        }
        if (cause instanceof ServiceException se) {
            return Optional.of(handle(se, locale));
        } else if (cause instanceof ServiceRuntimeException sre) {
            return Optional.of(handle(sre, locale));
        }
        return Optional.empty();
    }

    private static ResponseEntity<Object> handleSpringInternalException(ResponseEntity<Object> originalResponseEntity,
                                                                        List<LocalizationMessage> messages,
                                                                        Locale locale) {
        // Keys become map keys, so a duplicate key would make toMap throw IllegalStateException;
        // each caller passes exactly one message, so each collection holds one element.
        Map<String, String> errors = messages.stream().collect(Collectors.toMap(LocalizationMessage::getKey, lm -> lm.getTranslatedMessage(locale)));
        WebServiceExceptionDTO response = new WebServiceExceptionDTO(originalResponseEntity.getStatusCodeValue(), errors.values(), errors.keySet());
        // Status and headers come from the base class response, so only the body differs from
        // Spring's default.
        return new ResponseEntity<>(response, originalResponseEntity.getHeaders(), originalResponseEntity.getStatusCode());
    }

    /**
     * Logs at error level with the stack trace for every handled exception, client errors such as
     * a missing parameter included.
     */
    private static void log(Exception e) {
        log.error("An error occurred during request handling", e);
    }

}
