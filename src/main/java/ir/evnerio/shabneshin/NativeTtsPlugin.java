/*
 * Exposes the device text-to-speech engine to the web app as the NativeTts plugin. load() starts a
 * timeout and creates an engine bound to Google's TTS package. If that engine fails, throws or
 * times out, the code retries once with the system default engine; a timeout after that retry
 * gives up. speak() calls that arrive before initialization ends wait in pendingCalls. Either
 * finishInitialization or the timeout drains them exactly once, under that list's lock. Each
 * utterance's progress and the final ready state reach the page as speechEvent and ready listener
 * events.
 */
package ir.evnerio.shabneshin;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "NativeTts")
public class NativeTtsPlugin extends Plugin {
    /**
     * Package name of Google's TTS engine, passed as the engine on the first attempt.
     */
    private static final String GOOGLE_TTS_ENGINE = "com.google.android.tts";
    /**
     * Window for each stage. A stalled Google engine plus a stalled fallback can take about 9000
     * ms before queued calls are rejected.
     */
    private static final long INIT_TIMEOUT_MS = 4500;

    /**
     * Holds speak() calls that wait for initialization; the list also serves as the lock for the
     * initialized and ready changes.
     */
    private final List<PluginCall> pendingCalls = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable initializationTimeout = this::handleInitializationTimeout;

    private TextToSpeech engine;
    private Context appContext;
    /**
     * initialized means initialization has ended, either way, and ready means it ended with a
     * usable engine; each flips only once.
     */
    private boolean initialized;
    private boolean ready;
    /**
     * Allows at most one switch from the Google engine to the default engine, whichever of the
     * three fallback paths triggers it.
     */
    private boolean fallbackAttempted;
    /**
     * Increased on each engine creation so callbacks from an abandoned engine can be recognised as
     * stale.
     */
    private int initializationGeneration;

    private void handleInitializationTimeout() {
        if (initialized) return;

        // First expiry: the Google engine is dropped, the default engine is tried and it gets a
        // fresh full window.
        if (!fallbackAttempted) {
            fallbackAttempted = true;
            if (engine != null) {
                engine.shutdown();
                engine = null;
            }
            initializeEngine(false);
            mainHandler.postDelayed(initializationTimeout, INIT_TIMEOUT_MS);
            return;
        }

        // Expiry after the fallback has been used: every queued call is rejected with
        // tts_init_timeout, and initialization is marked finished so late callbacks are ignored.
        final List<PluginCall> unfinished;
        synchronized (pendingCalls) {
            // Re-checked under the lock because finishInitialization may have completed meanwhile.
            if (initialized) return;
            initialized = true;
            ready = false;
            unfinished = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        for (PluginCall call : unfinished) {
            // Clearing keep-alive lets the bridge release each held call once it is rejected.
            call.setKeepAlive(false);
            call.reject(
                "راه‌اندازی صدای گوشی زمان‌بر شد؛ پخش‌گر جایگزین را امتحان می‌کنیم.",
                "tts_init_timeout"
            );
        }

        JSObject event = new JSObject();
        event.put("ready", false);
        event.put("error", "tts_init_timeout");
        notifyListeners("ready", event);
    }

    @Override
    public void load() {
        appContext = getContext().getApplicationContext();
        // The timer is armed before the engine is created, so a constructor that never calls back
        // still times out.
        mainHandler.postDelayed(initializationTimeout, INIT_TIMEOUT_MS);
        initializeEngine(true);
    }

    private void initializeEngine(boolean preferGoogle) {
        // The lambda captures this value, so each callback compares against the generation of its
        // own engine.
        final int generation = ++initializationGeneration;
        try {
            if (preferGoogle) {
                engine =
                    new TextToSpeech(
                        appContext,
                        status -> finishInitialization(status, true, generation),
                        GOOGLE_TTS_ENGINE
                    );
            } else {
                engine =
                    new TextToSpeech(appContext, status -> finishInitialization(status, false, generation));
            }
        } catch (RuntimeException ignored) {
            // If the Google constructor throws, the default engine is tried at once; if the
            // default one throws, initialization ends as not ready.
            if (preferGoogle && !fallbackAttempted) {
                fallbackAttempted = true;
                initializeEngine(false);
            } else {
                finishInitialization(TextToSpeech.ERROR, false, generation);
            }
        }
    }

    private void finishInitialization(int status, boolean usedGoogle, int generation) {
        // Ignore callbacks from a previous initialization or one that has timed out.
        if (generation != initializationGeneration || initialized) return;

        // A failed Google engine gets one retry with the default engine. The running timer is not
        // restarted, so the retry only gets what remains: a failure at 1000 ms leaves 3500 ms.
        if (status != TextToSpeech.SUCCESS && usedGoogle && !fallbackAttempted) {
            fallbackAttempted = true;
            if (engine != null) {
                engine.shutdown();
                engine = null;
            }
            initializeEngine(false);
            return;
        }

        mainHandler.removeCallbacks(initializationTimeout);
        final List<PluginCall> queued;
        synchronized (pendingCalls) {
            if (initialized) return;
            initialized = true;
            // engine can be null if the default constructor threw, so ready also requires an
            // engine.
            ready = status == TextToSpeech.SUCCESS && engine != null;
            queued = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }

        // Configured before the drain so queued utterances get the audio attributes and progress
        // listener.
        if (ready) configureEngine();
        for (PluginCall call : queued) {
            if (ready) {
                speakNow(call);
            } else {
                call.setKeepAlive(false);
                call.reject(
                    "سرویس تبدیل متن به گفتار گوشی راه‌اندازی نشد. تنظیمات Text-to-speech اندروید را بررسی کن.",
                    "tts_unavailable"
                );
            }
        }

        JSObject event = new JSObject();
        event.put("ready", ready);
        // Reports google only when the Google attempt succeeded; a failed initialization is also
        // labelled system.
        event.put("engine", usedGoogle && ready ? "google" : "system");
        notifyListeners("ready", event);
    }

    private void configureEngine() {
        if (engine == null) return;

        // Speech routed as media, so playback follows the media volume.
        AudioAttributes attributes =
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        engine.setAudioAttributes(attributes);

        engine.setOnUtteranceProgressListener(
            new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // -1 marks a missing offset, which emit leaves out of the event.
                    emit("start", utteranceId, -1, -1, null);
                }

                @Override
                public void onDone(String utteranceId) {
                    emit("done", utteranceId, -1, -1, null);
                }

                @Override
                public void onError(String utteranceId) {
                    emit(
                        "error",
                        utteranceId,
                        -1,
                        -1,
                        "خطا هنگام ساخت صدای گفتار انگلیسی."
                    );
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    emit(
                        "error",
                        utteranceId,
                        -1,
                        -1,
                        "صدای انگلیسی در سرویس گفتار گوشی آماده نیست. سرویس تبدیل نوشتار به گفتار و صدای English را در تنظیمات گوشی بررسی کن."
                    );
                }

                @Override
                public void onRangeStart(
                    String utteranceId,
                    int start,
                    int end,
                    int frame
                ) {
                    // Character offsets of the text about to be spoken; the audio frame is
                    // dropped.
                    emit("range", utteranceId, start, end, null);
                }
            }
        );
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        // Checked before queueing, so an empty request fails at once, even during initialization.
        if (text == null || text.trim().isEmpty()) {
            call.reject("متنی برای خواندن وجود ندارد.", "empty_text");
            return;
        }

        // Checked under the lock so a call can't join the queue after it has been drained and then
        // wait forever.
        synchronized (pendingCalls) {
            if (!initialized) {
                // Keep-alive holds the call until speakNow or a rejection settles it.
                call.setKeepAlive(true);
                pendingCalls.add(call);
                return;
            }
        }

        // Reached when initialization ended without a usable engine.
        if (!ready || engine == null) {
            call.reject(
                "سرویس تبدیل متن به گفتار گوشی در دسترس نیست.",
                "tts_unavailable"
            );
            return;
        }

        speakNow(call);
    }

    private void speakNow(PluginCall call) {
        // Repeats the check because queued calls come here straight from finishInitialization.
        if (engine == null || !ready) {
            call.setKeepAlive(false);
            call.reject("سرویس تبدیل متن به گفتار گوشی در دسترس نیست.", "tts_unavailable");
            return;
        }

        String text = call.getString("text");
        String language = call.getString("language");
        String utteranceId = call.getString("utteranceId");
        if (utteranceId == null || utteranceId.isEmpty()) {
            // A generated id lets the page match progress events to this result when it supplied
            // none.
            utteranceId = "vajegam-" + System.nanoTime();
        }
        if (language == null || language.isEmpty()) language = "en-US";

        try {
            Locale locale = Locale.forLanguageTag(language);
            // setLanguage changes engine-wide state, so each call sets its own language before
            // speaking.
            int languageResult = engine.setLanguage(locale);
            if (
                languageResult == TextToSpeech.LANG_MISSING_DATA ||
                languageResult == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                call.setKeepAlive(false);
                call.reject(
                    "صدای انگلیسی روی گوشی نصب نیست. از تنظیمات اندروید، Text-to-speech را باز کن و صدای English را دریافت کن.",
                    "tts_language_missing"
                );
                return;
            }

            // A missing rate becomes 0.55, and the value is clamped to 0.5–2.0: 3.0 becomes 2.0
            // and 0.2 becomes 0.5.
            double requestedRate = call.getData().optDouble("rate", 0.55);
            float rate = (float) Math.max(0.5, Math.min(2.0, requestedRate));
            engine.setSpeechRate(rate);

            Bundle params = new Bundle();
            // QUEUE_FLUSH drops any utterance still playing or queued. The call resolves once
            // speech is queued, not when it ends; completion arrives as a speechEvent.
            int status = engine.speak(
                text,
                TextToSpeech.QUEUE_FLUSH,
                params,
                utteranceId
            );
            call.setKeepAlive(false);
            if (status == TextToSpeech.ERROR) {
                call.reject(
                    "گوشی نتوانست صدای انگلیسی را پخش کند. سرویس گفتار و صدای English را بررسی کن.",
                    "tts_speak_failed"
                );
                return;
            }

            JSObject result = new JSObject();
            result.put("utteranceId", utteranceId);
            result.put("language", language);
            result.put("rate", rate);
            call.resolve(result);
        } catch (RuntimeException error) {
            call.setKeepAlive(false);
            call.reject(
                "پخش صدای داستان با خطا روبه‌رو شد؛ پخش‌گر جایگزین را امتحان می‌کنیم.",
                "tts_speak_failed"
            );
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Always resolves, even with no engine or when stop throws, so the page can call it at
            // any time.
            if (engine != null) engine.stop();
        } catch (RuntimeException ignored) {
            // Errors while stopping are ignored.
        }
        call.resolve();
    }

    private void emit(
        String type,
        String utteranceId,
        int start,
        int end,
        String error
    ) {
        JSObject event = new JSObject();
        event.put("type", type);
        event.put("utteranceId", utteranceId);
        if (start >= 0) event.put("start", start);
        if (end >= 0) event.put("end", end);
        if (error != null) event.put("message", error);
        // Listeners are notified through the main-thread handler, whatever thread the engine
        // callback ran on.
        mainHandler.post(() -> notifyListeners("speechEvent", event));
    }

    @Override
    protected void handleOnDestroy() {
        // stop ends current speech before shutdown releases the engine; nulling it makes speakNow
        // reject later calls.
        if (engine != null) {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
        super.handleOnDestroy();
    }
}
