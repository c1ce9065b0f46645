/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and decodes nothing, so every result holds empty text.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
