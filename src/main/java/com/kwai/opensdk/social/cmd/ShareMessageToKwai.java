/*
 * Request and response pair for sharing. The request writes "share_message" as its command, and
 * the response reads the common result fields from a bundle.
 */
package com.kwai.opensdk.social.cmd;

import android.os.Bundle;

import com.kwai.opensdk.social.model.base.BaseReq;
import com.kwai.opensdk.social.model.base.BaseResp;

public class ShareMessageToKwai {

    public static class Req extends BaseReq {
        @Override
        public String getCommand() {
            return "share_message";
        }
    }

    public static class Resp extends BaseResp {
        public Resp() {
        }

        public Resp(Bundle bundle) {
            super(bundle);
        }
    }
}
