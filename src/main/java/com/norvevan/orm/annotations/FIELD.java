package com.norvevan.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Field related to a table column. Use for models.
 * Example:
 * @FIELD("_id")
 * @PK
 * @UNIQUE
 * @NOT_NULL
 * private int id ;
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
@Keep
public @interface FIELD {

    /**
     * Column name
     */
    @Keep
    String value() ;
}
