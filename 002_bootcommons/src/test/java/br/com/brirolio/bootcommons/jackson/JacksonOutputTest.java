/*
 * Checks the library's Jackson output inside the full TestApplication context. @Links on Linked is
 * expected to become a "links" array, with api links under the gateway and conditional ones
 * dropped when false. A @SecuredAs field is written only for its authority, and only where
 * @TurnOnPropertyWriters is on a method or class.
 */
package br.com.brirolio.bootcommons.jackson;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import br.com.brirolio.bootcommons.TestApplication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = "api.gateway=http://gw")
@AutoConfigureMockMvc
class JacksonOutputTest {

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    MockMvc mvc;

    @Test
    void linksAreWrittenUnderTheGatewayWhenTheirConditionHolds() throws Exception {
        // valueToTree uses the context's ObjectMapper, so it runs the same serializers that HTTP
        // responses do.
        JsonNode active = objectMapper.valueToTree(new TestApplication.Linked(7, true));
        assertThat(active.get("id").asInt()).isEqualTo(7);
        assertThat(active.get("links").toString()).isEqualTo("[{\"rel\":\"self\",\"href\":\"http://gw/accounts/7\"},"
                + "{\"rel\":\"deposits\",\"href\":\"http://gw/accounts/7/deposits\"},"
                + "{\"rel\":\"docs\",\"href\":\"http://docs/7\"}]");
        JsonNode inactive = objectMapper.valueToTree(new TestApplication.Linked(8, false));
        // With active false the deposits condition fails, so only self and docs remain.
        assertThat(inactive.get("links").findValuesAsText("rel")).containsExactly("self", "docs");
    }

    @Test
    void securedFieldIsWrittenOnlyForItsAuthority() throws Exception {
        // Without @TurnOnPropertyWriters the field is written for anyone, before and after requests that turn it on.
        mvc.perform(get("/plain").with(user("bob").roles("USER"))).andExpect(jsonPath("$.balance").value(10));
        // Covers @TurnOnPropertyWriters on a method (/secured) and on a class (/class-secured).
        for (String path : new String[] {"/secured", "/class-secured"}) {
            // roles("ADMIN") gives the authority ROLE_ADMIN, which matches @SecuredAs.
            mvc.perform(get(path).with(user("admin").roles("ADMIN")))
                    .andExpect(jsonPath("$.name").value("acc")).andExpect(jsonPath("$.balance").value(10));
            // A USER caller still gets name, but balance is left out entirely rather than written
            // as null.
            mvc.perform(get(path).with(user("bob").roles("USER")))
                    .andExpect(jsonPath("$.name").value("acc")).andExpect(jsonPath("$.balance").doesNotExist());
        }
        mvc.perform(get("/plain").with(user("bob").roles("USER"))).andExpect(jsonPath("$.balance").value(10));
    }
}
