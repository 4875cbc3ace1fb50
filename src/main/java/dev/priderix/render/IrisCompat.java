/*
 * Reports whether an Iris shader pack is in use by looking up the Iris API through reflection
 * once, and answers false whenever Iris is absent or a call fails.
 */
package dev.priderix.render;

import java.lang.reflect.Method;

/**
 * Iris-Kompatibilität via Reflection, ohne Abhängigkeit auf Iris.
 */
public final class IrisCompat {

  private static boolean checked;
  private static Object api;
  private static Method inUse;

  private IrisCompat() {}

  public static boolean shaderPackActive() {
    // checked is set before the lookup, so a failed lookup is not retried and later calls return
    // false at once.
    if (!checked) {
      checked = true;
      try {
        Class<?> irisApi =
            Class.forName(
                "net.irisshaders.iris.api.v0.IrisApi", false, IrisCompat.class.getClassLoader());
        api = irisApi.getMethod("getInstance").invoke(null);
        inUse = irisApi.getMethod("isShaderPackInUse");
      } catch (Throwable ignored) {
        // Ohne Iris: keine Shaderpacks, nichts zu tun.
      }
    }
    if (api == null) {
      return false;
    }
    try {
      return (Boolean) inUse.invoke(api);
    } catch (Throwable t) {
      return false;
    }
  }
}
