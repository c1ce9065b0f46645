/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and loads no model.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineZipformer2CtcModelConfig {
    final String model;

    public OnlineZipformer2CtcModelConfig(String model) {
        this.model = model;
    }
}
