/*
 * Checks how CameraView sorts a frame's count of saturated luminance bytes into segments, by
 * capturing each segment it hands to its listHandler once the preview runs.
 */
package dralaza.vlc;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    @Test
    public void segmentIsDarkBelowTenLitAtThresholdElseIgnored() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.createSurface(activity);
        Camera camera = MainActivityTest.camera(activity);
        // Ten frames of 100 lit pixels arrive before the recording listener is installed, so they
        // add no segments; the expected list then treats 100 as the lit level.
        MainActivityTest.frames(camera, 100, 10);

        final List<Integer> segments = new ArrayList<>();
        MainActivityTest.cameraView(activity).list = new listHandler() {
            @Override
            public void addSeg(int segment) {
                segments.add(segment);
            }
        };
        for (int litPixels : new int[] {0, 9, 10, 99, 100, 150}) {
            MainActivityTest.frames(camera, litPixels, 1);
        }
        // Traced per frame: 0 and 9 give 0, 10 and 99 give 3, 100 and 150 give 1.
        assertEquals(Arrays.asList(0, 0, 3, 3, 1, 1), segments);
    }
}
