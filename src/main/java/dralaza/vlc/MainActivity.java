/*
 * Sets up the camera and its preview, runs a thread that waits for a decoded message and opens a
 * web address built from it, and handles four buttons. onCreate opens the camera, builds the
 * CameraView, asks for a fixed 14 fps preview and locks white balance and exposure. It then
 * registers the buttons and starts the polling thread. Send starts a second thread that flashes
 * the torch in a fixed on/off pattern. The send flag keeps that thread to one at a time and, with
 * work, decides whether onDestroy or that thread releases the camera.
 */
package dralaza.vlc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ScrollView;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements OnClickListener {

    private Camera mCamera = null;
    private CameraView mCameraView = null;
    /**
     * Preview fps range as read back from the camera, in the API's units of frames per second
     * times 1000.
     */
    private int[] fpsRate = new int[2];

    /**
     * volatile because both background threads read it after onDestroy writes it on the UI thread.
     */
    private volatile boolean work = true;

    /**
     * Written only by the polling thread.
     */
    private boolean receiving = false;

    /**
     * True while the Send thread flashes the LED.
     */
    private volatile boolean send = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create debugger
        Logger.getInstance(this);
        Logger.Log("Starting VLC app...");

        try {
            Logger.Log("\tAccessing camera...");

            // A failure to open is only logged, leaving mCamera null; Camera.open also gives null
            // on a device with no back-facing camera.
            mCamera = Camera.open();
        } catch (Exception e) {
            Logger.LogError("\tFailed to get camera: " + e.getMessage());
        }
        Logger.Log("\tDone!\n\tCreating camera preview...");

        if (mCamera != null) {
            // The preview view is only created with a camera; without one the camera setup, the
            // polling thread, Calibrate and Send are skipped.
            mCameraView = new CameraView(this, mCamera);// create a SurfaceView
            FrameLayout camera_view = (FrameLayout) findViewById(R.id.camera_view);
            camera_view.addView(mCameraView);// add the SurfaceView to the
                                             // layout
        }
        Logger.Log("\tDone!");

        // Check for flashlight feature
        Logger.Log("Accessing flashlight...");
        boolean isFlashAvailable = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if (!isFlashAvailable) {
            Logger.Log("No flashlight access!");
        } else {
            Logger.Log("\tDone!");
        }

        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();
            Size previewSize = parameters.getPreviewSize();

            // Setting fps range; a camera that refuses it keeps its own range
            parameters.setPreviewFpsRange(14000, 14000);
            try {
                // Example: 14000 asks for exactly 14 fps, and the log below divides by 1000 to
                // print 14 to 14. On refusal fresh parameters are read, so the rejected range is
                // not sent again with the locks below.
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                parameters = mCamera.getParameters();
            }
            // Fills fpsRate with whichever range the parameters now hold.
            parameters.getPreviewFpsRange(fpsRate);

            // Locking auto white balance and auto exposure
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                // Locking stops exposure and white balance from changing between frames, which
                // would shift the saturated-pixel counts that CameraView compares against its
                // calibrated threshold.
                parameters.setAutoWhiteBalanceLock(true);
                Logger.Log("Auto white balance is set to: off");
            }
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(true);
                Logger.Log("Auto exposure is set to: off");
            }
            mCamera.setParameters(parameters);

            Logger.Log("VLC app has started successfully!");
            Logger.Log("Fps range: "
                    + fpsRate[Parameters.PREVIEW_FPS_MIN_INDEX] / 1000 + " to "
                    + fpsRate[Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
            Logger.Log("Frame size: " + previewSize.width + " x "
                    + previewSize.height);
        }

        // OnClick listeners
        findViewById(R.id.btnCalibrate).setOnClickListener(this);
        findViewById(R.id.btnLog).setOnClickListener(this);
        findViewById(R.id.btnStop).setOnClickListener(this);
        findViewById(R.id.btnSend).setOnClickListener(this);

        // Background loop polling the decoder; it never sleeps and runs while there is a camera
        // view and work is true, which onDestroy sets false.
        Runnable searchTask = new Runnable() {
            public void run() {
                // Spins without sleeping. finishedFrame is volatile, so this loop sees the write
                // made on the camera callback thread, and url, written before it, is visible too.
                while (work && mCameraView != null) {
                    // Check whether a message has been decoded
                    receiving = mCameraView.list.finishedFrame;
                    if (receiving) {
                        // Clearing the flag before openWeb keeps one message from opening the page
                        // twice.
                        mCameraView.list.finishedFrame = false;

                        // If result is ok - start a web browser
                        openWeb(mCameraView.list.url);
                    }
                }
            }
        };

        Thread runThread = new Thread(searchTask);
        runThread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera for other apps; a running Send frees it when it ends.
        work = false;
        // While Send runs, its thread releases the camera once it sees work false; releasing here
        // would make its later setParameters calls fail.
        if (mCamera != null && !send) {
            mCamera.release();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnCalibrate:
            if (mCameraView != null) {
                mCameraView.Calibrate();
            }
            break;
        case R.id.btnLog:
            // The log view and the Send button are shown and hidden together; scrolling to the
            // bottom brings the latest log lines into view.
            View btn = findViewById(R.id.btnSend);
            ScrollView scroll = (ScrollView) findViewById(R.id.scrLogger);
            if (scroll.getVisibility() == View.VISIBLE) {
                btn.setVisibility(View.GONE);
                scroll.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                scroll.fullScroll(View.FOCUS_DOWN);
                scroll.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.btnStop:
            // Ends the process at once; onDestroy is not run.
            android.os.Process.killProcess(android.os.Process.myPid());
            break;
        case R.id.btnSend:
            // Send needs both a camera and the flash feature; light edits these current parameters
            // and sends them back on each step.
            Parameters parameters = mCamera == null ? null : mCamera.getParameters();
            boolean isFlashAvailable = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);

            if (!isFlashAvailable || parameters == null) {
                Logger.Log("Access to LED is not available");
            } else {
                light(parameters);
            }
        default:
            break;
        }
    }

    public void openWeb(String url) {
        // The decoded text is appended to a fixed link base; the intent is started only when some
        // installed app can handle it, otherwise nothing happens.
        Uri webpage = Uri.parse("http://bit.do/" + url);

        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
        if (myIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(myIntent);
        }
    }

    /**
     * Flashes the torch on a background thread, so its sleeps do not block the UI.
     */
    public void light(final Parameters parameters) {
        // One Send at a time, so a second press cannot garble the pattern.
        if (send) {
            return;
        }
        send = true;
        Runnable flashTask = new Runnable() {
            public void run() {
                // Each cycle sets eight 143 ms steps (off, on, off, on, on, off, on, off) lasting
                // about 1.14 s, so 500 cycles take about 572 s. At the 14 fps asked for in
                // onCreate, one step spans about two preview frames.
                for (int i = 0; i < 500; i++) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    SystemClock.sleep(143);
                }
                send = false;
                // If the activity was destroyed while flashing, onDestroy skipped the release, so
                // this thread does it.
                if (!work) {
                    mCamera.release();
                }
            }
        };
        Thread lightThread = new Thread(flashTask);
        lightThread.start();
    }
}
