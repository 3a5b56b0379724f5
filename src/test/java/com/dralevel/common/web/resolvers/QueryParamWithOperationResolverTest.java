/*
 * Checks the typed lists of operations that /items/prices receives for price as Integer and for
 * created as LocalDateTime.
 */
package com.dralevel.common.web.resolvers;

import com.dralevel.common.web.example.ExampleApplication;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class QueryParamWithOperationResolverTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void eachOccurrenceBecomesOneTypedEntry() throws Exception {
        // Worked trace: price[GT]=5 gives one entry with [5], and price[lt]=9,10 gives LT with
        // [9,10], split and converted to numbers. priceMax is a different name and is not
        // collected. price[IN]=1 is not in the expected list. The created text is parsed as a
        // LocalDateTime and written back in ISO form.
        mvc.perform(get("/items/prices?price[GT]=5&price[lt]=9,10&priceMax=3&price[IN]=1&created[GTE]=2024-05-01T10:15:30"))
                .andExpect(content().json("{\"price\":["
                        + "{\"name\":\"price\",\"operation\":\"GT\",\"values\":[5]},"
                        + "{\"name\":\"price\",\"operation\":\"LT\",\"values\":[9,10]}],"
                        + "\"created\":[{\"name\":\"created\",\"operation\":\"GTE\",\"values\":[\"2024-05-01T10:15:30\"]}]}", true));
    }

    @Test
    void noQueryStringGivesEmptyLists() throws Exception {
        // The lists are expected to be empty, not null, which the Map.of in the controller
        // requires.
        mvc.perform(get("/items/prices")).andExpect(content().json("{\"price\":[],\"created\":[]}", true));
    }
}
