package com.norvevan.universaladapters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * Marks a method that unbinds an item from the view whose id is value() (URVAdapter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
@Keep
public @interface Unbinder {
    @Keep
    int value();
}
