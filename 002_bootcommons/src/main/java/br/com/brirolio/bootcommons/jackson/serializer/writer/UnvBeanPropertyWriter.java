/*
 * Lets annotations on bean properties swap in a custom writer per request. When Jackson builds a
 * bean serializer, changeProperties wraps each writer whose member has an annotation
 * meta-annotated with @UnvPropertyWriter in a RequestPropertyWriter. At write time the wrapper
 * finds the first such annotation listed under WRITER_REQUEST_KEY for the current request. It
 * builds the writer class named by that annotation's @UnvPropertyWriter through a
 * BeanPropertyWriter constructor, caches it and delegates to it; otherwise the field is written
 * normally.
 */
package br.com.brirolio.bootcommons.jackson.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class UnvBeanPropertyWriter {

	/**
	 * Request attribute name shared with PropertyWritersAdvice, which stores the enabled
	 * annotation types under it.
	 */
	public static final String WRITER_REQUEST_KEY = "jackson_unv_writers";

	/**
	 * Runs when Jackson builds a bean serializer, which Jackson then caches, so a writer carrying
	 * an @UnvPropertyWriter annotation is wrapped to check the request current at each write.
	 * Order is kept and unmatched writers pass through unchanged.
	 */
	public static List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
			List<BeanPropertyWriter> beanProperties) {
		List<BeanPropertyWriter> writers = new ArrayList<BeanPropertyWriter>();
		for (BeanPropertyWriter writer : beanProperties) {
			boolean annotated = false;
			for (Annotation annotation : writer.getMember().annotations()) {
				// Any member annotation whose type carries @UnvPropertyWriter marks the writer;
				// the current request is not consulted here.
				annotated |= annotation.annotationType().isAnnotationPresent(UnvPropertyWriter.class);
			}
			if (annotated) {
				writers.add(new RequestPropertyWriter(writer));
			} else {
				writers.add(writer);
			}
		}
		return writers;
	}

	/**
	 * The writer class needs a public constructor taking a BeanPropertyWriter. Any reflection
	 * failure becomes an IllegalArgumentException that escapes serializeAsField.
	 */
	private static BeanPropertyWriter instantiatePropertyWriter(BeanPropertyWriter writer,
			UnvPropertyWriter propertyWriter) {
		try {
			Class<? extends BeanPropertyWriter> value = propertyWriter.value();
			Constructor<? extends BeanPropertyWriter> constructor = value.getConstructor(BeanPropertyWriter.class);
			return constructor.newInstance(writer);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static UnvPropertyWriter getPropertyWriter(BeanPropertyWriter writer) {
		for (Annotation annotation : writer.getMember().annotations()) {
			if (annotation.annotationType().isAnnotationPresent(UnvPropertyWriter.class)
					&& isWriterEnabled(annotation)) {
				return annotation.annotationType().getAnnotation(UnvPropertyWriter.class);
			}
		}
		return null;
	}

	private static boolean isWriterEnabled(Annotation annotation) {
		// With no request bound to the thread, no writer is enabled.
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<Class<? extends Annotation>> writers = (List<Class<? extends Annotation>>) requestAttributes
				.getAttribute(WRITER_REQUEST_KEY, RequestAttributes.SCOPE_REQUEST);
		// A null list means the attribute was never set in this request.
		return writers != null && writers.contains(annotation.annotationType());
	}

	/**
	 * Writes the field with the writer of the first annotation enabled in the current request, or
	 * plainly when none is.
	 */
	static class RequestPropertyWriter extends BeanPropertyWriter {

		/**
		 * Holds one writer instance per writer class, created on first use and reused across
		 * requests and threads.
		 */
		private final Map<Class<?>, BeanPropertyWriter> propertyWriters = new ConcurrentHashMap<Class<?>, BeanPropertyWriter>();

		RequestPropertyWriter(BeanPropertyWriter writer) {
			super(writer);
		}

		@Override
		public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
			// The lookup runs on every call because the enabled set changes per request while this
			// wrapper stays cached.
			UnvPropertyWriter propertyWriter = getPropertyWriter(this);
			if (propertyWriter != null) {
				propertyWriters.computeIfAbsent(propertyWriter.value(), value -> instantiatePropertyWriter(this, propertyWriter))
						.serializeAsField(bean, gen, prov);
			} else {
				super.serializeAsField(bean, gen, prov);
			}
		}
	}

}
