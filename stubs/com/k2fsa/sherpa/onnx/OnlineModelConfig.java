/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and loads no model.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    OnlineZipformer2CtcModelConfig zipformer2Ctc;
    String tokens;
    private int numThreads = 1;
    private String provider = "cpu";

    public void setZipformer2Ctc(OnlineZipformer2CtcModelConfig zipformer2Ctc) {
        this.zipformer2Ctc = zipformer2Ctc;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
