/*
 * Callback that makes a loading screen close itself; LoadingActivity implements it.
 */
package com.kwai.opensdk.social;

public interface IFinishLoadingListener {
    void finishLoading();
}
