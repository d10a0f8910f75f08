package com.norvevan.orm.annotations;

import com.norvevan.orm.AbsRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Foreign Key attribute.
 * Annotated field wil relate to another table (described in FK() parameter)
 * Used for One-to-One and One-to-Many relationship
 *
 * Possible values for ACTION:
 * NO_ACTION, RESTRICT, SET_NULL, SET_DEFAULT, CASCADE
 */

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
@Keep
public @interface FK {
    /**
     * Record class of the table to relate
     */
    @Keep
    Class<? extends AbsRecord> FK();
    /**
     * OnDelete action
     */
    @Keep
    ForeignKeyAction OnDelete() default ForeignKeyAction.NO_ACTION ;
    /**
     * OnUpdate action
     */
    @Keep
    ForeignKeyAction OnUpdate() default ForeignKeyAction.NO_ACTION ;
}
