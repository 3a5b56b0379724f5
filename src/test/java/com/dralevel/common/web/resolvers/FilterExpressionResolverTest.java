/*
 * Checks how query strings on /items become the AndFilterExpression that ExampleController returns
 * as JSON, and when that filter is null.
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
class FilterExpressionResolverTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void queryStringBecomesOneAndOfFilters() throws Exception {
        // Worked trace: starts_with is read as STARTS_WITH regardless of case. "3" stays a string,
        // 1,2 splits into an array, and x[IS_NULL] without a value gives a null constant. Plain
        // status=new defaults to EQ. y with neither value nor operation, bad with the unknown FOO,
        // and the ignored page produce no entry. Strict mode also fixes the order to that of the
        // query string.
        mvc.perform(get("/items?name[starts_with]=a&age[GTE]=3&id[IN]=1,2&x[IS_NULL]&status=new&y&bad[FOO]=1&page=2"))
                .andExpect(content().json("{\"expressions\":["
                        + "{\"name\":\"name\",\"operation\":\"STARTS_WITH\",\"value\":{\"constant\":\"a\"}},"
                        + "{\"name\":\"age\",\"operation\":\"GTE\",\"value\":{\"constant\":\"3\"}},"
                        + "{\"name\":\"id\",\"operation\":\"IN\",\"value\":{\"constant\":[\"1\",\"2\"]}},"
                        + "{\"name\":\"x\",\"operation\":\"IS_NULL\",\"value\":{\"constant\":null}},"
                        + "{\"name\":\"status\",\"operation\":\"EQ\",\"value\":{\"constant\":\"new\"}}]}", true));
    }

    @Test
    void noFilterLeftGivesNull() throws Exception {
        // An empty body means the controller returned null.
        mvc.perform(get("/items")).andExpect(content().string(""));
        // page is ignored by the annotation, so again no filter is left.
        mvc.perform(get("/items?page=2")).andExpect(content().string(""));
    }
}
