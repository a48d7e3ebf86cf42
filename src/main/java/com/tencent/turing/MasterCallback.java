/*
 * Marker type for callbacks passed to startEngine; it declares no methods.
 */
package com.tencent.turing;

public interface MasterCallback {
}
