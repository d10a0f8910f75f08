package com.norvevan.universaladapters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Marks a method that binds an item to the view whose id is value() (URVAdapter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
@Keep
public @interface Binder {
    @Keep
    int value();
}
