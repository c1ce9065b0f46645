/*
 * Stand-in for the sherpa-onnx Android library, which no registry serves. It holds the settings
 * that EchoOfflineRecognition passes and loads no model and decodes nothing: it checks that the model and tokens files named by
 * the settings exist, as assets or as files, and then answers every stream with empty text and
 * no endpoint.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class OnlineRecognizer {
    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {
        require(assets, config.modelConfig.zipformer2Ctc.model);
        require(assets, config.modelConfig.tokens);
    }

    private static void require(AssetManager assets, String path) {
        try {
            if (assets != null) {
                assets.open(path).close();
            } else if (!new File(path).isFile()) {
                throw new IOException(path);
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("model file not found: " + path, error);
        }
    }

    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return false;
    }

    public void decode(OnlineStream stream) {
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult("");
    }

    public boolean isEndpoint(OnlineStream stream) {
        return false;
    }

    public void reset(OnlineStream stream) {
    }

    public void release() {
    }
}
