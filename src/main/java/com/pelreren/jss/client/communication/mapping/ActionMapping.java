package com.pelreren.jss.client.communication.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the client communication action that serves the requests whose command is the one named.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionMapping
{
    /**
     * The annotation is retained at runtime so the mapping can be read by reflection.
     */
    String command();
}
