/*
 * Calls TestApplication's endpoints through MockMvc and checks the status and JSON body that each
 * failure becomes. Every error body is expected to be a top-level array of errors with logref,
 * message and arguments. Each test sends several requests because they share one application
 * context.
 */
package br.com.brirolio.bootcommons.exception;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.brirolio.bootcommons.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * api.gateway is set so the redirect test can predict the Location prefix.
 */
@SpringBootTest(classes = TestApplication.class, properties = "api.gateway=http://gw")
@AutoConfigureMockMvc
class RestExceptionHandlerTest {

    @Autowired
    MockMvc mvc;

    @Test
    void baseExceptionGivesItsStatusAndErrors() throws Exception {
        // A logref, message and argument list give exactly one error, with "7" as its only
        // argument.
        mvc.perform(get("/fail/base")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].logref").value("account.not.found"))
                .andExpect(jsonPath("$[0].message").value("no account"))
                .andExpect(jsonPath("$[0].arguments[0]").value("7"));
        // Without a logref the error is expected to carry the status text instead.
        mvc.perform(get("/fail/nologref")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$[0].logref").value("404 NOT_FOUND"));
        // The list constructor gives one array element per UnovationError. Their order is not
        // asserted.
        mvc.perform(get("/fail/errors")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$[*].logref", containsInAnyOrder("a", "b")));
    }

    @Test
    void invalidBodyGives422WithOneErrorPerField() throws Exception {
        // name is missing (@NotNull) and amount is 0 (@Min(1)), so two errors are expected, each
        // with its field name as logref.
        mvc.perform(post("/forms").contentType(MediaType.APPLICATION_JSON).content("{\"amount\":0}"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$[*].logref", containsInAnyOrder("name", "amount")));
    }

    @Test
    void redirectGivesLocationUnderTheGateway() throws Exception {
        mvc.perform(get("/fail/redirect")).andExpect(status().isMovedPermanently())
                .andExpect(header().string("Location", "http://gw/new/7"));
    }

    @Test
    void otherFailuresGiveTheirStatus() throws Exception {
        // "{" cannot be parsed as JSON, which gives 400 with the status text as logref.
        mvc.perform(post("/forms").contentType(MediaType.APPLICATION_JSON).content("{"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$[0].logref").value("400 BAD_REQUEST"));
        mvc.perform(get("/param")).andExpect(status().isBadRequest());
        // Binding the same Form from query parameters is expected to give 400 with the same field
        // logrefs, not 422.
        mvc.perform(get("/forms")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$[*].logref", containsInAnyOrder("name", "amount")));
        mvc.perform(get("/fail/denied")).andExpect(status().isForbidden());
        // The body is expected to carry a fixed message rather than the exception's own text
        // "old".
        mvc.perform(get("/fail/grant")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$[0].message").value("Token is no longer valid"));
        mvc.perform(get("/fail/method")).andExpect(status().isMethodNotAllowed());
        mvc.perform(post("/forms").contentType(MediaType.TEXT_PLAIN).content("x"))
                .andExpect(status().isUnsupportedMediaType());
        // An exception type with no mapping of its own is expected to become 500.
        mvc.perform(get("/fail/other")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$[0].logref").value("500 INTERNAL_SERVER_ERROR"));
    }
}
