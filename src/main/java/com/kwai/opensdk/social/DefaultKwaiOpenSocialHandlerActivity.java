/*
 * Handles an incoming Kwai callback intent through the singleton API, then always finishes itself,
 * even when handling throws.
 */
package com.kwai.opensdk.social;

import android.app.Activity;
import android.os.Bundle;

public class DefaultKwaiOpenSocialHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            KwaiOpenSocialAPI.getInstance().handleIntent(getIntent());
        } catch (Throwable t) {
            // Failure only clears the intent; the activity still closes.
            setIntent(null);
        } finally {
            finish();
        }
    }

}
