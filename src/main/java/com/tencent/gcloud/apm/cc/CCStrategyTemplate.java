/*
 * Abstract switch set: subclasses report whether the module and each named feature are on.
 */
package com.tencent.gcloud.apm.cc;

public abstract class CCStrategyTemplate {

    public abstract boolean checkModuleEnabled();

    public abstract boolean isFeatureEnabled(String feature);
}
