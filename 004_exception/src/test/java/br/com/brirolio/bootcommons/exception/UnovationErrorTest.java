/*
 * Unit-tests how UnovationError is built and shown. From a Spring FieldError the field name
 * becomes logref. The arguments come out reversed, with nulls and message resolvables dropped and
 * the rest turned to strings. An ObjectError gives a "request param: " logref and no arguments.
 * The withOnly setters replace the argument list but ignore null, and toString leaves out null or
 * empty parts.
 */
package br.com.brirolio.bootcommons.exception;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

class UnovationErrorTest {

    @Test
    void fieldAndObjectErrorsGiveLogrefAndReversedArguments() {
        // Reversed, the arguments are 3, the resolvable, null, "a". Dropping the resolvable and
        // the null leaves "3" and "a".
        Object[] arguments = {"a", null, new DefaultMessageSourceResolvable("code"), 3};
        UnovationError field = new UnovationError(
                new FieldError("form", "amount", 0, false, null, arguments, "too small"));
        assertThat(field.getLogref()).isEqualTo("amount");
        assertThat(field.getMessage()).isEqualTo("too small");
        assertThat(field.getArguments()).containsExactly("3", "a");

        // Codes and arguments are null here, and the expected argument list is empty, not null.
        UnovationError object = new UnovationError(new ObjectError("form", null, null, "bad"));
        assertThat(object.getLogref()).isEqualTo("request param: form");
        assertThat(object.getArguments()).isEmpty();
    }

    @Test
    void withOnlyArgumentsKeepsTheListWhenGivenNull() {
        // A null element inside the varargs is kept.
        UnovationError error = new UnovationError("e", "m").withOnlyArguments("x", null);
        assertThat(error.getArguments()).containsExactly("x", null);
        // A null array leaves the earlier list unchanged.
        assertThat(error.withOnlyArguments((Object[]) null).getArguments()).containsExactly("x", null);
        assertThat(error.withOnlyArgument("y").getArguments()).containsExactly("y");
        // A single null argument is ignored too, so "y" stays.
        assertThat(error.withOnlyArgument(null).getArguments()).containsExactly("y");
    }

    @Test
    void toStringLeavesOutEmptyParts() {
        assertThat(new UnovationError("e", "m").withOnlyArgument(1).toString())
                .isEqualTo("{logref=e, message=m, arguments=[1]}");
        // Both a null logref and an empty message are left out, leaving just "{}".
        assertThat(new UnovationError(null, "").toString()).isEqualTo("{}");
    }
}
