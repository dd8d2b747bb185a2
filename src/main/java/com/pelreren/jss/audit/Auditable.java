package com.pelreren.jss.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a CRUD object class whose operations are written to the audit log; each element turns one
 * operation on or off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Auditable
{
    boolean create() default true;

    boolean read() default true;

    boolean update() default true;

    boolean delete() default true;
}
