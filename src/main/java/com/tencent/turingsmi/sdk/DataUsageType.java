/*
 * How a sample is used; initRequest writes its ordinal into the request.
 */
package com.tencent.turingsmi.sdk;

public enum DataUsageType {
    DATA_USAGE_TYPE_TRAIN,
    DATA_USAGE_TYPE_IDENTIFY,
    DATA_USAGE_TYPE_IDENTIFY_TRAIN
}
