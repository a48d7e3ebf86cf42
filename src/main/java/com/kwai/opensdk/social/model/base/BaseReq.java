/*
 * Base of every social request. A subclass names its command, toBundle writes that command with
 * openId and transaction, and checkArgs requires only a non-empty openId, treating null and ""
 * alike.
 */
package com.kwai.opensdk.social.model.base;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class BaseReq {

    public String openId;

    public String transaction;

    public abstract String getCommand();

    public boolean checkArgs() {
        return !TextUtils.isEmpty(openId);
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("kwai_bundle_key_command", getCommand());
        bundle.putString("kwai_bundle_key_open_id", openId);
        bundle.putString("kwai_bundle_key_transaction", transaction);
    }
}
