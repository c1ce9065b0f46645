/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and loads no model.
 */
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    private int sampleRate = 16000;
    private int featureDim = 80;
    private float dither;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFeatureDim(int featureDim) {
        this.featureDim = featureDim;
    }

    public void setDither(float dither) {
        this.dither = dither;
    }
}
