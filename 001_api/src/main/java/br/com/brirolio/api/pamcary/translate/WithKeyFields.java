/*
 * Declares a field-only annotation kept at runtime, so reflection can read it and its listType.
 */
package br.com.brirolio.api.pamcary.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WithKeyFields {

    // When the annotation omits listType, reading it returns Object.class.
    Class listType() default Object.class;
}
