package com.norvevan.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Table field only. Marks the primary key column.
 * Use as in example:
 *
 * @PK
 * @FIELD("_id")
 *
 * or vice versa:
 * @FIELD("_id")
 * @PK
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
@Keep
public @interface PK {
}
