/*
 * Records the screen into an MPEG-4 H.264 file on its own thread. run prepares a MediaRecorder
 * that takes its video from a surface. It then mirrors the MediaProjection into a virtual display
 * that draws on that surface, and starts recording. releaseResources tears things down in order:
 * virtual display, then recorder, then projection. It also clears MainActivity.recorder. Both
 * methods act only on Lollipop or later, and run also requires MainActivity.hasRouteOverlay.
 */
package com.bribevia.recorder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.bribevia.MainActivity;

public class ScreenRecorderThread extends Thread {
    private int bitRate;
    private int densityDpi;
    private int height;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    private String outputPath;
    private int width;

    public ScreenRecorderThread(int width, int height, int bitRate, int densityDpi, MediaProjection projection, String outputPath) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.densityDpi = densityDpi;
        this.projection = projection;
        this.outputPath = outputPath;
    }

    /**
     * The setters keep MediaRecorder's order: source, then format, then file, size, rate and
     * encoder. A failed prepare is only printed, so the later getSurface or start call in run
     * throws and is caught there.
     */
    public void prepareRecorder() {
        this.recorder = new MediaRecorder();
        this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setOutputFile(this.outputPath);
        this.recorder.setVideoSize(this.width, this.height);
        this.recorder.setVideoFrameRate(60);
        this.recorder.setVideoEncodingBitRate(this.bitRate);
        this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        try {
            this.recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseResources() {
        // MediaProjection and VirtualDisplay exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.virtualDisplay != null) {
                // The display is released first, so it stops drawing into the recorder's surface
                // before the recorder is reset.
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
            if (this.recorder != null) {
                // With the listener removed, no error callback reaches it during reset and
                // release.
                this.recorder.setOnErrorListener(null);
                this.recorder.reset();
                this.recorder.release();
                this.recorder = null;
                // Also clears the shared MainActivity.recorder field, so it no longer refers to
                // this recording.
                MainActivity.recorder = null;
            }
            if (this.projection != null) {
                this.projection.stop();
                this.projection = null;
            }
        }
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MainActivity.hasRouteOverlay) {
            try {
                prepareRecorder();
                // The surface is valid only after prepare. The display copies the projection at
                // width by height and densityDpi into it.
                this.virtualDisplay = this.projection.createVirtualDisplay("MediaRecordService-display", this.width, this.height, this.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, this.recorder.getSurface(), null, null);
                this.recorder.start();
            } catch (Exception e) {
                // Failures are only printed and the thread ends. The caller still has to call
                // releaseResources.
                e.printStackTrace();
            }
        }
    }
}
