/*
 * Shows a spinner and forwards its own launch extras to a social action in another app package.
 * The activity closes when that action cannot be found, or when finishLoading is called through
 * the listener it registers with KwaiOpenSocialAPI for its lifetime.
 */
package com.kwai.opensdk.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

public class LoadingActivity extends Activity implements IFinishLoadingListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        KwaiOpenSocialAPI.getInstance().setFinishLoadingListener(this);
        Intent intent = new Intent("com.kwai.opensdk.social.ACTION_OPEN_SOCIAL");
        intent.setPackage("com.smile.gifmaker");
        // Copies every extra of the launching intent, so the request bundle reaches the target
        // unchanged.
        intent.putExtras(getIntent());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The target app is not installed, so the activity closes at once instead of leaving
            // the spinner up.
            finish();
        }
    }

    @Override
    public void finishLoading() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener set in onCreate, so finishLoading is not sent to a destroyed
        // activity.
        KwaiOpenSocialAPI.getInstance().setFinishLoadingListener(null);
        super.onDestroy();
    }
}
