/*
 * A registry of services by short name that creates each service lazily by reflection from a fixed
 * name-to-class table on first request. getInstance builds the singleton with double-checked
 * locking. onDestroy clears the cache and drops the instance, so the next getInstance starts with
 * an empty cache. Instance methods lock on the manager.
 */
package com.tencent.grobot.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GRobotManager {

    /**
     * Cache of created services, guarded by the instance lock.
     */
    private HashMap<String, Object> services = new HashMap<>();

    /**
     * 映射关系
     */
    private Map<String, String> serviceNameMap = new ConcurrentHashMap<>();

    private static volatile GRobotManager instance = null;

    private GRobotManager() {

        serviceNameMap.put("NetworkService", "com.tencent.grobot.network.NetworkService");
        serviceNameMap.put("PresenterService", "com.tencent.grobot.presenter.PresenterService");
        serviceNameMap.put("ImageService", "com.tencent.grobot.imageloader.ImageService");
        serviceNameMap.put("VoiceService", "com.tencent.grobot.voice.VoiceService");
        serviceNameMap.put("DBService", "com.tencent.grobot.db.DBService");
        serviceNameMap.put("LogService", "com.tencent.grobot.log.LogService");
    }

    public static GRobotManager getInstance() {

        if (instance == null) {
            synchronized (GRobotManager.class) {
                if (instance == null) {

                    instance = new GRobotManager();
                }
            }
        }

        return instance;
    }

    public synchronized static void onDestroy() {
        if (instance != null) {
            instance.services.clear();
            instance = null;
        }
    }

    /**
     * Empty names and null services are ignored; a duplicate name replaces the earlier object.
     */
    public synchronized void addServices(String serviceName, Object serviceImpl) {
        if (!TextUtils.isEmpty(serviceName) && serviceImpl != null) {

            services.put(serviceName, serviceImpl);
        }
    }

    public synchronized Object getServices(String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {

            return null;
        }

        // Only names listed in serviceNameMap are created, and unknown names return null. A failed
        // creation stores nothing, so a later call tries again.
        if (!services.keySet().contains(serviceName)) {
            // 配置中存在，才添加，没有直接忽略
            if (serviceNameMap.keySet().contains(serviceName)) {

                Object obj = createServiceObj(serviceNameMap.get(serviceName));

                addServices(serviceName, obj);
            }
        }

        return services.get(serviceName);
    }


    private Object createServiceObj(String className) {
        if (TextUtils.isEmpty(className)) {

            return null;
        }
        IService iService = null;
        try {
            Class<?> classObj = Class.forName(className);
            // Needs a no-argument constructor; a class that is not an IService throws
            // ClassCastException, which is caught, and null is returned.
            iService = (IService) classObj.newInstance();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return iService;
    }
}
