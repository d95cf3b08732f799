/*
 * Shows the camera preview and turns each preview frame into a light level for the decoder.
 * onPreviewFrame counts pixels whose byte in the first width*height block is 255. On the first
 * frame with more than 30 such pixels it starts a calibration, which averages ten frames' counts
 * into a threshold. After that each frame is classed as dark (0), bright (1) or in between (3)
 * against that threshold and passed to list.addSeg. Frame handling and Calibrate lock the same
 * object, so a calibration started from a button never interleaves with a frame being processed.
 */
package dralaza.vlc;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Arrays;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    // For main activity
    listHandler list = new listHandler();

    // Fields for calibration
    private int mFrameMedian[] = new int[100];
    /**
     * Number of calibration frames counted so far, and also the binThreshold slot of the frame
     * being counted, from 0 to 9.
     */
    private int calibratingCounter = 0;
    /**
     * Average saturated-pixel count over the ten calibration frames; frames at or above it are
     * bright. It stays 0 until a calibration ends, so until then any frame with 10 or more
     * saturated pixels counts as bright.
     */
    private int calibrationMid = 0;
    /**
     * Saturated-pixel count of the current frame outside calibration, reset after each frame.
     */
    private int binImage = 0;
    private int[] binThreshold = new int[30];
    private int inSeg = 3;
    private int lightCount = 0;

    // Camera and preview state
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private Camera.Size previewSize;
    private boolean isRunning = false;
    private boolean isCalibrating = false;
    private boolean canProcess = false;
    private int height, width;

    public int i, j, m;
    /**
     * Cleared once a light source is seen, so the automatic calibration runs only once; later
     * calibrations come only from Calibrate calls.
     */
    public boolean firstLightSearch = true;

    private int pix;

    /**
     * Reads the preview size once; every pixel loop assumes frames keep this width and height. The
     * 90 degree display rotation changes only what is drawn, not the byte layout handed to
     * onPreviewFrame.
     */
    public CameraView(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        Camera.Parameters parameters = mCamera.getParameters();
        previewSize = parameters.getPreviewSize();
        height = previewSize.height;
        width = previewSize.width;

        mCamera.setDisplayOrientation(90);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the
        // preview.
        try {
            // The preview must be bound to a surface before startPreview, and the callback must be
            // set so frames reach onPreviewFrame.
            mCamera.setPreviewDisplay(holder);

            // Add this class as the Preview Callback.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();

            // Convert a dip value to pixels
            // Truncates toward zero; the value is only logged.
            pix = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20022,
                            getResources().getDisplayMetrics());
            Logger.Log("Pixels - " + pix);

        } catch (IOException e) {
            Log.d("ERROR", "Camera error on surfaceCreated " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHolder.getSurface() == null) {
            return;
        }

        try {
            // Stops the preview before rebinding it to the resized surface; the exception is
            // ignored because the preview may not be running yet.
            mCamera.stopPreview();
        } catch (Exception e) {
        }

        try {
            mCamera.setPreviewDisplay(mHolder);

            // Add this class as the Preview Callback.
            mCamera.setPreviewCallback(this);

            // Start the preview again
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("ERROR", "Camera error on surfaceChanged " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceCreated starts the preview again. The camera may already be released when the
        // activity is destroyed first; that is ignored.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // Search for light source
            if (this.isCalibrating || this.canProcess || !this.isRunning) {
                if (this.firstLightSearch) {
                    lightCount = 0;
                    // Only the first width*height bytes are read; in the default NV21 preview
                    // format these are brightness values. After & 0xff turns a byte unsigned, 255
                    // is a fully saturated pixel.
                    for (this.i = 0; this.i < this.height; this.i++) {
                        for (this.j = 0; this.j < this.width; this.j++) {
                            int color = data[this.i * this.width + this.j] & 0xff;
                            if (color >= 255) {
                                lightCount++;
                            }
                        }
                    }
                    // Example: 31 saturated pixels start calibration, 30 do not. Calibrate sets
                    // isCalibrating, so this same frame is counted below as calibration frame 0.
                    if (lightCount > 30) {
                        this.firstLightSearch = false;
                        Logger.Log("Light source found");
                        this.Calibrate();
                    }
                }

                // Calibration
                if (this.isCalibrating) {
                    for (this.i = 0; this.i < this.height; this.i++) {
                        for (this.j = 0; this.j < this.width; this.j++) {
                            int color = data[this.i * this.width + this.j] & 0xff;
                            if (color >= 255) {
                                // Adds this frame's saturated pixels to the slot of the current
                                // calibration frame.
                                binThreshold[calibratingCounter]++;
                            }
                        }
                    }
                }

                // No segment reaches the decoder while calibrating.
                if (this.isCalibrating) {
                    this.doCalibrate();
                } else {
                    for (this.i = 0; this.i < this.height; this.i++) {
                        for (this.j = 0; this.j < this.width; this.j++) {
                            // Convert byte color to integer
                            int color = data[this.i * this.width + this.j] & 0xff;
                            if (color >= 255) {
                                this.binImage++;
                            }
                        }
                    }

                    // Example with calibrationMid 500: 5 saturated pixels give 0 (dark), 620 give
                    // 1 (bright), and 200 give 3, which addSeg ignores.
                    if (this.binImage < 10)
                        this.inSeg = 0;
                    else {
                        if (this.binImage >= this.calibrationMid) {
                            this.inSeg = 1;
                        } else {
                            this.inSeg = 3;
                        }
                    }

                    this.list.addSeg(this.inSeg);
                    this.binImage = 0;
                    canProcess = false;
                }
            }

        }
    }

    // Calibrate
    private void doCalibrate() {
        // Moves to the next slot; the counter reaches 10 after the tenth frame, and the threshold
        // is computed then.
        this.calibratingCounter++;
        this.isCalibrating = true;
        if (this.calibratingCounter == 10) {
            this.stopCalibrate();
        }
    }

    // Stop when counter is full
    private void stopCalibrate() {
        // Example: ten counts summing to 5000 give calibrationMid 500, with integer division
        // dropping any remainder. The slots are then zeroed for the next calibration, and the
        // decoder is reset so bits read under the old threshold are dropped.
        this.calibrationMid = 0;
        for (this.m = 0; this.m < this.calibratingCounter; this.m++) {
            this.calibrationMid += binThreshold[this.m];
        }
        this.calibrationMid /= this.calibratingCounter;
        for (this.m = 0; this.m < this.calibratingCounter; this.m++) {
            binThreshold[this.m] = 0;
        }

        this.isCalibrating = false;
        this.list.destroyAll();
        Logger.Log("New threshold: " + this.calibrationMid);
    }

    // Activate Calibration
    public synchronized void Calibrate() {
        // Synchronized like onPreviewFrame, so a press from the UI thread waits for a frame in
        // progress; the next ten processed frames set the new threshold.
        Logger.Log("Calibrating...");
        this.calibratingCounter = 0;
        // Counts left by a calibration still in progress are dropped.
        Arrays.fill(this.binThreshold, 0);
        Arrays.fill(this.mFrameMedian, 0);
        this.isCalibrating = true;
    }
}
