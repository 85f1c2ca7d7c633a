/*
 * Runtime annotation describing one link by rel, href, condition expression and API flag.
 */
package br.com.brirolio.bootcommons.hateoas;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Link {

    String rel() default "self";

    String href();

    String condition() default "${true}";

    boolean apiLink() default true;
}
