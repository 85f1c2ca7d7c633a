/*
 * Meta-annotation for annotation types, naming the BeanPropertyWriter subclass that writes a
 * property carrying that annotation once a request enables it.
 */
package br.com.brirolio.bootcommons.jackson.serializer.writer;

import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE })
public @interface UnvPropertyWriter {

	Class<? extends BeanPropertyWriter> value();

}
