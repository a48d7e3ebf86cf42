/*
 * Callback that receives the outcome of a social request as a BaseResp.
 */
package com.kwai.opensdk.social;

import com.kwai.opensdk.social.model.base.BaseResp;

public interface IKwaiOpenSocialListerer {
    void onResult(BaseResp resp);
}
