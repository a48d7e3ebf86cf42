/*
 * Exposes four permission name strings as constants under Manifest.permission, for code that
 * checks or declares those permissions by name.
 */
package com.tencent.grobot;

public final class Manifest {

   public static final class permission {
      public static final String C2D_MESSAGE = "com.tencent.YiRen.permission.C2D_MESSAGE";
      public static final String MESSAGE = "com.tencent.YiRen.push.permission.MESSAGE";
      public static final String MIPUSH_RECEIVE = "com.tencent.YiRen.permission.MIPUSH_RECEIVE";
      public static final String XGPUSH_RECEIVE = "com.tencent.YiRen.permission.XGPUSH_RECEIVE";
   }
}
