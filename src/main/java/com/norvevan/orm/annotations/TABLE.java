/*
 * Runtime-kept annotation that gives a record class its table name; because it is @Inherited, a
 * subclass without its own @TABLE reports its superclass's one.
 */
package com.norvevan.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Table name of the annotated record class.
 * Example:
 * @TABLE("classNameInLowerCase")
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
@Keep
public @interface TABLE {
    @Keep
    String value();
}
