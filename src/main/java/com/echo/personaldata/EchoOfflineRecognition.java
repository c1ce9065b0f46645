/*
 * Runs on-device streaming speech recognition for a Capacitor plugin and for a parallel
 * direct-callback interface, and manages a catalog of recognition models that are either bundled
 * as assets or downloaded. Start requests move to the main thread, load a recognizer on a
 * background loader thread when none is loaded, then open the microphone and start a capture
 * thread. That thread feeds 16 kHz PCM to the recognizer, posts partial and final text events, and
 * can write the raw audio to a cache file that is later wrapped as WAV. Stop requests, the
 * two-minute timer and the capture thread's own exit all end in one finalization step guarded by
 * captureLock, which resolves waiting stop callbacks and reports the recording path. Model
 * downloads run on their own thread (resumable fetch, SHA-256 check, bzip2/tar extraction into a
 * staging directory, rename into place, activation), and the chosen model id is persisted in
 * shared preferences.
 */
package com.echo.personaldata;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Bzip2Input;
import unnamed.CallResult;
import unnamed.Component;
import unnamed.DirectCallback;
import unnamed.DirectEventSink;
import unnamed.EventSinkHolder;
import unnamed.JsonArray;
import unnamed.JsonBuilder;
import unnamed.ModelPaths;
import unnamed.PluginCallResult;
import unnamed.PluginInvocation;
import unnamed.RecognitionTask;
import unnamed.TarEntry;
import unnamed.TarInput;

/**
 * Registers the plugin with RECORD_AUDIO grouped under the alias held in PERMISSION_ALIAS.
 */
@CapacitorPlugin(
    name = "EchoOfflineRecognition",
    permissions = {
        @Permission(
            alias = EchoOfflineRecognition.PERMISSION_ALIAS,
            strings = {Manifest.permission.RECORD_AUDIO}
        )
    }
)
public class EchoOfflineRecognition extends Component {
    static final String PERMISSION_ALIAS = "speechRecognition";

    // Sample rate in Hz shared by the microphone, the feature extractor and the WAV header; at
    // 16-bit mono one second is 32000 bytes.
    private static final int SAMPLE_RATE = 16000;
    // Upper bound for one capture session: startCapture schedules an automatic notifying stop
    // after this many milliseconds, which is two minutes.
    private static final long MAX_SESSION_MS = 120_000L;
    // Subdirectory of the app cache that holds temporary .pcm files and finished .wav recordings;
    // deleteRecordingFile only deletes files directly inside it.
    private static final String RECORDING_DIR = "echo-speech";
    // Asset holding the JSON model catalog, which is re-read on every lookup; its top-level models
    // array lists entries with id, bundled flag, file names and download data.
    private static final String MODEL_CATALOG_ASSET = "public/model-catalog.json";
    private static final String DEFAULT_MODEL_ID = "zipformer-small-cn";
    private static final String MODEL_DIRECTORY = "speech-models";
    // Shared-preferences file and key that persist the active model id across launches; load reads
    // it, and activation, deletion, install and fallback rewrite it.
    private static final String MODEL_PREFS = "echo-speech-models";
    private static final String ACTIVE_MODEL_KEY = "active_model";

    // Optional second event receiver; volatile so that a sink set from any thread is seen by
    // emitEvent.
    private volatile DirectEventSink directEventSink;

    // Main-looper handler; listener notifications and callback completions from the loader,
    // capture and download threads are posted through it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Guards the capture session state shared by the main thread and the capture thread: the PCM
    // output and byte count, the audio record, the stop callback and the finalize step.
    private final Object captureLock = new Object();

    private OnlineRecognizer recognizer;
    private OnlineStream onlineStream;
    private AudioRecord audioRecord;
    private Thread captureThread;
    // Loop condition for the capture thread; volatile so the false written by requestStop is seen
    // without taking the lock.
    private volatile boolean captureActive;
    // True while no session is open. It starts true so that a stop with nothing running resolves
    // at once; startCapture sets it false and the first completeCaptureLocked sets it back, so
    // finalization runs once per session.
    private boolean captureFinalized = true;
    private boolean listening;
    private boolean preparing;
    private volatile String activeModelId = DEFAULT_MODEL_ID;
    private volatile String downloadingModelId = "";
    // Checked by the download loop after each chunk and once after the transfer;
    // directCancelModelDownload sets it and each new download clears it.
    private volatile boolean modelDownloadCancelled;
    private volatile Thread modelDownloadThread;

    private boolean captureAudioEnabled;
    // Incremented on every start and every stop; the session timer keeps the value it had at start
    // and fires only if it is unchanged, so a timer from an earlier session cannot end a later
    // one.
    private int sessionToken;
    // Start request waiting for the recognizer to load; whichever of the ready, fallback or
    // failure handlers runs takes it and clears it.
    private CallResult pendingStartCall;
    // Stop callback consumed by completeCaptureLocked, together with notifyWhenStopped, which is
    // OR-ed across requests so one notifying stop keeps the final listeningState event even if
    // later requests don't ask for it.
    private CallResult pendingStopCall;
    private boolean notifyWhenStopped;

    private File pcmFile;
    private FileOutputStream pcmOutput;
    private long pcmBytes;
    // Last partial text published in the current utterance, used to suppress repeated identical
    // partialResults events; cleared at session start and at each endpoint.
    private String lastPartialText = "";

    @Override
    public void load() {
        super.load();
        // The persisted model id is restored before preparing, so the background load picks the
        // last chosen model; the two cleanups then remove old recordings and half-installed
        // staging directories.
        activeModelId = getContext()
            .getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE)
            .getString(ACTIVE_MODEL_KEY, DEFAULT_MODEL_ID);
        cleanupStaleRecordings();
        cleanupModelStaging();
        // Starts loading the recognizer with no waiting start call, so a first start usually finds
        // it ready.
        prepareModel(null);
    }

    @Override
    public void handleOnDestroy() {
        // Stops any session without listener events before the native recognizer is freed.
        requestStop(false, null);
        releaseRecognizer();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void available(PluginInvocation call) {
        // Reports only on the default model, whichever model is active; directStatus also
        // considers the active one.
        boolean available = modelAvailable(DEFAULT_MODEL_ID);
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("available", available);
        result.putBoolean("offline", available);
        call.resolve(result);
    }

    @PluginMethod
    public void isListening(PluginInvocation call) {
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("listening", listening);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginInvocation call) {
        if (!hasMicrophonePermission()) {
            call.reject("尚未授予麦克风权限", null, null);
            return;
        }

        // Recording to a file is on when the caller omits captureAudio; startCapture reads this
        // field later.
        captureAudioEnabled = call.getBoolean("captureAudio", true);
        // Session state is changed on the UI thread, so the actual start is posted there.
        getActivity().runOnUiThread(() -> startPlugin(call));
    }

    private void startPlugin(PluginInvocation call) {
        // Any running session is stopped first without a listeningState event; a recording from
        // that session is therefore deleted unless an earlier stop asked to be told about it.
        requestStop(false, null);

        if (recognizer == null) {
            // The same wrapper is stored and passed on; prepareModel stores it again, which is
            // harmless.
            pendingStartCall = pluginResult(call);
            prepareModel(pendingStartCall);
            return;
        }

        startCapture(pluginResult(call));
    }

    @PluginMethod
    public void stop(PluginInvocation call) {
        getActivity().runOnUiThread(() -> stopPlugin(call));
    }

    private void stopPlugin(PluginInvocation call) {
        requestStop(true, pluginResult(call));
    }

    @PluginMethod
    public void deleteRecording(PluginInvocation call) {
        // An absent path becomes empty, which deleteRecordingFile treats as nothing to delete.
        boolean deleted = deleteRecordingFile(call.getString("path", ""));
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("deleted", deleted);
        call.resolve(result);
    }

    // Builds a JSON status string on the caller's thread: availability tries the active model and
    // then the default, model_prepared tells whether a recognizer is loaded now, and microphone is
    // either granted or prompt.
    public String directStatus() {
        boolean available = modelAvailable(activeModelId)
            || modelAvailable(DEFAULT_MODEL_ID);
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("available", available);
        result.putBoolean("offline", available);
        result.putBoolean("model_prepared", recognizer != null);
        result.putString("active_model_id", activeModelId);
        result.putString("microphone", hasMicrophonePermission() ? "granted" : "prompt");
        result.putBoolean("listening", listening);
        return result.toString();
    }

    // Same flow as start but completes through a direct callback; a missing permission is rejected
    // on the calling thread before any hop.
    public void directStart(boolean enableCapture, DirectCallback callback) {
        CallResult result = directResult(callback);
        if (!hasMicrophonePermission()) {
            result.reject("尚未授予麦克风权限");
            return;
        }
        captureAudioEnabled = enableCapture;
        getActivity().runOnUiThread(() -> startDirect(result));
    }

    public void directStop(DirectCallback callback) {
        getActivity().runOnUiThread(() -> stopDirect(callback));
    }

    public String directDeleteRecording(String recordingPath) {
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("deleted", deleteRecordingFile(recordingPath));
        return result.toString();
    }

    public void directDownloadModel(String modelId, DirectCallback callback) {
        // All guards run before any thread starts: no download during capture, one download at a
        // time, and only catalog entries that are not bundled.
        if (captureActive) {
            callback.reject("请先结束语音识别，再下载模型");
            return;
        }

        if (modelDownloadThread != null && modelDownloadThread.isAlive()) {
            callback.reject("已有模型正在下载");
            return;
        }

        JSONObject model;
        try {
            model = catalogModel(modelId);
            if (model == null || model.optBoolean("bundled", false)) {
                callback.reject("没有找到可下载的语音模型");
                return;
            }
        } catch (Exception error) {
            callback.reject(errorMessage(error));
            return;
        }

        // The cancel flag is reset and the id recorded before the thread starts, so
        // directModelStatus can report the id once the thread is alive.
        modelDownloadCancelled = false;
        downloadingModelId = modelId;
        // The screen stays on for the whole download; downloadAndInstallModel clears the flag in
        // its finally block.
        getActivity().runOnUiThread(this::keepScreenOn);

        modelDownloadThread = new Thread(
            () -> downloadAndInstallModel(model, directResult(callback)),
            "echo-model-download"
        );
        modelDownloadThread.start();
    }

    // Only sets a flag; the download thread notices it between chunks and after the transfer, and
    // its failure path reports a cancellation.
    public void directCancelModelDownload() {
        modelDownloadCancelled = true;
    }

    public void directActivateModel(String modelId, DirectCallback callback) {
        getActivity().runOnUiThread(() -> activateModel(modelId, callback));
    }

    public void directDeleteModel(String modelId, DirectCallback callback) {
        getActivity().runOnUiThread(() -> deleteModel(modelId, callback));
    }

    // Runs on the UI thread. Checks that the entry exists and that its files are where its bundled
    // flag says, refuses during capture, then persists the id and releases the recognizer so the
    // next start loads the newly chosen model.
    private void activateModel(String modelId, DirectCallback callback) {
        try {
            JSONObject model = catalogModel(modelId);
            if (model == null) {
                throw new IllegalArgumentException("语音模型不存在");
            }
            // A bundled entry must resolve as assets and a downloaded one as files on disk;
            // resolveModel picks the place by the same flag.
            if (model.optBoolean("bundled", false)
                ? !bundledModelAvailable(modelId)
                : !downloadedModelAvailable(modelId)) {
                throw new IllegalStateException("语音模型尚未下载完整");
            }
            if (captureActive) {
                throw new IllegalStateException("请先结束语音识别，再切换模型");
            }
            activeModelId = modelId;
            getContext()
                .getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(ACTIVE_MODEL_KEY, activeModelId)
                .apply();
            // Dropping the recognizer makes prepareModel load the newly active model on the next
            // start.
            releaseRecognizer();
            JsonBuilder result = new JsonBuilder();
            result.putString("active_model_id", activeModelId);
            result.putString("message", "已切换到" + model.optString("name", modelId));
            callback.resolve(result.toString());
        } catch (Exception error) {
            callback.reject(errorMessage(error));
        }
    }

    // Unknown ids and bundled entries are both rejected with the same message. When the deleted
    // model is the active one, the default becomes active and the recognizer is released before
    // the files are removed.
    private void deleteModel(String modelId, DirectCallback callback) {
        try {
            JSONObject model = catalogModel(modelId);
            if (model == null || model.optBoolean("bundled", false)) {
                throw new IllegalArgumentException("内置模型不能删除");
            }
            if (captureActive) {
                throw new IllegalStateException("请先结束语音识别，再删除模型");
            }
            if (modelId.equals(activeModelId)) {
                activeModelId = DEFAULT_MODEL_ID;
                getContext()
                    .getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(ACTIVE_MODEL_KEY, activeModelId)
                    .apply();
                releaseRecognizer();
            }
            // deleteTree returns quietly for a directory that doesn't exist, so deleting a model
            // that was never downloaded still reports success.
            deleteTree(downloadedModelDirectory(modelId));
            JsonBuilder result = new JsonBuilder();
            result.putBoolean("deleted", true);
            result.putString("active_model_id", activeModelId);
            result.putString("message", "已删除下载模型并回退到轻量中文模型");
            callback.resolve(result.toString());
        } catch (Exception error) {
            callback.reject(errorMessage(error));
        }
    }

    // downloading_model_id is filled only while the download thread is alive. Each catalog entry
    // is installed when its files exist where its bundled flag points, and active only when it is
    // both the active id and installed. If the catalog can't be read, the models array stays empty
    // and an error field is added.
    public String directModelStatus() {
        JsonBuilder result = new JsonBuilder();
        result.putString("active_model_id", activeModelId);
        result.putString(
            "downloading_model_id",
            modelDownloadThread != null && modelDownloadThread.isAlive() ? downloadingModelId : ""
        );
        JSONArray models = new JsonArray();
        try {
            for (JSONObject model : catalogModels()) {
                String id = model.optString("id", "");
                boolean bundled = model.optBoolean("bundled", false);
                boolean installed = bundled
                    ? bundledModelAvailable(id)
                    : downloadedModelAvailable(id);
                JsonBuilder item = new JsonBuilder();
                item.putString("id", id);
                item.putString("name", model.optString("name", id));
                item.putString("version", model.optString("version", ""));
                item.putString("model_family", model.optString("model_family", ""));
                item.putString("language", model.optString("language", "中文"));
                item.putString("description", model.optString("description", ""));
                item.putString("tradeoffs", model.optString("tradeoffs", ""));
                item.putBoolean("bundled", bundled);
                item.putBoolean("installed", installed);
                item.putBoolean("active", id.equals(activeModelId) && installed);
                item.putLong("archive_size", model.optLong("archive_size", 0L));
                item.putLong("installed_size", model.optLong("installed_size", 0L));
                item.putString("license", model.optString("license", ""));
                item.putString("license_url", model.optString("license_url", ""));
                item.putString("source_url", model.optString("source_url", ""));
                models.put(item);
            }
        } catch (Exception error) {
            result.putString("error", errorMessage(error));
        }
        result.putArray("models", models);
        return result.toString();
    }

    public void setDirectEventSink(DirectEventSink directEventSink) {
        this.directEventSink = directEventSink;
    }

    // Mirrors startPlugin for direct callbacks: stop quietly, then wait for the model or start
    // capture.
    private void startDirect(CallResult callback) {
        requestStop(false, null);
        if (recognizer == null) {
            pendingStartCall = callback;
            prepareModel(callback);
            return;
        }
        startCapture(callback);
    }

    private void stopDirect(DirectCallback callback) {
        requestStop(true, directResult(callback));
    }

    // A waiting start call is recorded even when loading is already under way, but only one loader
    // thread is started; once a recognizer exists nothing happens here, and startCapture handles
    // the call directly.
    private void prepareModel(CallResult startCall) {
        if (startCall != null) {
            pendingStartCall = startCall;
        }
        if (preparing || recognizer != null) {
            return;
        }
        preparing = true;
        Thread loader = new Thread(this::loadModelInBackground, "echo-zipformer-model-loader");
        loader.start();
    }

    // Runs on the loader thread. If the active model can't be resolved, it switches to the default
    // in memory. If building a recognizer for a non-default model throws, it persists the default,
    // retries and posts the fallback handler; any remaining error is posted as a failure. The
    // recognizer field itself is only assigned on the main thread.
    private void loadModelInBackground() {
        try {
            ModelPaths paths = resolveModel(activeModelId);
            // Example: the active id names a downloaded model whose directory is gone;
            // resolveModel returns null and the default is tried, and this switch is not written
            // to preferences.
            if (paths == null && !DEFAULT_MODEL_ID.equals(activeModelId)) {
                activeModelId = DEFAULT_MODEL_ID;
                paths = resolveModel(activeModelId);
            }
            if (paths == null) {
                throw new IOException("没有可用的本地中文语音模型");
            }
            OnlineRecognizer loaded = createRecognizer(paths);
            handler.post(() -> onRecognizerReady(loaded));
        } catch (Exception error) {
            // Reached with a non-default id only when creating the recognizer failed, since the
            // null-path case has already switched to the default.
            if (!DEFAULT_MODEL_ID.equals(activeModelId)) {
                try {
                    activeModelId = DEFAULT_MODEL_ID;
                    getContext()
                        .getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(ACTIVE_MODEL_KEY, activeModelId)
                        .apply();
                    ModelPaths paths = resolveModel(activeModelId);
                    if (paths == null) {
                        throw new IOException("内置中文语音模型不可用");
                    }
                    OnlineRecognizer fallback = createRecognizer(paths);
                    handler.post(() -> onFallbackRecognizerReady(fallback));
                    return;
                } catch (Exception fallbackError) {
                    // When the fallback also fails, its error replaces the first one in the
                    // reported message.
                    error = fallbackError;
                }
            }
            String message = errorMessage(error);
            handler.post(new RecognitionTask(this, message, (byte) 1));
        }
    }

    // Runs on the main thread; installs the recognizer and starts the start call that was waiting,
    // if any.
    private void onRecognizerReady(OnlineRecognizer loaded) {
        recognizer = loaded;
        preparing = false;
        CallResult startCall = pendingStartCall;
        pendingStartCall = null;
        if (startCall != null) {
            startCapture(startCall);
        }
    }

    // Like onRecognizerReady, but also emits a speechError saying the lighter fallback model is in
    // use.
    private void onFallbackRecognizerReady(OnlineRecognizer fallback) {
        recognizer = fallback;
        preparing = false;
        CallResult startCall = pendingStartCall;
        pendingStartCall = null;
        notifyError("增强模型加载失败，已自动回退到轻量中文模型");
        if (startCall != null) {
            startCapture(startCall);
        }
    }

    // Clearing preparing lets a later start try again; the waiting caller is rejected and
    // listeners also get a speechError.
    private void onPrepareFailed(String message) {
        preparing = false;
        CallResult startCall = pendingStartCall;
        pendingStartCall = null;
        if (startCall != null) {
            startCall.reject(message);
        }
        notifyError(message);
    }

    // Opens one session under captureLock: creates a recognizer stream and, when enabled, a
    // randomly named .pcm file, opens the microphone, sets the session flags, starts the capture
    // thread, emits listeningState started, resolves the caller and arms the two-minute timer.
    private void startCapture(CallResult callback) {
        synchronized (captureLock) {
            if (captureActive) {
                callback.reject("语音输入已经在运行");
                return;
            }

            try {
                // If the recognizer was released after the caller checked it, the call is parked
                // and loading starts again.
                if (recognizer == null) {
                    pendingStartCall = callback;
                    prepareModel(null);
                    return;
                }
                onlineStream = recognizer.createStream("");
                lastPartialText = "";
                pcmBytes = 0;
                // With captureAudio off, pcmOutput stays null and captureLoop skips writing, so no
                // recording is produced.
                if (captureAudioEnabled) {
                    File directory = recordingDirectory();
                    pcmFile = new File(directory, UUID.randomUUID().toString() + ".pcm");
                    pcmOutput = new FileOutputStream(pcmFile);
                } else {
                    pcmFile = null;
                    pcmOutput = null;
                }
                // Opened before the flags change, so a microphone failure reaches the catch with
                // captureActive still false and the session never counts as started.
                audioRecord = openAudioRecord();
                captureActive = true;
                captureFinalized = false;
                listening = true;
                // Each session gets a fresh token, which the timer below compares against.
                sessionToken += 1;
                int token = sessionToken;

                captureThread = new Thread(this::captureLoop, "echo-speech-capture");
                captureThread.start();

                notifyListening(true, null);
                JsonBuilder result = new JsonBuilder();
                result.putString("status", "started");
                result.putBoolean("offline", true);
                callback.resolve(result);
                // After MAX_SESSION_MS the session ends with a notifying stop, unless a stop or a
                // newer start has changed the token first.
                handler.postDelayed(() -> {
                    if (token == sessionToken && captureActive) {
                        notifyError("单次离线语音输入已达到 2 分钟，已自动结束");
                        requestStop(true, null);
                    }
                }, MAX_SESSION_MS);
            } catch (Exception error) {
                // On failure the stream, file output and audio record that were already opened are
                // released through cleanupCaptureStreams, and both the caller and the listeners
                // get the error.
                listening = false;
                cleanupCaptureStreams();
                callback.reject(errorMessage(error));
                notifyError(errorMessage(error));
            }
        }
    }

    // Runs on the capture thread. Reads 100 ms chunks, appends them to the PCM file under the
    // lock, converts them to floats, decodes what the recognizer has ready, and publishes either a
    // final result at an endpoint or a changed partial. On any exit it flushes the stream,
    // publishes the last text, frees the stream and runs finalization.
    private void captureLoop() {
        // 16000 / 10 * 2 = 3200 bytes: 1600 16-bit mono samples, or 100 ms of audio per read.
        int bufferBytes = SAMPLE_RATE / 10 * 2;
        byte[] buffer = new byte[bufferBytes];
        // The stream and recognizer are copied into locals at thread start, so decoding keeps
        // using the ones this session started with even if the fields are reassigned.
        OnlineStream stream = onlineStream;
        OnlineRecognizer activeRecognizer = recognizer;
        try {
            while (captureActive) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    // The lock keeps the write and the byte count in step with requestStop and
                    // finalization, which read and close these fields.
                    synchronized (captureLock) {
                        if (pcmOutput != null) {
                            pcmOutput.write(buffer, 0, read);
                            pcmBytes += read;
                        }
                    }

                    stream.acceptWaveform(pcm16ToFloat(buffer, read), SAMPLE_RATE);
                    // Every frame the recognizer can process is decoded before the text is read.
                    while (activeRecognizer.isReady(stream)) {
                        activeRecognizer.decode(stream);
                    }

                    String partial = activeRecognizer.getResult(stream).getText().trim();
                    // At an endpoint the utterance is published as final and the stream reset so
                    // the next utterance starts from empty text; between endpoints a partial is
                    // emitted only when it differs from the last one.
                    if (activeRecognizer.isEndpoint(stream)) {
                        if (!partial.isEmpty()) {
                            publishText(partial, "finalResults");
                        }
                        lastPartialText = "";
                        activeRecognizer.reset(stream);
                    } else if (!partial.isEmpty() && !partial.equals(lastPartialText)) {
                        lastPartialText = partial;
                        publishText(partial, "partialResults");
                    }
                } else if (read < 0 && captureActive) {
                    // A negative read is an AudioRecord error code; after requestStop
                    // captureActive is already false, so a read that fails because the recorder
                    // was stopped ends the loop without this error.
                    notifyError("麦克风读取失败：" + read);
                    break;
                }
            }
        } catch (Exception error) {
            notifyError(errorMessage(error));
        } finally {
            // Flush whatever audio is still buffered in the stream as a final result.
            try {
                if (stream != null) {
                    stream.inputFinished();
                }
                if (activeRecognizer != null && stream != null) {
                    while (activeRecognizer.isReady(stream)) {
                        activeRecognizer.decode(stream);
                    }
                    String finalText = activeRecognizer.getResult(stream).getText().trim();
                    if (!finalText.isEmpty()) {
                        publishText(finalText, "finalResults");
                    }
                }
            } catch (Exception ignored) {
            }
            // Frees this session's stream and then finalizes under the lock; this is the path that
            // completes a stop requested while the thread was still running.
            cleanupOnlineStream();
            completeCapture();
        }
    }

    // Converts little-endian signed 16-bit samples to floats in [-1, 1). The high byte is shifted
    // without masking, so sign extension carries the sign: bytes 0x00,0x80 give -32768 / 32768 =
    // -1.0, and 0xFF,0x7F give 32767 / 32768 ≈ 0.99997. An odd trailing byte is dropped.
    private float[] pcm16ToFloat(byte[] buffer, int bytes) {
        int samples = Math.max(0, bytes / 2);
        float[] floats = new float[samples];
        for (int index = 0; index < samples; index += 1) {
            int low = buffer[index * 2] & 0xff;
            int high = buffer[index * 2 + 1] << 8;
            floats[index] = (high | low) / 32768.0f;
        }
        return floats;
    }

    // Called from the capture thread; empty or null text is dropped, and the event is emitted on
    // the main thread.
    private void publishText(String text, String eventName) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        handler.post(() -> emitTextResult(trimmed, eventName));
    }

    // Marks the session as stopping under the lock and records who should hear about it. Stopping
    // the AudioRecord lets a blocked read return, so the capture thread sees captureActive false
    // and finishes; if no capture thread is alive, finalization runs here instead. It then waits
    // for that thread, so a following start, stop or release never meets a session still ending.
    private void requestStop(boolean notifyListeners, CallResult callback) {
        Thread endingThread;
        synchronized (captureLock) {
            // Once any request asks for notification, the flag stays set until
            // completeCaptureLocked consumes it.
            notifyWhenStopped = notifyWhenStopped || notifyListeners;
            // Holds the callback of this request; an earlier one was answered before its request
            // returned.
            pendingStopCall = callback;
            // Bumping the token disarms the pending two-minute timer of the current session.
            sessionToken += 1;
            captureActive = false;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
            }
            endingThread = captureThread;
            // While the thread still runs, its finally block calls completeCapture once this lock
            // is released.
            if (captureThread == null || !captureThread.isAlive()) {
                completeCaptureLocked();
            }
        }
        if (endingThread != null) {
            try {
                endingThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void completeCapture() {
        synchronized (captureLock) {
            completeCaptureLocked();
        }
    }

    // Must be called holding captureLock. If the session is already finalized, it only resolves a
    // waiting stop callback with an empty recording path. Otherwise it ends the session once:
    // builds the WAV, decides whether to keep it, releases capture resources, and posts the
    // listeningState event and the stop result to the main thread.
    private void completeCaptureLocked() {
        if (captureFinalized) {
            if (pendingStopCall != null) {
                CallResult callback = pendingStopCall;
                pendingStopCall = null;
                JsonBuilder result = new JsonBuilder();
                result.putString("status", "stopped");
                result.putString("recording_path", "");
                callback.resolve(result);
            }
            return;
        }
        captureFinalized = true;
        // A session that the capture thread ended on a microphone error no longer counts as
        // running either.
        captureActive = false;
        listening = false;
        File recording = finalizeWav();
        CallResult callback = pendingStopCall;
        pendingStopCall = null;
        boolean notify = notifyWhenStopped;
        notifyWhenStopped = false;

        // The recording is only kept when someone will receive its path.
        boolean keepRecording = recording != null
            && (callback != null || notify);
        // Example: the quiet stop inside startPlugin passes notify false and a null callback, so a
        // recording from the session it ends is deleted here.
        File published = keepRecording ? recording : null;
        if (recording != null && !keepRecording) {
            recording.delete();
        }

        // Runs after finalizeWav because that method reads pcmFile and pcmBytes, which are cleared
        // here.
        cleanupCaptureStreams();
        // The kept file's length is read on the main thread, after the WAV is complete.
        handler.post(() -> {
            if (notify) {
                notifyListening(false, published);
            }
            if (callback != null) {
                JsonBuilder result = new JsonBuilder();
                result.putString("status", "stopped");
                result.putString("recording_path", published == null ? "" : published.getAbsolutePath());
                result.putLong("recording_size", published == null ? 0L : published.length());
                callback.resolve(result);
            }
        });
    }

    // Copies the raw PCM file into a WAV file of the same base name behind a 44-byte header and
    // deletes the PCM source in every case. Returns null when there is no file or no bytes, or
    // when writing fails, which also emits a speechError.
    private File finalizeWav() {
        File source = pcmFile;
        long byteCount = pcmBytes;
        if (source == null || !source.isFile() || byteCount <= 0) {
            if (source != null) {
                source.delete();
            }
            return null;
        }

        File wav = new File(source.getParentFile(), source.getName().replace(".pcm", ".wav"));
        try (FileInputStream input = new FileInputStream(source);
            DataOutputStream output = new DataOutputStream(new FileOutputStream(wav))) {
            int channels = 1;
            int bitsPerSample = 16;
            // The data size comes from the counted bytes; a full two-minute session is 120 × 32000
            // = 3,840,000 bytes, well inside int range.
            int dataSize = (int) byteCount;
            // 16000 × 1 × 16 / 8 = 32000 bytes per second.
            int byteRate = SAMPLE_RATE * channels * bitsPerSample / 8;

            // 44-byte RIFF/WAVE header for mono 16-bit PCM.
            writeAscii(output, "RIFF");
            // The RIFF chunk size is the file size minus 8: 36 header bytes after this field plus
            // the data, so 32000 data bytes give 32036.
            writeIntLE(output, 36 + dataSize);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            // A fmt chunk length of 16 and format code 1 mark uncompressed PCM.
            writeIntLE(output, 16);
            writeShortLE(output, (short) 1);
            writeShortLE(output, (short) channels);
            writeIntLE(output, SAMPLE_RATE);
            writeIntLE(output, byteRate);
            // Block align: 1 channel × 16 bits / 8 = 2 bytes per sample frame.
            writeShortLE(output, (short) (channels * bitsPerSample / 8));
            writeShortLE(output, (short) bitsPerSample);
            writeAscii(output, "data");
            writeIntLE(output, dataSize);

            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (IOException error) {
            wav.delete();
            notifyError("原声文件写入失败：" + error.getLocalizedMessage());
            return null;
        } finally {
            source.delete();
        }
        return wav;
    }

    // Deletes only a regular file whose canonical parent is exactly the recording directory; null
    // or empty paths, files in subdirectories or elsewhere, and directories all return false.
    private boolean deleteRecordingFile(String recordingPath) {
        File target = recordingPath == null || recordingPath.isEmpty()
            ? null
            : new File(recordingPath);
        return target != null
            && isInsideRecordingDir(target)
            && target.isFile()
            && target.delete();
    }

    // A model counts as available when resolveModel finds both its model file and its tokens file,
    // in assets or on disk.
    private boolean modelAvailable(String modelId) {
        return resolveModel(modelId) != null;
    }

    private boolean bundledModelAvailable(String modelId) {
        ModelPaths paths = resolveModel(modelId);
        return paths != null && paths.bundled;
    }

    private boolean downloadedModelAvailable(String modelId) {
        ModelPaths paths = resolveModel(modelId);
        return paths != null && !paths.bundled;
    }

    // Finds the catalog entry; for bundled models it joins asset_path with the model and tokens
    // file names and checks that each asset opens, and for downloaded models it checks the files
    // in the model's directory. Any exception, including an unreadable catalog, yields null, so
    // callers treat the model as not installed.
    private ModelPaths resolveModel(String modelId) {
        try {
            JSONObject model = catalogModel(modelId);
            if (model == null) {
                return null;
            }
            if (model.optBoolean("bundled", false)) {
                // File only joins the path pieces here; backslashes become forward slashes because
                // asset paths use slash separators.
                String modelAssetPath = new File(
                    model.optString("asset_path", ""),
                    model.optString("model_file", "model.int8.onnx")
                ).getPath().replace('\\', '/');
                String tokensAssetPath = new File(
                    model.optString("asset_path", ""),
                    model.optString("tokens_file", "tokens.txt")
                ).getPath().replace('\\', '/');
                if (assetExists(modelAssetPath) && assetExists(tokensAssetPath)) {
                    return new ModelPaths(true, modelAssetPath, tokensAssetPath);
                }
                return null;
            }
            File directory = downloadedModelDirectory(modelId);
            File modelFile = new File(directory, model.optString("model_file", "model.int8.onnx"));
            File tokensFile = new File(directory, model.optString("tokens_file", "tokens.txt"));
            if (modelFile.isFile() && tokensFile.isFile()) {
                return new ModelPaths(false, modelFile.getAbsolutePath(), tokensFile.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Opening and at once closing the asset is the existence test; any IOException counts as
    // absent.
    private boolean assetExists(String assetPath) {
        try {
            getContext().getAssets().open(assetPath).close();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    // Builds a streaming Zipformer2 CTC recognizer: 80-dimensional features at 16 kHz without
    // dither, greedy search, CPU provider, and endpoint detection on so captureLoop can split
    // utterances.
    private OnlineRecognizer createRecognizer(ModelPaths paths) {
        FeatureConfig features = new FeatureConfig();
        features.setSampleRate(SAMPLE_RATE);
        features.setFeatureDim(80);
        features.setDither(0.0f);

        OnlineZipformer2CtcModelConfig zipformer2Ctc = new OnlineZipformer2CtcModelConfig(paths.modelPath);
        OnlineModelConfig modelConfig = new OnlineModelConfig();
        modelConfig.setZipformer2Ctc(zipformer2Ctc);
        modelConfig.setTokens(paths.tokensPath);
        // Half the cores, clamped to 1..4: 8 cores give 4, 6 give 3, and 1 core gives 0, which is
        // raised to 1.
        modelConfig.setNumThreads(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
        modelConfig.setProvider("cpu");

        OnlineRecognizerConfig config = new OnlineRecognizerConfig();
        config.setFeatConfig(features);
        config.setModelConfig(modelConfig);
        config.setEnableEndpoint(true);
        config.setDecodingMethod("greedy_search");

        // Bundled paths are asset-relative, so the asset manager is passed; downloaded paths are
        // absolute files and go with a null asset manager.
        if (paths.bundled) {
            return new OnlineRecognizer(getContext().getAssets(), config);
        }
        return new OnlineRecognizer(null, config);
    }

    // Linear search by id over a freshly parsed catalog; a null id or no match returns null.
    private JSONObject catalogModel(String modelId) throws IOException {
        for (JSONObject model : catalogModels()) {
            if (modelId != null && modelId.equals(model.optString("id", ""))) {
                return model;
            }
        }
        return null;
    }

    // Reads the whole catalog asset into memory and parses it on each call. A missing models array
    // gives an empty list, entries that aren't objects are skipped, and malformed JSON is rethrown
    // as IOException so callers deal with one exception type.
    private ArrayList<JSONObject> catalogModels() throws IOException {
        ArrayList<JSONObject> models = new ArrayList<>();
        try {
            JSONArray catalog = null;
            try (InputStream input = getContext().getAssets().open(MODEL_CATALOG_ASSET)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                JSONObject document = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                catalog = document.optJSONArray("models");
            }
            if (catalog != null) {
                for (int index = 0; index < catalog.length(); index += 1) {
                    JSONObject model = catalog.optJSONObject(index);
                    if (model != null) {
                        models.add(model);
                    }
                }
            }
        } catch (JSONException error) {
            throw new IOException("语音模型目录格式无效", error);
        }
        return models;
    }

    // Runs on the download thread: downloads to a resumable .part file, verifies SHA-256, extracts
    // into a uniquely named hidden staging directory, checks the required files, replaces the
    // model directory by renaming, then posts activation to the main thread. Errors reject the
    // callback; the .part file stays for a later resume unless the checksum failed.
    private void downloadAndInstallModel(JSONObject model, CallResult callback) {
        try {
            File archiveFile = null;
            File staging = null;
            try {
                String modelId = model.optString("id", "");
                if (modelId.isEmpty()) {
                    throw new IOException("模型编号为空");
                }
                File root = modelsDirectory();
                // The .part name is fixed per model id, which is what lets downloadModelArchive
                // resume from the file's current length next time.
                archiveFile = new File(root, modelId + ".tar.bz2.part");
                long archiveSize = model.optLong("archive_size", 0);
                downloadModelArchive(
                    model.optString("download_url", ""),
                    archiveFile,
                    archiveSize,
                    modelId
                );
                if (modelDownloadCancelled) {
                    throw new IOException("模型下载已取消");
                }
                // Progress 100 is only sent after the transfer; the download loop itself stops at
                // 99.
                dispatchModelProgress(modelId, 100, archiveSize, archiveSize, "正在校验模型文件…");
                verifySha256(archiveFile, model.optString("archive_sha256", ""));
                dispatchModelProgress(modelId, 100, archiveSize, archiveSize, "正在安装本地模型…");
                // The leading dot and the .staging- marker are what cleanupModelStaging matches at
                // startup to remove directories left by an interrupted install.
                staging = new File(root, "." + modelId + ".staging-" + UUID.randomUUID());
                if (!staging.mkdirs()) {
                    throw new IOException("无法创建模型安装目录");
                }
                extractModelArchive(archiveFile, staging);
                String modelFile = model.optString("model_file", "model.int8.onnx");
                String tokensFile = model.optString("tokens_file", "tokens.txt");
                if (!new File(staging, modelFile).isFile() || !new File(staging, tokensFile).isFile()) {
                    throw new IOException("模型压缩包缺少必要文件");
                }
                File target = downloadedModelDirectory(modelId);
                // Existing files for this id are removed so the rename can take the directory's
                // place.
                deleteTree(target);
                if (!staging.renameTo(target)) {
                    throw new IOException("无法完成模型安装");
                }
                // Cleared after the rename so the catch block can't delete the installed model.
                staging = null;
                // An archive that can't be deleted now is scheduled for deletion when the JVM
                // exits.
                if (!archiveFile.delete()) {
                    archiveFile.deleteOnExit();
                }
                handler.post(() -> onModelInstalled(modelId, model, callback));
            } catch (Exception error) {
                cleanupTree(staging);
                String message = errorMessageText(error);
                // Any message containing the cancellation marker is reported as a plain
                // cancellation; all others get the download-failed prefix.
                callback.reject(message.contains("取消") ? "模型下载已取消" : "模型下载失败：" + message);
            }
        } finally {
            // Runs after success and failure alike, so status stops reporting this id and the
            // screen-on flag is cleared.
            downloadingModelId = "";
            handler.post(this::clearKeepScreenOn);
        }
    }

    // A finished download becomes the active model at once; a running session is ended with a
    // notifying stop, and the recognizer is released and reloaded with the new model on the next
    // start.
    private void onModelInstalled(String modelId, JSONObject model, CallResult callback) {
        if (captureActive) {
            requestStop(true, null);
        }
        activeModelId = modelId;
        getContext()
            .getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ACTIVE_MODEL_KEY, activeModelId)
            .apply();
        releaseRecognizer();
        JsonBuilder result = new JsonBuilder();
        result.putString("active_model_id", activeModelId);
        result.putString("message", model.optString("name", modelId) + "已下载并启用");
        callback.resolve(result);
    }

    // Fetches the archive over HTTPS into the given file, resuming from its current length with a
    // Range request when it can. A progress event is sent whenever the whole-number percent
    // changes. When the catalog gives a size, the final file must match it exactly.
    private void downloadModelArchive(
        String downloadUrl,
        File archive,
        long expectedSize,
        String modelId
    ) throws IOException {
        // Only https URLs pass; the catalog's download_url is checked here, at download time.
        if (downloadUrl == null || !downloadUrl.startsWith("https://")) {
            throw new IOException("模型下载地址无效");
        }
        long existing = archive.isFile() ? archive.length() : 0;
        // A file already at the expected size counts as complete and skips the network; the
        // checksum step still checks it.
        if (expectedSize > 0 && existing == expectedSize) {
            dispatchModelProgress(modelId, 100, existing, expectedSize, "下载已完成，正在校验…");
            return;
        }
        // A file longer than expected can't be resumed, so it is deleted and the download starts
        // from zero.
        if (expectedSize > 0 && existing > expectedSize) {
            if (!archive.delete()) {
                throw new IOException("无法重置损坏的模型下载");
            }
            existing = 0;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        try {
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(45_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("User-Agent", "EchoPersonalData/Android");
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int status = connection.getResponseCode();
            // A 3xx that was not followed automatically gets one manual hop to its Location; a
            // second redirect reaches the status check below and fails.
            if (status >= 300 && status < 400) {
                String redirect = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirect == null || redirect.isEmpty()) {
                    throw new IOException("模型下载重定向失败");
                }
                connection = (HttpURLConnection) new URL(redirect).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(45_000);
                connection.setRequestProperty("User-Agent", "EchoPersonalData/Android");
                if (existing > 0) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                status = connection.getResponseCode();
            }
            // 200 carries the whole body, 206 the requested range.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("服务器返回 HTTP " + status);
            }
            // If the server ignores the Range header and answers 200, the file is rewritten from
            // the start: resumed is false, append mode is off and the counter starts at 0.
            boolean resumed = existing > 0 && status == HttpURLConnection.HTTP_PARTIAL;
            long downloaded = resumed ? existing : 0;
            // Without a catalog size the total is the bytes already held plus Content-Length, with
            // a missing length counted as 0; when nothing is known the total is 0 and percent
            // stays 0.
            long total = expectedSize > 0
                ? expectedSize
                : downloaded + Math.max(0, connection.getContentLengthLong());
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                FileOutputStream output = new FileOutputStream(archive, resumed)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                int lastPercent = -1;
                while ((read = input.read(buffer)) > 0) {
                    if (modelDownloadCancelled) {
                        throw new IOException("模型下载已取消");
                    }
                    output.write(buffer, 0, read);
                    downloaded += read;
                    // Example: 30 MB received of 60 MB gives 50; rounding could reach 100 just
                    // before the end, so it is capped at 99.
                    int percent = total > 0
                        ? (int) Math.min(99, Math.round(downloaded * 100.0 / total))
                        : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        dispatchModelProgress(modelId, lastPercent, downloaded, total, "");
                    }
                }
                output.flush();
            }
            // A transfer that ended early fails here but keeps the partial file for the next
            // resume.
            if (expectedSize > 0 && archive.length() != expectedSize) {
                throw new IOException("模型文件大小不完整");
            }
        } finally {
            connection.disconnect();
        }
    }

    // Hashes the file in 64 KB chunks and compares the lowercase hex digest with the catalog value
    // after trimming and lowercasing it. An empty expected value is an error, so every download
    // needs a checksum. On a mismatch the archive is removed so the next attempt starts afresh
    // instead of resuming bad data.
    private void verifySha256(File archive, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        String expected = expectedSha256 == null ? "" : expectedSha256
            .trim()
            .toLowerCase(Locale.ROOT);
        if (expected.isEmpty()) {
            throw new IOException("模型目录缺少校验值");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(archive)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            // %02x on a signed byte prints its unsigned form, so -1 becomes ff and each byte
            // yields exactly two hex digits.
            actual.append(String.format(Locale.ROOT, "%02x", value));
        }
        if (!expected.equals(actual.toString())) {
            if (!archive.delete()) {
                archive.deleteOnExit();
            }
            throw new IOException("模型校验失败，下载文件已清除");
        }
    }

    // Streams the bzip2-compressed tar and writes only entries whose base name is model.int8.onnx,
    // tokens.txt or bbpe.model, flattened into the target directory whatever their folder inside
    // the archive. Model and tokens must both appear or extraction fails; bbpe.model is optional,
    // and a later entry with the same base name overwrites an earlier one.
    private void extractModelArchive(File archive, File directory) throws IOException {
        try (FileInputStream fileInput = new FileInputStream(archive);
            Bzip2Input bzip2Input = new Bzip2Input(fileInput);
            TarInput tarInput = new TarInput(bzip2Input)) {
            boolean foundModel = false;
            boolean foundTokens = false;
            TarEntry entry;
            while ((entry = tarInput.nextEntry()) != null) {
                // Tar type flags: 0 and '0' are regular files, '5' is a directory.
                if (entry.type != 0 && entry.type != '0') {
                    // Entries that aren't regular files are skipped only when they look like
                    // directories; any other type flag still goes through the name filter below.
                    if (entry.type == '5' || entry.name.endsWith("/")) {
                        continue;
                    }
                }
                String baseName = new File(entry.name).getName();
                if (!"model.int8.onnx".equals(baseName)
                    && !"tokens.txt".equals(baseName)
                    && !"bbpe.model".equals(baseName)) {
                    continue;
                }
                File target = new File(directory, baseName);
                String targetPath = target.getCanonicalPath();
                String directoryPath = directory.getCanonicalPath();
                // The canonical target must lie strictly inside the canonical directory, so a name
                // that resolves elsewhere is rejected before anything is written.
                if (!targetPath.startsWith(directoryPath + File.separator)) {
                    throw new IOException("模型压缩包路径无效");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = tarInput.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                }
                foundModel = foundModel || "model.int8.onnx".equals(baseName);
                foundTokens = foundTokens || "tokens.txt".equals(baseName);
            }
            if (!foundModel || !foundTokens) {
                throw new IOException("模型压缩包不完整");
            }
        }
    }

    // Creates files/speech-models on demand; every downloaded-model path and the bound used by
    // deleteTree derive from it.
    private File modelsDirectory() throws IOException {
        File directory = new File(getContext().getFilesDir(), MODEL_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建本地模型目录");
        }
        return directory;
    }

    // Never throws: if the models directory can't be created, the same path is built as a string
    // and returned anyway.
    private File downloadedModelDirectory(String modelId) {
        try {
            return new File(modelsDirectory(), modelId);
        } catch (IOException ignored) {
            return new File(getContext().getFilesDir(), MODEL_DIRECTORY + "/" + modelId);
        }
    }

    // Recursively deletes a file or directory, but only when its canonical path is the models
    // directory itself or lies beneath it; anything else throws. A missing target does nothing,
    // and a file that refuses deletion throws, leaving the tree partly deleted.
    private void deleteTree(File target) throws IOException {
        if (target == null || !target.exists()) {
            return;
        }
        File root = modelsDirectory().getCanonicalFile();
        File canonical = target.getCanonicalFile();
        // Comparing against root plus a separator keeps a sibling such as speech-models-x from
        // passing the prefix test.
        if (!canonical.equals(root) && !canonical.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("拒绝删除模型目录之外的路径");
        }
        if (canonical.isDirectory()) {
            File[] children = canonical.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        if (!canonical.delete()) {
            throw new IOException("无法删除本地模型文件");
        }
    }

    // Best-effort deletion for failure paths; a null target and any error are ignored.
    private void cleanupTree(File target) {
        if (target == null) {
            return;
        }
        try {
            deleteTree(target);
        } catch (IOException ignored) {
        }
    }

    // Removes hidden staging directories in the models directory that match the naming used by
    // downloadAndInstallModel; .part archives are left for resuming.
    private void cleanupModelStaging() {
        try {
            File[] children = modelsDirectory().listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.getName().startsWith(".") && child.getName().contains(".staging-")) {
                    deleteTree(child);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void writeAscii(DataOutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    // Little-endian, low byte first as WAV requires: 32000 (0x00007D00) is written as 00 7D 00 00.
    private void writeIntLE(DataOutputStream output, int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
        output.write((value >>> 16) & 0xff);
        output.write((value >>> 24) & 0xff);
    }

    // The short is widened to int before shifting, and masking with 0xff keeps just the wanted
    // byte even when the value is negative.
    private void writeShortLE(DataOutputStream output, short value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
    }

    // Wraps a plugin call so the start, stop and download paths resolve it through the same
    // CallResult type as direct callbacks.
    private CallResult pluginResult(PluginInvocation call) {
        return new PluginCallResult(call, (byte) 11);
    }

    private CallResult directResult(DirectCallback callback) {
        return new PluginCallResult(callback, (byte) 12);
    }

    // Errors can arise on the loader, capture or download threads, so emission is posted to the
    // main thread.
    private void notifyError(String message) {
        handler.post(new RecognitionTask(this, message, (byte) 0));
    }

    // Used for both start and stop; the recording path and size are added only when a WAV was
    // kept.
    private void notifyListening(boolean listening, File recording) {
        JsonBuilder event = new JsonBuilder();
        event.putString("status", listening ? "started" : "stopped");
        if (recording != null) {
            event.putString("recording_path", recording.getAbsolutePath());
            event.putLong("recording_size", recording.length());
        }
        emitEvent("listeningState", event);
    }

    // Text events carry a one-element matches array.
    private void emitTextResult(String text, String eventName) {
        JsonBuilder event = new JsonBuilder();
        event.putArray("matches", new JsonArray().put(text));
        emitEvent(eventName, event);
    }

    private void emitModelDownload(JsonBuilder event) {
        emitEvent("modelDownload", event);
    }

    // Builds the event on the download thread and emits it on the main thread; an empty message is
    // left out of the event.
    private void dispatchModelProgress(
        String modelId,
        int percent,
        long received,
        long total,
        String message
    ) {
        JsonBuilder event = new JsonBuilder();
        event.putString("model_id", modelId);
        event.putInt("percent", percent);
        event.putLong("received", received);
        event.putLong("total", total);
        if (message != null && !message.isEmpty()) {
            event.putString("message", message);
        }
        handler.post(() -> emitModelDownload(event));
    }

    // Every event goes both to the plugin's own listeners and, when a sink is set, to the direct
    // sink's bridge.
    private void emitEvent(String eventName, JsonBuilder event) {
        notifyListeners(eventName, event);
        DirectEventSink sink = directEventSink;
        if (sink != null) {
            ((EventSinkHolder) sink).bridge.dispatchEvent(eventName, event);
        }
    }

    // RecognitionTask runs these two on the main thread for notifyError and a failed model load.
    public static void forwardNotifyError(EchoOfflineRecognition recognition, String message) {
        recognition.emitSpeechError(message);
    }

    public static void forwardPrepareModelError(EchoOfflineRecognition recognition, String message) {
        recognition.onPrepareFailed(message);
    }

    // A null message falls back to a generic not-completed text.
    private void emitSpeechError(String message) {
        JsonBuilder event = new JsonBuilder();
        event.putString("message", message == null ? "离线语音识别未完成" : message);
        emitEvent("speechError", event);
    }

    // start and directStart reject at once when this returns false.
    private boolean hasMicrophonePermission() {
        return getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Set while a model downloads, so the device stays awake during long transfers.
    private void keepScreenOn() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenOn() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Tries the voice-recognition source first and then the plain microphone, returning the first
    // recorder that both initializes and enters the recording state. A failed attempt is released
    // before the next source is tried, and if none works an IOException is thrown.
    private AudioRecord openAudioRecord() throws IOException {
        int minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize returns zero or a negative error code when this format isn't supported.
        if (minimum <= 0) {
            throw new IOException("手机不支持 16kHz 单声道录音");
        }
        int[] sources = new int[] {
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC
        };
        for (int source : sources) {
            // The buffer is at least twice the minimum and at least 6400 bytes, which is 200 ms or
            // two of captureLoop's 3200-byte reads.
            AudioRecord record = new AudioRecord(
                source,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum * 2, SAMPLE_RATE / 10 * 2 * 2)
            );
            try {
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    continue;
                }
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    return record;
                }
            } catch (Exception ignored) {
            }
            record.release();
        }
        throw new IOException("麦克风初始化失败，请检查录音权限或关闭占用麦克风的应用");
    }

    private File recordingDirectory() throws IOException {
        // Kept under the cache directory, which the system may also clear.
        File directory = new File(getContext().getCacheDir(), RECORDING_DIR);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建临时录音目录");
        }
        return directory;
    }

    // Releases everything a session opened and resets the per-session fields; a second call finds
    // them null and does nothing. It doesn't delete the PCM file, which finalizeWav handles.
    private void cleanupCaptureStreams() {
        if (pcmOutput != null) {
            try {
                pcmOutput.close();
            } catch (IOException ignored) {
            }
            pcmOutput = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception ignored) {
            }
            audioRecord = null;
        }
        cleanupOnlineStream();
        captureThread = null;
        pcmFile = null;
        pcmBytes = 0;
    }

    private void cleanupOnlineStream() {
        if (onlineStream != null) {
            try {
                onlineStream.release();
            } catch (Exception ignored) {
            }
            onlineStream = null;
        }
    }

    // The stream is released before the recognizer that created it; the next start then reloads
    // through prepareModel.
    private void releaseRecognizer() {
        cleanupOnlineStream();
        if (recognizer != null) {
            try {
                recognizer.release();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
    }

    // Deletes recordings last modified more than ten minutes (600,000 ms) ago, so files from
    // finished sessions that were never deleted don't pile up.
    private void cleanupStaleRecordings() {
        try {
            File[] files = recordingDirectory().listFiles();
            if (files == null) {
                return;
            }
            long cutoff = System.currentTimeMillis() - 10 * 60_000L;
            for (File file : files) {
                if (file.isFile() && file.lastModified() < cutoff) {
                    file.delete();
                }
            }
        } catch (IOException ignored) {
        }
    }

    // Canonical paths resolve .. and symbolic links, so a path like echo-speech/../x is judged by
    // where it really points.
    private boolean isInsideRecordingDir(File target) {
        try {
            File directory = recordingDirectory().getCanonicalFile();
            File canonicalTarget = target.getCanonicalFile();
            return canonicalTarget.getParentFile() != null
                && canonicalTarget.getParentFile().equals(directory);
        } catch (IOException error) {
            return false;
        }
    }

    // Maps an exception to user-facing text: a message mentioning permission becomes the
    // microphone-permission text, an empty message becomes a generic unavailable text, and
    // anything else gets the recognition-failed prefix.
    private String errorMessage(Exception error) {
        String message = error == null ? "" : String.valueOf(error.getLocalizedMessage());
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("permission")) {
            return "麦克风权限未开启，请允许后重试";
        }
        if (message.isEmpty()) {
            return "APP 内置离线语音识别暂时不可用";
        }
        return "离线语音识别失败：" + message;
    }

    // Variant for download errors without the recognition prefix; an empty message becomes an
    // unknown-error text.
    private String errorMessageText(Exception error) {
        String message = error == null ? "" : String.valueOf(error.getLocalizedMessage());
        return message.isEmpty() ? "未知错误" : message;
    }

}
