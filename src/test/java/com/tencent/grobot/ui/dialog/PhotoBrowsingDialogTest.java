/*
 * Serves one PNG from a loopback HTTP server, opens the photo browser through the XYCommonModule
 * "showImageBrowser" call with two image URLs on that server, and checks the dialog it shows.
 * setUp starts the server before the game activity so the dialog can load its pages, builds the
 * argument map, and keeps the latest dialog for the tests. tearDown calls close() and then stops
 * the server. The tests read the page indicator through dot() and drive saving through the
 * savePhoto button.
 */
package com.tencent.grobot.ui.dialog;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.R;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoBrowsingDialogTest {

    /**
     * Bytes returned for every request, whatever its path; their length is also sent as the
     * response length.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    private HttpServer server;
    private Activity activity;
    private PhotoBrowsingDialog dialog;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so setUp reads the bound port back when it
        // builds the URLs; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Status and length go out before the body, and the try block closes the body stream
            // so the client sees a complete response.
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        server.start();
        activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);
        // Both images point at the same handler, so each page receives the same PNG.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/album/";
        HippyArray images = new HippyArray();
        images.pushObject(base + "1.png");
        images.pushObject(base + "2.png");
        HippyMap map = new HippyMap();
        // The JS bridge fills the array in; the stand-in map has no setter for one.
        Field datas = HippyMap.class.getDeclaredField("mDatas");
        datas.setAccessible(true);
        ((Map<String, Object>) datas.get(map)).put("images", images);
        // currentIndex is passed as a string; "0" opens on the first image.
        map.pushString("currentIndex", "0");
        call(modules, "XYCommonModule", "showImageBrowser", map);
        // The cast only holds if showImageBrowser opened a PhotoBrowsingDialog as the most recent
        // dialog.
        dialog = (PhotoBrowsingDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        close();
        server.stop(0);
    }

    /**
     * Returns the drawable resource id of the indicator's child at index, so tests compare against
     * R.drawable ids rather than pixels.
     */
    private int dot(int index) {
        LinearLayout indicator = dialog.findViewById(R.id.indicator);
        return shadowOf(((ImageView) indicator.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagerShowsItsDotsAndPagingMovesTheCurrentDot() {
        assertTrue(dialog.isShowing());
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.indicator)).getChildCount());
        // Opening on page 0 gives the first dot dialog_pic_unfocus and the second
        // dialog_pic_focus; paging to 1 swaps the two.
        assertEquals(R.drawable.dialog_pic_unfocus, dot(0));
        assertEquals(R.drawable.dialog_pic_focus, dot(1));

        ((PhotoViewPager) dialog.findViewById(R.id.photoBrowsing)).setCurrentItem(1);

        assertEquals(R.drawable.dialog_pic_focus, dot(0));
        assertEquals(R.drawable.dialog_pic_unfocus, dot(1));
    }

    @Test
    public void saveAsksForTheAlbumPermissionThenSavesTheCurrentPhoto() {
        // Without the storage permission the first click only shows the album-permission toast and
        // asks for WRITE_EXTERNAL_STORAGE; the request arrives later, hence waitFor.
        dialog.findViewById(R.id.savePhoto).performClick();
        assertEquals(activity.getString(R.string.need_open_album_permission), ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView page = (ImageView) ((PhotoViewPager) dialog.findViewById(R.id.photoBrowsing)).getChildAt(0);
        // Saving needs the first page's image to have loaded from the server; the second click
        // then saves the current page, which is still page 0.
        waitFor(() -> page.getDrawable() != null);
        dialog.findViewById(R.id.savePhoto).performClick();

        assertEquals(activity.getString(R.string.dialog_save_photo_suc), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/album1.png");
        assertTrue(saved.length() > 0);
    }
}
