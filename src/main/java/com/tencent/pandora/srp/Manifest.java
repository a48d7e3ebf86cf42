/*
 * Holds custom permission name strings as compile-time constants in a nested class, so other code
 * can refer to them without repeating the literals.
 */
package com.tencent.pandora.srp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.tencent.YiRen.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.tencent.YiRen.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.tencent.YiRen.permission.MIPUSH_RECEIVE";
    public static final String XGPUSH_RECEIVE = "com.tencent.YiRen.permission.XGPUSH_RECEIVE";
  }
}
