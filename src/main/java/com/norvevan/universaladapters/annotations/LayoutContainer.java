package com.norvevan.universaladapters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * The item layout of a class shown by URVAdapter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
@Keep
public @interface LayoutContainer {
    @Keep
    int value();
}
