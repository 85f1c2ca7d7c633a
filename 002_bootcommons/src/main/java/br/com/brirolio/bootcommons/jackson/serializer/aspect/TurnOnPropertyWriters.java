/*
 * Marks a method or class whose calls enable, for the current request, the property writers tied
 * to the listed annotation types.
 */
package br.com.brirolio.bootcommons.jackson.serializer.aspect;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface TurnOnPropertyWriters {

	Class<? extends Annotation>[] value();

}
