/*
 * Drives ExampleController through MockMvc and checks, with strict JSON comparison, the
 * ZonedDateTime converter and partial serialization of a request body.
 */
package com.dralevel.common.web.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void zonedDateTimeParameterAcceptsIsoAndZoneNameFormsAndBadTextGivesNull() throws Exception {
        mvc.perform(get("/date").param("at", "2024-05-01T10:15:30+02:00"))
                .andExpect(content().json("{\"at\":\"2024-05-01T10:15:30+02:00\"}", true));
        // A space-separated form with a zone name is expected back in ISO form, with UTC written
        // as Z.
        mvc.perform(get("/date").param("at", "2024-05-01 10:15:30 UTC"))
                .andExpect(content().json("{\"at\":\"2024-05-01T10:15:30Z\"}", true));
        // Unparsable text is expected to give a null parameter, and so an "at" of null, instead of
        // an error response.
        mvc.perform(get("/date").param("at", "yesterday"))
                .andExpect(content().json("{\"at\":null}", true));
    }

    @Test
    void partialSerializationWritesIncludedFieldsLessExcludedOnes() throws Exception {
        String pen = "{\"name\":\"pen\",\"price\":3}";
        // Worked example: include keeps name and price, then exclude drops price, leaving only
        // name.
        mvc.perform(post("/items?include=name,price&exclude=price").contentType(MediaType.APPLICATION_JSON).content(pen))
                .andExpect(content().json("{\"name\":\"pen\"}", true));
        // Without include every field is a candidate, and exclude removes name, so only price is
        // left.
        mvc.perform(post("/items?exclude=name").contentType(MediaType.APPLICATION_JSON).content(pen))
                .andExpect(content().json("{\"price\":3}", true));
    }
}
