/*
 * Base of every social response, filled from a result bundle by the Bundle constructor. The empty
 * constructor leaves errorCode at 0 and all the strings null, for a subclass or caller to set.
 */
package com.kwai.opensdk.social.model.base;

import android.os.Bundle;

import com.kwai.opensdk.social.utils.Utils;

public abstract class BaseResp {

    public int errorCode;

    public String errorMsg;

    public String openId;

    public String transaction;

    public BaseResp() {
    }

    public BaseResp(Bundle bundle) {
        errorCode = Utils.getIntExtra(bundle, "kwai_bundle_key_error_code", 0);
        errorMsg = Utils.getStringExtra(bundle, "kwai_bundle_key_error_msg");
        openId = Utils.getStringExtra(bundle, "kwai_bundle_key_open_id");
        transaction = Utils.getStringExtra(bundle, "kwai_bundle_key_transaction");
    }
}
