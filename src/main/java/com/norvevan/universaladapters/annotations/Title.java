package com.norvevan.universaladapters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import proguard.annotation.Keep;

/**
 * The page title of a fragment in MyPagerAdapter: a string resource, else the text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
@Keep
public @interface Title {
    @Keep
    String text() default "";

    @Keep
    int textResID() default 0;
}
