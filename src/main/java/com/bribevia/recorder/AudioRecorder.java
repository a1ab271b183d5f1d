/*
 * Records microphone audio into one fixed AMR-NB file inside the directory given to the
 * constructor. startRecording stops any running recorder, deletes the old file, sets up and starts
 * a new MediaRecorder, and only then calls the listener. stopRecording releases the recorder.
 * deleteFile stops recording and removes the file. getVolume reads the peak amplitude only while
 * the recording flag is set.
 */
package com.bribevia.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    /**
     * startRecording creates this directory if it is missing; File.mkdir makes only the last
     * level, so the parent must already exist.
     */
    private String dirPath;
    public RecordListener listener;
    private MediaRecorder recorder;
    /**
     * Becomes true only after start() succeeds, and until then getVolume returns 1.
     */
    private boolean recording;
    /**
     * Absolute path of the current recording; it is null before the first start, after a failed
     * prepare and after deleteFile.
     */
    private String outputPath;

    public AudioRecorder(String recordDir) {
        this.dirPath = recordDir;
    }

    // Scales the current peak amplitude into the range 1..maxLevel
    public int getVolume(int maxLevel) {
        if (!this.recording) {
            return 1;
        }
        try {
            return ((this.recorder.getMaxAmplitude() * maxLevel) / 32768) + 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public void deleteFile() {
        stopRecording();
        if (this.outputPath != null) {
            new File(this.outputPath).delete();
            this.outputPath = null;
        }
    }

    public void setRecordListener(RecordListener recordListener) {
        this.listener = recordListener;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public void startRecording() {
        // A running recorder is stopped first, so only one MediaRecorder holds the microphone at a
        // time.
        if (this.recorder != null) {
            stopRecording();
        }
        try {
            // Cleared so that getVolume reports 1 until the new recorder has started.
            this.recording = false;
            File dir = new File(this.dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The file name is fixed, so each recording replaces the previous one, which is
            // deleted first.
            File outputFile = new File(dir, "MyMediaFile.amr");
            this.outputPath = outputFile.getAbsolutePath();
            if (outputFile.exists()) {
                outputFile.delete();
            }
            this.recorder = new MediaRecorder();
            // The output file is set after the output format, as MediaRecorder requires
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            this.recorder.setOutputFile(this.outputPath);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            this.recorder.prepare();
            this.recorder.start();
            this.recording = true;
            if (this.listener != null) {
                this.listener.onRecordStart();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A recorder that failed to prepare is released, and no file path is reported.
            this.recorder.release();
            this.recorder = null;
            this.outputPath = null;
        }
    }

    public void stopRecording() {
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
        }
    }

    public interface RecordListener {
        void onRecordStart();
    }
}
