/*
 * Reads an integer system property by calling the platform's android.os.SystemProperties.getInt
 * through reflection, and returns the given default whenever the lookup fails.
 */
package com.tencent.grobot.common;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProperties {

  public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {
    Integer result = null;
    try {
      ClassLoader cl = context.getClassLoader();
      Class SystemProperties = cl.loadClass("android.os.SystemProperties");
      Class[] paramTypes = {String.class, int.class};
      Method getInt = SystemProperties.getMethod("getInt", paramTypes);
      Object[] params = {new String(key), Integer.valueOf(def)};
      // The class object is passed as the receiver; getInt is static, so the receiver is not used.
      result = (Integer) getInt.invoke(SystemProperties, params);
    } catch (IllegalArgumentException iAE) {
      result = Integer.valueOf(def);
    } catch (Exception e) {
      // Any failure, such as the class or method not being found, yields def.
      result = Integer.valueOf(def);
    }
    return result;
  }
}
