package com.norvevan.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Table field onlty.
 * Makes field to NOT be null. To make it column unique in all records use @UNIQUE annotation
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
@Keep
public @interface NOT_NULL {
}
