/*
 * Stands in for Restlet's org.restlet.resource.Delete (the Restlet framework is not served by any
 * registry here): marks the method that answers DELETE, with the media type it answers in.
 */
package org.restlet.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delete
{
    String value() default "";
}
