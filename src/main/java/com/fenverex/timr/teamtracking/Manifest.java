/*
 * Holds a permission name string as a constant.
 */
package com.fenverex.timr.teamtracking;

public final class Manifest  {
  public static final class permission {
    public static final String C2D_MESSAGE="com.fenverex.timr.teamtracking.permission.C2D_MESSAGE";
  }
}
