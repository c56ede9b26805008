package de.garvoza.spring.jwt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Useful annotation for spring controller methods, which express the security
 * constraints for the REST endpoints.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface RolesAllowed {
	/**
	 * The default single empty role matches only a user role that is also the empty string.
	 */
	String[] roles() default "";
}
