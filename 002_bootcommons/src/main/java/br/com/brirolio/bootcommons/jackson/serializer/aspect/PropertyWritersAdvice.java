/*
 * Runs around methods annotated with @TurnOnPropertyWriters, or any method of an annotated class.
 * Before letting the call go on, it records the annotation types listed there as the request's
 * enabled property writers. UnvBeanPropertyWriter reads that list back when writing fields.
 */
package br.com.brirolio.bootcommons.jackson.serializer.aspect;

import br.com.brirolio.bootcommons.jackson.serializer.writer.UnvBeanPropertyWriter;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Aspect
@Component
public class PropertyWritersAdvice {

	@Around(value = "@within(turnonpropertywriters) || @annotation(turnonpropertywriters)", argNames = "pjp,turnonpropertywriters")
	public Object advice(ProceedingJoinPoint pjp, TurnOnPropertyWriters turnonpropertywriters) throws Throwable {
		// The "||" binds only the method's annotation; a class-level one is read from the class.
		if (turnonpropertywriters == null) {
			turnonpropertywriters = AnnotationUtils.findAnnotation(pjp.getSignature().getDeclaringType(), TurnOnPropertyWriters.class);
		}
		// This throws when no request is bound to the thread. It is set before proceed() so the
		// method and the rest of the request see it, and it replaces any earlier list.
		RequestContextHolder.currentRequestAttributes().setAttribute(UnvBeanPropertyWriter.WRITER_REQUEST_KEY,
				Arrays.asList(turnonpropertywriters.value()), RequestAttributes.SCOPE_REQUEST);
		return pjp.proceed();
	}

}
