/*
 * Pins the version string that GCloudVoiceVersion.Version() assembles from its constants, so any
 * change to those constants must update this expectation.
 */
package com.tencent.gcloud.voice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCloudVoiceVersionTest {

    @Test
    public void versionIsBuiltFromConstants() {
        assertEquals("2.5.00.14b4566", GCloudVoiceVersion.Version());
    }
}
