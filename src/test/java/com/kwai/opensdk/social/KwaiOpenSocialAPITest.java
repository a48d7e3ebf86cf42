/*
 * Robolectric tests for KwaiOpenSocialAPI. Requests go out as intents to LoadingActivity, and a
 * missing or old Kwai install answers the listener with error responses instead. Answers from
 * DefaultKwaiOpenSocialHandlerActivity or from the callback broadcast reach the listener as typed
 * responses. setUp initialises the API with app id "app-1" and registers a listener that appends
 * to results, so tests check responses in arrival order. installKwai fakes the Kwai app at a
 * chosen level, req fills the fields every request needs, and assertRequest checks an outgoing
 * request's extras.
 */
package com.kwai.opensdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.kwai.opensdk.social.cmd.ShareMessageToKwai;
import com.kwai.opensdk.social.cmd.ShowProfile;
import com.kwai.opensdk.social.model.base.BaseReq;
import com.kwai.opensdk.social.model.base.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KwaiOpenSocialAPITest {

    /**
     * Filled by the listener from setUp; an entry may be null, as
     * handlerFinishesOnUnknownOrMissingCommand shows.
     */
    private final List<BaseResp> results = new ArrayList<>();
    private Application app;
    private KwaiOpenSocialAPI api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // init runs before every test, so badCallsThrow re-initialising with a null app id does
        // not affect the others.
        api = KwaiOpenSocialAPI.getInstance();
        api.init(app, "app-1");
        api.registerKwaiOpenSocialListerer(results::add);
    }

    private void installKwai(int level) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.smile.gifmaker";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // The level the API reads from the app's meta-data; the tests use 1 as supported and 0 as
        // too old.
        info.applicationInfo.metaData.putInt("openSocialSdkVersionNumber", level);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static <T extends BaseReq> T req(T req) {
        // Without openId and transaction a request fails checkArgs, as badCallsThrow shows.
        req.openId = "open-1";
        req.transaction = "tx-1";
        return req;
    }

    private void assertRequest(Intent intent, String command) {
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("app-1", intent.getStringExtra("kwai_bundle_key_app_id"));
        assertEquals(app.getPackageName(), intent.getStringExtra("kwai_bundle_key_calling_package_name"));
        // The SDK version string the API puts on every request.
        assertEquals("0.9.10", intent.getStringExtra("kwai_open_social_sdk_version"));
        assertEquals(command, intent.getStringExtra("kwai_bundle_key_command"));
        assertEquals("open-1", intent.getStringExtra("kwai_bundle_key_open_id"));
        assertEquals("tx-1", intent.getStringExtra("kwai_bundle_key_transaction"));
    }

    /**
     * Builds an answer as the Kwai side would send it: a cancel with code -1 for the given
     * command.
     */
    private static Intent callback(String command) {
        return new Intent().putExtra("kwai_bundle_key_command", command)
                .putExtra("kwai_bundle_key_error_code", -1).putExtra("kwai_bundle_key_error_msg", "cancel")
                .putExtra("kwai_bundle_key_open_id", "open-1").putExtra("kwai_bundle_key_transaction", "tx-1");
    }

    @Test
    public void shareStartsLoadingActivityWithRequest() {
        installKwai(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        api.sendReq(req(new ShareMessageToKwai.Req()), host);
        assertRequest(shadowOf(host).getNextStartedActivity(), "share_message");
        // A successful send reports nothing to the listener; only the answer does.
        assertTrue(results.isEmpty());
    }

    @Test
    public void showProfileWithoutActivityStartsNewTask() {
        installKwai(1);
        api.sendReq(req(new ShowProfile.Req()), null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertRequest(intent, "show_profile");
        // With no Activity the request starts from the Application, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void missingOrOldKwaiAppAnswersWithError() {
        // With nothing installed the send returns false, and the listener gets a Resp of the
        // request's type with -1005 and the request's transaction.
        assertFalse(api.sendReq(req(new ShareMessageToKwai.Req()), null));
        installKwai(0);
        // Installed at level 0 gives -1006 instead, and neither case starts an activity.
        assertFalse(api.sendReq(req(new ShowProfile.Req()), null));
        assertTrue(results.get(0) instanceof ShareMessageToKwai.Resp);
        assertEquals(-1005, results.get(0).errorCode);
        assertEquals("tx-1", results.get(0).transaction);
        assertTrue(results.get(1) instanceof ShowProfile.Resp);
        assertEquals(-1006, results.get(1).errorCode);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badCallsThrow() {
        installKwai(1);
        try {
            api.sendReq(new ShareMessageToKwai.Req(), null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("req checkArgs fail.", e.getMessage());
        }
        // A null app id makes every later send throw.
        api.init(app, null);
        try {
            api.sendReq(req(new ShareMessageToKwai.Req()), null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("KwaiOpenSocialAPI API must be initialized.", e.getMessage());
        }
    }

    @Test
    public void kwaiAnswerReachesListener() {
        // The handler activity reads its intent in onCreate and finishes at once.
        Activity handler = Robolectric.buildActivity(DefaultKwaiOpenSocialHandlerActivity.class,
                callback("share_message")).create().get();
        assertTrue(handler.isFinishing());
        // The same answer can come by broadcast; it is delivered only once the main looper runs.
        app.sendBroadcast(callback("show_profile").setAction("com.kwai.opensdk.social.ACTION_CALLBACK"));
        ShadowLooper.idleMainLooper();
        assertTrue(results.get(0) instanceof ShareMessageToKwai.Resp);
        assertTrue(results.get(1) instanceof ShowProfile.Resp);
        for (BaseResp resp : results) {
            assertEquals(-1, resp.errorCode);
            assertEquals("cancel", resp.errorMsg);
            assertEquals("open-1", resp.openId);
            assertEquals("tx-1", resp.transaction);
        }
    }

    @Test
    public void handlerFinishesOnUnknownOrMissingCommand() {
        // An unknown command still finishes the handler but delivers a null response.
        assertTrue(Robolectric.buildActivity(DefaultKwaiOpenSocialHandlerActivity.class,
                callback("login")).create().get().isFinishing());
        assertEquals(1, results.size());
        assertNull(results.get(0));
        // A missing command finishes the handler with no delivery, and so does an empty broadcast.
        assertTrue(Robolectric.buildActivity(DefaultKwaiOpenSocialHandlerActivity.class,
                new Intent()).create().get().isFinishing());
        app.sendBroadcast(new Intent("com.kwai.opensdk.social.ACTION_CALLBACK"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
    }

    @Test
    public void loadingHandsBundleToKwaiAndClosesWhenCreated() {
        // LoadingActivity passes its extras on in an intent aimed at the Kwai package.
        Intent start = new Intent(app, LoadingActivity.class).putExtra("kwai_bundle_key_app_id", "app-1");
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, start).setup();
        Intent kwai = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("com.smile.gifmaker", kwai.getPackage());
        assertEquals("app-1", kwai.getStringExtra("kwai_bundle_key_app_id"));
        // It stays open until the Kwai side announces itself with ACTION_OPEN_SOCIAL_CREATED.
        assertFalse(c.get().isFinishing());
        app.sendBroadcast(new Intent("com.kwai.opensdk.social.ACTION_OPEN_SOCIAL_CREATED"));
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isFinishing());
    }
}
