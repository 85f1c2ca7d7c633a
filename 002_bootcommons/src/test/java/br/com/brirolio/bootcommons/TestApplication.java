/*
 * Boots a small Spring Boot application for the library's tests to run against, with every request
 * permitted. Its controllers throw each kind of failure, echo validated forms and request
 * parameters, and return objects whose links or role-guarded fields the library's Jackson support
 * writes. Test classes start it with @SpringBootTest and either call its endpoints through MockMvc
 * or turn its nested types into JSON with the context's ObjectMapper.
 */
package br.com.brirolio.bootcommons;

import br.com.brirolio.bootcommons.exception.BaseException;
import br.com.brirolio.bootcommons.exception.HttpRedirectException;
import br.com.brirolio.bootcommons.exception.MethodNotAllowedException;
import br.com.brirolio.bootcommons.exception.UnovationError;
import br.com.brirolio.bootcommons.hateoas.Link;
import br.com.brirolio.bootcommons.hateoas.Links;
import br.com.brirolio.bootcommons.jackson.security.SecuredAs;
import br.com.brirolio.bootcommons.jackson.serializer.aspect.TurnOnPropertyWriters;

import java.util.Arrays;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application as a user writes one: the library comes in through its registered
 * auto-configuration only, no package of it is scanned.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({TestApplication.TestController.class, TestApplication.SecuredController.class})
public class TestApplication {

    // Permits every request so tests reach the controllers with or without a mock user. CSRF is
    // disabled because Spring Security would otherwise reject the JSON POSTs to /forms that carry
    // no token.
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.csrf().disable().authorizeRequests().anyRequest().permitAll().and().build();
    }

    // The 404 status comes from @ResponseStatus. Both BaseException constructors are exposed so
    // /fail can produce the single-error form (logref, message, arguments) and the multi-error
    // form (a list of UnovationError).
    @ResponseStatus(HttpStatus.NOT_FOUND)
    static class NotFoundException extends BaseException {
        NotFoundException(String logref, String message, List<String> arguments) {
            super(logref, message, arguments);
        }

        NotFoundException(List<UnovationError> errors) {
            super(errors);
        }
    }

    // Declares three links. The first has no rel, and JacksonOutputTest expects it written as
    // "self". The deposits link appears only while active is true. The docs link sets apiLink =
    // false, and the test expects its href written as given, without the api.gateway prefix. The
    // ${this.id} and ${this.active} placeholders have only the getters below to read from.
    @Links(links = {
            @Link(href = "/accounts/${this.id}"),
            @Link(rel = "deposits", href = "/accounts/${this.id}/deposits", condition = "${this.active}"),
            @Link(rel = "docs", href = "http://docs/${this.id}", apiLink = false)})
    public static class Linked {
        private final int id;
        private final boolean active;

        public Linked(int id, boolean active) {
            this.id = id;
            this.active = active;
        }

        public int getId() {
            return id;
        }

        public boolean isActive() {
            return active;
        }
    }

    // Jackson writes these public fields without getters. balance carries
    // @SecuredAs("ROLE_ADMIN"), so whether it is written depends on the endpoint and the caller's
    // roles.
    public static class Secured {
        public String name = "acc";
        @SecuredAs("ROLE_ADMIN")
        public int balance = 10;
    }

    // A body of {"amount":0} breaks both constraints at once: name is null and amount is below 1.
    // That gives the two field errors the handler tests count.
    public static class Form {
        @NotNull
        public String name;
        @Min(1)
        public int amount;
    }

    @RestController
    static class TestController {

        /**
         * Maps the path segment to one exception type. Any segment not listed, such as "other",
         * falls to the IllegalStateException that the tests expect as a 500.
         */
        @GetMapping("/fail/{kind}")
        public String fail(@PathVariable String kind) {
            switch (kind) {
                case "base":
                    throw new NotFoundException("account.not.found", "no account", Arrays.asList("7"));
                case "nologref":
                    // A null logref lets the tests check what the handler writes in its place;
                    // they expect the status text "404 NOT_FOUND".
                    throw new NotFoundException(null, "no account", Arrays.asList("7"));
                case "errors":
                    throw new NotFoundException(Arrays.asList(new UnovationError("a", "first"),
                            new UnovationError("b", "second")));
                case "redirect":
                    throw new HttpRedirectException("/new/7");
                case "denied":
                    throw new AccessDeniedException("no");
                case "grant":
                    throw new InvalidGrantException("old");
                case "method":
                    throw new MethodNotAllowedException("no");
                default:
                    throw new IllegalStateException("boom");
            }
        }

        /**
         * Validated JSON body. The tests expect 422 for constraint failures, 400 for JSON that
         * cannot be parsed, and 415 for a non-JSON content type.
         */
        @PostMapping("/forms")
        public Form create(@Valid @RequestBody Form form) {
            return form;
        }

        @GetMapping("/forms")
        public Form bind(@Valid Form form) {
            return form;
        }

        @GetMapping("/param")
        public String param(@RequestParam String name) {
            return name;
        }

        @GetMapping("/plain")
        public Secured plain() {
            return new Secured();
        }

        @GetMapping("/secured")
        @TurnOnPropertyWriters(SecuredAs.class)
        public Secured secured() {
            return new Secured();
        }
    }

    @RestController
    @TurnOnPropertyWriters(SecuredAs.class)
    static class SecuredController {

        @GetMapping("/class-secured")
        public Secured secured() {
            return new Secured();
        }
    }
}
