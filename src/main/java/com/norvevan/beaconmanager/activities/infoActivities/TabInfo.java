/*
 * Class-level tab title and icon resource ids, kept at runtime for reflective reads and inherited
 * by subclasses without their own.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TabInfo {
  int titleRes();
  int iconRes();
}
