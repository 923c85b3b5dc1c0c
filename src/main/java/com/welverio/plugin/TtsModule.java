/*
 * Wraps Android TextToSpeech for uni-app JS. Calls answer through callbacks, while utterance
 * progress goes out as global events named tts.onStart, tts.onComplete, tts.onError, tts.onStop
 * and tts.onProgress. speak and getLanguages create the engine lazily through initTtsIfNeeded.
 * Because the engine reports readiness later through onInit, tasks made in the meantime wait in
 * pendingTasks and are posted to a main-looper handler once onInit runs. Volume lives in
 * paramsBundle, which every speak passes along. Rate, pitch and language are set on the engine
 * directly and fail while no engine exists. onDestroy stops and releases the engine.
 */
package com.welverio.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TtsModule extends UniModule {
    private static final String TAG = "TtsModule";

    /**
     * Null until the first speak or getLanguages call that finds a context, and null again after
     * onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Bound to the main looper, so posted speak and stop tasks run on the main thread in the order
     * they were posted.
     */
    private Handler handler;
    /**
     * Volatile because the progress listener writes it from another thread; onStart sets it true,
     * and done, error, stop callbacks and stop() set it false.
     */
    private volatile boolean speaking = false;
    /**
     * The mode of the latest speak call; each posted speak task keeps the mode of its own call.
     */
    private int queueMode = TextToSpeech.QUEUE_FLUSH;
    /**
     * Maps utterance id to text, and an entry is removed once that utterance completes, fails or
     * stops. Progress callbacks change it from the engine's thread.
     */
    private final Map<String, String> utterances = Collections.synchronizedMap(new HashMap<>());
    /**
     * Speak, stop and language tasks made before a new engine has reported its start wait here in
     * order until onInit posts them; null while no engine is starting.
     */
    private List<Runnable> pendingTasks;
    /**
     * Set when the engine reports a failed start, so that the next call creates a new one.
     */
    private boolean initFailed;
    /**
     * Created by whichever of setVolume or initTtsIfNeeded runs first and passed to every
     * tts.speak, so a volume set before the engine exists still applies.
     */
    private Bundle paramsBundle;

    /**
     * Always binds to the main looper, even when called from getLanguages, which is not forced
     * onto the UI thread.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @UniJSMethod(uiThread = true)
    private void initTtsIfNeeded() {
        // tts is non-null as soon as the constructor returns, before onInit reports the result, so
        // tasks made before then wait in pendingTasks. An engine whose start failed is replaced.
        if (tts != null && !initFailed) return;
        // The handler must exist before onInit runs, because onInit posts the queued tasks through
        // it.
        ensureHandler();
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            Log.e(TAG, "initTtsIfNeeded: context is null");
            return;
        }
        // A volume stored by setVolume before the engine exists is kept.
        if (paramsBundle == null) {
            paramsBundle = new Bundle();
        }
        if (tts != null) {
            // Releases the engine whose start failed before a replacement is built.
            tts.shutdown();
        }
        initFailed = false;
        // From here until onInit runs, speak, stop and getLanguages see a non-null list and queue
        // their tasks instead of running them.
        pendingTasks = new ArrayList<>();
        // The application context is passed so the engine's lifetime is not tied to the page's
        // Activity; the Google engine package is requested by name.
        tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                try {
                    // Uses the default voice's locale, or the device default when there is no
                    // default voice, and applies it only if the engine reports it available; an
                    // exception leaves the engine's language unchanged.
                    Locale locale = tts.getDefaultVoice() != null ? tts.getDefaultVoice().getLocale() : Locale.getDefault();
                    if (isLanguageAvailable(locale)) {
                        tts.setLanguage(locale);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getDefaultLocale error: " + e.getMessage());
                }
                tts.setPitch(1.0f);
                // 0.5 is half the normal rate; since setSpeechRate doubles its input, a JS rate of
                // 0.25 gives this same starting speed.
                tts.setSpeechRate(0.5f);
                tts.setOnUtteranceProgressListener(utteranceProgressListener);
                Log.d(TAG, "TextToSpeech initialized");
            } else {
                Log.e(TAG, "Failed to initialize TextToSpeech, status=" + status);
                initFailed = true;
            }
            // Queued tasks are posted in queue order whether the start succeeded or failed, then
            // the list is dropped so later calls post directly.
            for (Runnable task : pendingTasks) {
                handler.post(task);
            }
            pendingTasks = null;
        }, "com.google.android.tts");
    }

    /**
     * Builds a detail object holding utteranceId, plus message only when message is non-null.
     */
    private void fireEventToJs(String eventName, String utteranceId, String message) {
        JSONObject detail = new JSONObject();
        detail.put("utteranceId", utteranceId);
        if (message != null) detail.put("message", message);
        fireEventToJs(eventName, detail);
    }

    private void fireEventToJs(String eventName, JSONObject detail) {
        // Without an instance the event is dropped silently.
        if (mUniSDKInstance == null) return;
        Map<String, Object> map = new HashMap<>();
        map.put("detail", detail);
        mUniSDKInstance.fireGlobalEventCallback(eventName, map);
    }

    /**
     * Every end callback (done, either error form, stop) clears speaking and removes the id from
     * utterances before it fires its event.
     */
    private final UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.d(TAG, "onStart: " + utteranceId);
            speaking = true;
            fireEventToJs("tts.onStart", utteranceId, null);
        }

        @Override
        public void onDone(String utteranceId) {
            Log.d(TAG, "onDone: " + utteranceId);
            speaking = false;
            utterances.remove(utteranceId);
            fireEventToJs("tts.onComplete", utteranceId, null);
        }

        @Override
        public void onError(String utteranceId) {
            Log.e(TAG, "onError: " + utteranceId);
            speaking = false;
            utterances.remove(utteranceId);
            fireEventToJs("tts.onError", utteranceId, "Error from TextToSpeech");
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Log.e(TAG, "onError: " + utteranceId + " code=" + errorCode);
            speaking = false;
            utterances.remove(utteranceId);
            fireEventToJs("tts.onError", utteranceId, "Error from TextToSpeech - " + errorCode);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            super.onStop(utteranceId, interrupted);
            Log.d(TAG, "onStop: " + utteranceId + " interrupted=" + interrupted);
            speaking = false;
            utterances.remove(utteranceId);
            fireEventToJs("tts.onStop", utteranceId, null);
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            super.onRangeStart(utteranceId, start, end, frame);
            JSONObject payload = new JSONObject();
            payload.put("utteranceId", utteranceId);
            payload.put("start", start);
            payload.put("end", end);
            fireEventToJs("tts.onProgress", payload);
        }
    };

    /**
     * LANG_AVAILABLE and the higher country and variant results count as available; the negative
     * missing-data and not-supported results and any exception give false.
     */
    private boolean isLanguageAvailable(Locale locale) {
        if (tts == null) return false;
        try {
            return tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
        } catch (Exception e) {
            Log.e(TAG, "isLanguageAvailable error: " + e.getMessage());
            return false;
        }
    }

    @UniJSMethod(uiThread = true)
    public void speak(JSONObject options, UniJSCallback callback) {
        initTtsIfNeeded();
        // tts is still null here only when no context was found; failures report code 0, success
        // reports code 1.
        if (tts == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "TTS not initialized");
                callback.invoke(err);
            }
            return;
        }
        if (options == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "options is null");
                callback.invoke(err);
            }
            return;
        }
        String text = options.getString("text");
        if (text == null || text.isEmpty()) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "text is empty");
                callback.invoke(err);
            }
            return;
        }
        // getIntValue gives 0 for a missing key; only QUEUE_ADD keeps earlier utterances queued,
        // and every other value, including a missing one, maps to QUEUE_FLUSH.
        int qm = options.getIntValue("queueMode");
        queueMode = (qm == TextToSpeech.QUEUE_ADD) ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
        // The mode is copied to a local variable so this task keeps its own mode even if a later
        // call changes the field before the task runs.
        int mode = queueMode;
        String utteranceId = UUID.randomUUID().toString();
        utterances.put(utteranceId, text);
        ensureHandler();
        Runnable task = () -> {
            // Code 1 means the engine accepted the utterance, not that speech ended; completion
            // arrives separately as tts.onComplete with the same utteranceId.
            int result = tts.speak(text, mode, paramsBundle, utteranceId);
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", result == TextToSpeech.SUCCESS ? 1 : 0);
                ret.put("utteranceId", utteranceId);
                callback.invoke(ret);
            }
        };
        // While the engine is still starting, the task joins pendingTasks so it runs only after
        // onInit; otherwise it is posted to the main thread.
        if (pendingTasks != null) pendingTasks.add(task); else handler.post(task);
    }

    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback) {
        // stop never creates an engine; with none it still reports code 1.
        if (tts == null) {
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 1);
                ret.put("message", "tts is null, nothing to stop");
                callback.invoke(ret);
            }
            return;
        }
        ensureHandler();
        // After tts.stop, every utterance entry is cleared and speaking is reset, so the module's
        // state no longer depends on which onStop callbacks arrive.
        Runnable task = () -> {
            tts.stop();
            speaking = false;
            utterances.clear();
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 1);
                ret.put("message", "stopped");
                callback.invoke(ret);
            }
        };
        if (pendingTasks != null) pendingTasks.add(task); else handler.post(task);
    }

    @UniJSMethod(uiThread = true)
    public void setSpeechRate(JSONObject options, UniJSCallback callback) {
        if (tts == null || options == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "tts not ready or options is null");
                callback.invoke(err);
            }
            return;
        }
        // The JS rate is doubled before it reaches the engine: 0.5 becomes 1.0 (normal speed) and
        // 1.0 becomes 2.0.
        float rate = (float) options.getDoubleValue("rate");

        float realRate = rate * 2.0f;
        tts.setSpeechRate(realRate);
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("message", "ok");
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setVolume(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "options is null");
                callback.invoke(err);
            }
            return;
        }
        // getDoubleValue yields 0 for a missing key, which passes the range check and stores a
        // volume of 0.
        float volume = (float) options.getDoubleValue("volume");
        if (volume < 0.0f || volume > 1.0f) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "volume must be between 0.0 and 1.0");
                callback.invoke(err);
            }
            return;
        }
        if (paramsBundle == null) {
            paramsBundle = new Bundle();
        }
        // The bundle object is read when each speak task runs, so speak tasks still waiting in the
        // queue also use this volume.
        paramsBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("message", "ok");
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setPitch(JSONObject options, UniJSCallback callback) {
        if (tts == null || options == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "tts not ready or options is null");
                callback.invoke(err);
            }
            return;
        }
        float pitch = (float) options.getDoubleValue("pitch");
        // The range 0.5 to 2.0 is inclusive; a missing pitch reads as 0 and is rejected.
        if (pitch < 0.5f || pitch > 2.0f) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "pitch must be between 0.5 and 2.0");
                callback.invoke(err);
            }
            return;
        }
        tts.setPitch(pitch);
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("message", "ok");
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setLanguage(JSONObject options, UniJSCallback callback) {
        if (tts == null || options == null) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "tts not ready or options is null");
                callback.invoke(err);
            }
            return;
        }
        String language = options.getString("language");
        if (language == null || language.isEmpty()) {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "language is empty");
                callback.invoke(err);
            }
            return;
        }
        // The tag is parsed as BCP 47, so "zh-CN" gives the Chinese locale for China; unlike
        // isLanguageAvailable above, this check has no exception guard.
        Locale locale = Locale.forLanguageTag(language);
        int available = tts.isLanguageAvailable(locale);
        if (available >= TextToSpeech.LANG_AVAILABLE) {
            tts.setLanguage(locale);
            if (callback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", 1);
                ret.put("message", "ok");
                callback.invoke(ret);
            }
        } else {
            if (callback != null) {
                JSONObject err = new JSONObject();
                err.put("code", 0);
                err.put("message", "language not available");
                callback.invoke(err);
            }
        }
    }

    // 获取可用语言列表
    @UniJSMethod(uiThread = false)
    public void getLanguages(UniJSCallback callback) {
        // This method is not forced onto the UI thread; once the engine is ready the task runs at
        // once on the calling thread, otherwise it is queued and later runs on the main thread.
        initTtsIfNeeded();
        if (tts == null) {
            if (callback != null) {
                callback.invoke(null);
            }
            return;
        }
        Runnable task = () -> {
            try {
                // The reply maps each language tag to true, for example {"en-US": true}; any
                // exception is caught and answered with null.
                Map<String, Boolean> languages = new HashMap<>();
                Set<Locale> availableLocales = tts.getAvailableLanguages();
                for (Locale locale : availableLocales) {
                    languages.put(locale.toLanguageTag(), true);
                }
                if (callback != null) {
                    callback.invoke(languages);
                }
            } catch (Exception e) {
                Log.e(TAG, "getLanguages error: " + e.getMessage());
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        };
        if (pendingTasks != null) pendingTasks.add(task); else task.run();
    }

    /**
     * Stops speech and shuts the engine down, then nulls it so that a later speak builds a new
     * engine.
     */
    public void onDestroy() {
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
                Log.e(TAG, "Error shutting down TTS: " + e.getMessage());
            }
            tts = null;
        }
    }
}
