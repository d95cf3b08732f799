/*
 * Drives MainActivity under Robolectric through start, preview, calibration, receiving, sending,
 * the log toggle and stop. Static helpers play the host and the camera: createSurface fires the
 * surface callbacks, frames pushes preview frames through the shadow camera, camera reads the
 * activity's private camera by reflection, and log and lastLine read the on-screen log. Shadow
 * cameras chosen per test through Config record flash modes, fail to open, or refuse a 14 fps
 * range. Tests that wait on background work poll in 10 ms sleeps for up to about five seconds.
 */
package dralaza.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;

/** Each of the app's jobs, through MainActivity as Robolectric launches it. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Saturated pixels in a frame that sees the sender's LED. */
    static final int LIT = 400;

    /** Robolectric's camera, which also notes the flash mode of every parameter set. */
    @Implements(Camera.class)
    public static class FlashRecordingCamera extends ShadowCamera {
        /**
         * Static and never cleared, so it outlives a test and tests measure from its size at their
         * start; it is synchronized because the send test reads it while another thread may still
         * be adding modes.
         */
        static final List<String> flashModes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // The parameters are stored first, so the camera keeps its normal state and only the
            // flash mode is noted on top.
            super.setParameters(parameters);
            flashModes.add(parameters.getFlashMode());
        }
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // The message is the one the start-without-camera test expects after "Failed to get
            // camera: " in the log.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera without a fixed 14 fps range: like a device, it refuses that range and hands out copies. */
    @Implements(Camera.class)
    public static class NoFourteenFpsCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Round-tripping through flatten and unflatten hands out a separate object, so edits
            // reach the camera only through setParameters, as on a device.
            Camera.Parameters copy = Camera.getEmptyParameters();
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            int[] range = new int[2];
            parameters.getPreviewFpsRange(range);
            // Preview fps ranges are in thousandths of a frame per second, so 14000 is 14 fps;
            // throwing here makes the app keep the camera's own range.
            if (range[0] == 14000) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    static MainActivity launch() {
        // setup runs the activity through create, start and resume, so the camera is already open
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static CameraView cameraView(MainActivity activity) {
        // CameraView is the only view the helpers expect as the first child of the camera_view
        // frame.
        return (CameraView) ((FrameLayout) activity.findViewById(R.id.camera_view)).getChildAt(0);
    }

    /** Plays the host's part: the preview surface is created. */
    static void createSurface(MainActivity activity) {
        CameraView view = cameraView(activity);
        // Robolectric's SurfaceView never creates a surface on its own, so each registered
        // callback is called by hand with the view's holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    static Camera camera(MainActivity activity) throws Exception {
        // mCamera is private in MainActivity, so reflection with setAccessible reads it.
        Field field = MainActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /** Hands the camera preview frames whose first litPixels luminance bytes are saturated. */
    static void frames(Camera camera, int litPixels, int count) {
        // Only the luminance plane is built, width times height bytes, for example 640 x 480 =
        // 307200; litPixels above that size would overrun the array.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height];
        for (int i = 0; i < litPixels; i++) {
            frame[i] = (byte) 255;
        }
        for (int i = 0; i < count; i++) {
            // The same array goes to every call, so all count frames are identical.
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    static String log(MainActivity activity) {
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrLogger);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    static String lastLine(MainActivity activity) {
        // split drops trailing empty strings, so the final newline the Logger appends after each
        // line does not leave an empty last element.
        String[] lines = log(activity).split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void startPlacesPreviewAndLogsStartLines() throws Exception {
        // The controller is kept so the activity can be destroyed at the end to check the camera
        // release.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Camera camera = camera(activity);

        int[] fps = new int[2];
        // Both ends at 14000 show the app asked for a fixed 14 fps range and the camera accepted
        // it.
        camera.getParameters().getPreviewFpsRange(fps);
        assertEquals(14000, fps[0]);
        assertEquals(14000, fps[1]);
        String log = log(activity);
        assertTrue(log, log.startsWith("Starting VLC app...\n"));
        assertTrue(log, log.contains("Fps range: 14 to 14\nFrame size: 640 x 480\n"));

        createSurface(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        // The last log line once the preview has started.
        assertEquals("Pixels - 20022", lastLine(activity));

        // Destroying the surface stops the preview, and creating it again restarts it on the same
        // camera.
        cameraView(activity).surfaceDestroyed(cameraView(activity).getHolder());
        assertFalse(shadowOf(camera).isPreviewing());
        createSurface(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void startWithoutCameraLogsFailureAndButtonsStillWork() {
        MainActivity activity = launch();
        assertTrue(log(activity).contains("Failed to get camera: Fail to connect to camera service\n"));
        // With the flash feature declared but no camera held, Send still reports the LED as
        // unavailable, and the Calibrate click must not throw first.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.findViewById(R.id.btnCalibrate).performClick();
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("Access to LED is not available", lastLine(activity));
    }

    @Test
    @Config(shadows = NoFourteenFpsCamera.class)
    public void startKeepsCameraRangeWhenFourteenFpsIsRefused() {
        // Start succeeding shows the refused 14 fps range is not treated as a fatal error.
        assertTrue(log(launch()).contains("VLC app has started successfully!\n"));
    }

    @Test
    public void receivedMessageOpensItsAddressOnce() throws Exception {
        MainActivity activity = launch();
        activity.openWeb("vxxx");
        // With no activity resolving an http view intent, openWeb starts nothing.
        assertNull("no browser, nothing opened", shadowOf(activity).getNextStartedActivity());

        // A fake browser with a VIEW, DEFAULT and http filter lets the address intent resolve from
        // here on.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        createSurface(activity);
        Camera camera = camera(activity);
        // Ten frames with LIT saturated pixels are enough for the app to find the light and
        // calibrate to that count.
        frames(camera, LIT, 10);
        assertTrue(log(activity).contains("Light source found\nCalibrating...\nNew threshold: " + LIT));

        // The Send button's pattern, two frames a step: each pass gives the bits 1, 1, 0, 0,
        // whose sum 2 votes for "vxxx" after three passes.
        int[] steps = {0, 1, 0, 1, 1, 0, 1, 0};
        for (int pass = 0; pass < 3; pass++) {
            for (int step : steps) {
                // A step of 1 gives LIT lit pixels and a step of 0 gives none, each held for two
                // frames.
                frames(camera, step * LIT, 2);
            }
        }
        Intent opened = null;
        // The address opens in the background, so the test polls for up to 500 x 10 ms.
        for (int wait = 0; wait < 500 && opened == null; wait++) {
            Thread.sleep(10);
            opened = shadowOf(activity).getNextStartedActivity();
        }
        // The started intent must carry the address built from the voted code.
        assertEquals("http://bit.do/vxxx", opened == null ? null : opened.getDataString());
        // A further wait with no second start shows the same code opens its address only once.
        Thread.sleep(200);
        assertNull("opened once", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void calibrateButtonSetsThresholdFromNextTenFrames() throws Exception {
        MainActivity activity = launch();
        createSurface(activity);
        Camera camera = camera(activity);
        frames(camera, 20, 2);
        assertFalse("20 saturated pixels a frame is no light source", log(activity).contains("Light source found"));
        // Ten LIT frames find the light, so the Calibrate click below starts a fresh calibration.
        frames(camera, LIT, 10);

        activity.findViewById(R.id.btnCalibrate).performClick();
        // Ten frames of 40, 42 and so on up to 58 lit pixels; they sum to 490, whose mean of 49 is
        // the expected threshold.
        for (int litPixels = 40; litPixels < 60; litPixels += 2) {
            frames(camera, litPixels, 1);
        }
        assertEquals("New threshold: 49", lastLine(activity));
    }

    @Test
    public void logButtonShowsAndHidesLogWithSendButton() {
        MainActivity activity = launch();
        View logPanel = activity.findViewById(R.id.scrLogger);
        View send = activity.findViewById(R.id.btnSend);
        View logButton = activity.findViewById(R.id.btnLog);

        // The log panel and Send button are first shown together, then hidden together on the next
        // click.
        logButton.performClick();
        assertEquals(View.VISIBLE, logPanel.getVisibility());
        assertEquals(View.VISIBLE, send.getVisibility());
        logButton.performClick();
        assertEquals(View.GONE, logPanel.getVisibility());
        assertEquals(View.GONE, send.getVisibility());
    }

    @Test
    @Config(shadows = FlashRecordingCamera.class)
    public void sendButtonFlashesPatternOnlyWithFlash() throws Exception {
        MainActivity activity = launch();
        View send = activity.findViewById(R.id.btnSend);
        // Start already sets parameters, so only entries after this count belong to Send.
        int setAtStart = FlashRecordingCamera.flashModes.size();

        send.performClick();
        assertEquals("Access to LED is not available", lastLine(activity));
        // Without the flash feature nothing is set, so the count is unchanged.
        assertEquals(setAtStart, FlashRecordingCamera.flashModes.size());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        send.performClick();
        List<String> expected = new ArrayList<>();
        // Off and torch map to the steps 0 and 1 of the receive test; 500 passes give 4000
        // expected modes.
        String[] steps = {"off", "torch", "off", "torch", "torch", "off", "torch", "off"};
        for (int pass = 0; pass < 500; pass++) {
            Collections.addAll(expected, steps);
        }
        // The pattern is set from another thread, so the test waits up to five seconds for all
        // modes to be recorded.
        for (int wait = 0; wait < 500 && FlashRecordingCamera.flashModes.size() < setAtStart + expected.size(); wait++) {
            Thread.sleep(10);
        }
        List<String> modes = FlashRecordingCamera.flashModes;
        // Comparing a copy of the whole tail also proves that no extra modes were set after the
        // pattern.
        assertEquals(expected, new ArrayList<>(modes.subList(setAtStart, modes.size())));
    }

    @Test
    public void stopButtonKillsProcess() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnStop).performClick();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
