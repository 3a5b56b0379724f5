/*
 * Checks the JSON body the exception handler writes: the status, the list of translated errors and
 * the list of message keys, compared strictly through expect. Each request goes to an
 * ExampleController endpoint chosen to raise one kind of failure. The failures are service
 * exceptions (thrown directly, wrapped, or inside Spring's body-reading error), Spring's own
 * request errors, a bean validation violation, an unexpected exception, and an access denial that
 * must escape the handler.
 */
package com.dralevel.common.web.handler;

import com.dralevel.common.web.example.ExampleApplication;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.util.NestedServletException;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Named explicitly because an upward search from this package would not reach ExampleApplication
 * in the sibling example package.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class GlobalExceptionHandlerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void serviceExceptionAnswersItsStatusAndMessagesInTheRequestLanguage() throws Exception {
        // Accept-Language de selects the German bundle; the same key without the header gives the
        // English text below.
        expect(mvc.perform(get("/errors?kind=service").header("Accept-Language", "de")),
                404, "Artikel 42 nicht gefunden", "item.not.found");
        // as the direct cause of another exception
        expect(mvc.perform(get("/errors?kind=wrapped")), 404, "Item 42 not found", "item.not.found");
        // deep in the cause chain of Spring's HttpMessageNotReadableException
        expect(mvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}")),
                400, "Name is required", "name.required");
    }

    @Test
    void springRequestErrorsKeepStatusAndHeadersWithErrorMessageText() throws Exception {
        // The answer still carries Spring's Allow header, listing the two methods /items supports.
        expect(mvc.perform(put("/items")), 405, "HTTP method not supported", "http.method.not.supported")
                .andExpect(header().string("Allow", "GET,POST"));
        // A text/plain body sent to the JSON-only POST endpoint.
        expect(mvc.perform(post("/items").contentType(MediaType.TEXT_PLAIN).content("x")),
                415, "Media type not supported", "media.type.not.supported");
        // /errors without its required kind parameter.
        expect(mvc.perform(get("/errors")), 400, "Missing request parameter", "missing.request.param");
        // "abc" cannot become an Integer for price; the expected answer is the generic invalid
        // request text, not conversion details.
        expect(mvc.perform(get("/items/prices?price[GT]=abc")), 400, "Invalid request", "invalid.request");
        // Truncated JSON is expected to get the same key as the failed conversion.
        expect(mvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON).content("{\"name\":")),
                400, "Invalid request", "invalid.request");
    }

    @Test
    void constraintViolationAnswersFieldAndMessage() throws Exception {
        // The violation is reported as the parameter name followed by the constraint message, and
        // errorsKeys is expected empty.
        mvc.perform(get("/items?page=0")).andExpect(status().isBadRequest()).andExpect(content().json(
                "{\"status\":400,\"errors\":[\"page must be greater than or equal to 1\"],\"errorsKeys\":[]}", true));
    }

    @Test
    void unexpectedExceptionAnswersInternalServerError() throws Exception {
        // kind=other reaches the default branch of ExampleController.error.
        expect(mvc.perform(get("/errors?kind=other")), 500, "Internal server error", "internal.error");
    }

    @Test
    void accessDeniedIsRethrownForSpringSecurity() {
        // MockMvc wraps an exception that no handler answered in NestedServletException, so
        // finding AccessDeniedException as its cause shows the handler passed it on.
        var e = assertThrows(NestedServletException.class, () -> mvc.perform(get("/errors?kind=access-denied")));
        assertInstanceOf(AccessDeniedException.class, e.getCause());
    }

    private static ResultActions expect(ResultActions result, int status, String error, String key) throws Exception {
        // Strict comparison: any extra field, or more than one error or key, fails the test.
        return result.andExpect(status().is(status)).andExpect(content().json(
                "{\"status\":" + status + ",\"errors\":[\"" + error + "\"],\"errorsKeys\":[\"" + key + "\"]}", true));
    }
}
