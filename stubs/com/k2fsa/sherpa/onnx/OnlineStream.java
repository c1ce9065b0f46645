/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and decodes nothing: the stream only counts the samples it is given, so the project's capture
 * path runs while every result stays empty text.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    long samples;
    boolean finished;

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples += samples.length;
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
    }
}
