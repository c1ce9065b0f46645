/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and loads no model.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    FeatureConfig featConfig;
    OnlineModelConfig modelConfig;
    boolean enableEndpoint;
    String decodingMethod;

    public void setFeatConfig(FeatureConfig featConfig) {
        this.featConfig = featConfig;
    }

    public void setModelConfig(OnlineModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void setEnableEndpoint(boolean enableEndpoint) {
        this.enableEndpoint = enableEndpoint;
    }

    public void setDecodingMethod(String decodingMethod) {
        this.decodingMethod = decodingMethod;
    }
}
