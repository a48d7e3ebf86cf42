/*
 * Callback with a load's outcome and whether NB is used.
 */
package com.tencent.up.nb;

public interface ILoadListener {
    void onLoadResult(boolean succ, boolean useNB);
}
