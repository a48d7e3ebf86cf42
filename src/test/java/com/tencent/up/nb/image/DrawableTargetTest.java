package com.tencent.up.nb.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.up.nbsdk.NBShowTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DrawableTargetTest extends NBShowTestBase {

    @Test
    public void localSourcesGiveBitmapsOthersNone() throws Exception {
        HippyImageLoader loader = engineContext(show()).getImageLoader();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getFilesDir(), "dot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }

        assertNotNull(loader.getImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), null).getBitmap());
        assertNotNull(loader.getImage("file://" + file.getPath(), null).getBitmap());
        assertNotNull(loader.getImage("assets://images/android-logo-mask.png", null).getBitmap());
        assertNull(loader.getImage("data:text/plain,dot", null).getBitmap());
        // No getBitmap call here, because for a remote URL the loader itself is expected to return
        // null.
        assertNull(loader.getImage("http://127.0.0.1/dot.png", null));
    }
}
