// Stand-in for the APM SDK's native side: fills a strategy's fields by name from the cloud-control values.
package com.tencent.gcloud.apm;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class TApmNative {

    /** Cloud-control values by field name, as the APM service sent them; the host fills this. */
    public static final Map<String, Object> ccValues = new HashMap<>();

    public static void initNativeCCStrategy(Object strategy) {
        for (Map.Entry<String, Object> e : ccValues.entrySet()) {
            try {
                Field field = strategy.getClass().getDeclaredField(e.getKey());
                field.setAccessible(true);
                field.set(strategy, e.getValue());
            } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                HawkLogger.i("CC field not set: " + e.getKey());
            }
        }
    }
}
