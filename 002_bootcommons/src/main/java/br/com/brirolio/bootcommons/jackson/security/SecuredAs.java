/*
 * Field annotation naming an authority; its meta-annotation ties it to SecuredAsPropertyWriter,
 * which leaves the field out of JSON for users lacking it.
 */
package br.com.brirolio.bootcommons.jackson.security;

import br.com.brirolio.bootcommons.jackson.serializer.writer.UnvPropertyWriter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@UnvPropertyWriter(SecuredAsPropertyWriter.class)
public @interface SecuredAs {
    String value();
}
