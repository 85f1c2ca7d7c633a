/*
 * Marks methods, or all methods of a type, whose list results InvertedIndexAdvice indexes; every
 * member but cacheName is a SpEL expression.
 */
package br.com.brirolio.bootcommons.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface InvertedIndexCacheable {

    String cacheName();

    // Empty means the return value itself is the list.
    String invertedIndexList() default "";

    String invertedIndexKey();

    String key();

    String organizationId();
}
