package com.norvevan.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Table field only.
 * Makes this column unique. Suppose, you cannot have two fields with same @UNIQUE column
 * Example:
 *
 * @UNIQUE
 * @FIELD("column_name")
 * private String someColumn;
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
@Keep
public @interface UNIQUE {
}
