package com.pelreren.jss.dependency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the helpers a helper needs ready before it is itself made ready.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn
{
    /**
     * Helper classes that must be made ready before the annotated helper is.
     */
    Class<?>[] value();
}
