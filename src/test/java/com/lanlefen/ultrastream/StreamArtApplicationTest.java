package com.lanlefen.ultrastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StreamArtApplicationTest extends AppTestBase {

    @Test
    public void applicationStartsWithRealManifestAndResources() {
        assertSame(RuntimeEnvironment.getApplication(), StreamArtApplication.getContext());
        // "type" comes from the app's own strings: this build is not the China build.
        assertFalse(StreamArtApplication.isChina());
        assertEquals("", StreamArtApplication.getResourcesString(0));
        assertEquals("Unknown", StreamArtApplication.getResourcesString(R.string.system_log_sub_type_unknow));
    }
}
