/*
 * Holds the custom permission names as compile-time string constants, grouped in a nested
 * permission class so that code can use them without repeating the literals.
 */
package com.tencent.YiRen.resources;

public final class Manifest
{
        public static final class permission
        {
            public static final String MESSAGE = "com.tencent.YiRen.push.permission.MESSAGE";
            public static final String MIPUSH_RECEIVE = "com.tencent.YiRen.permission.MIPUSH_RECEIVE";
            public static final String XGPUSH_RECEIVE = "com.tencent.YiRen.permission.XGPUSH_RECEIVE";
            public static final String C2D_MESSAGE = "com.tencent.YiRen.permission.C2D_MESSAGE";
        }
}
