/*
 * Exercises the NativeTts plugin through the bridge, with Robolectric's TextToSpeech shadow as the
 * engine. Setup subscribes the page to ready and speechEvent under the callback ids "ready" and
 * "speech" and drops their acknowledgements. Tests then drive the engine by firing its init
 * listener with a status or by moving the main looper's clock forward to reach timeouts, and read
 * back what reached the page per callback id. Together they pin queueing until ready, fallback
 * from the Google engine to the system one, rate clamping, error codes and progress events.
 */
package ir.evnerio.shabneshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

public class NativeTtsPluginTest extends AppHost {
    @Before
    public void listen() throws Exception {
        // en-US is made available so the default language can speak; fa-IR is left unavailable,
        // which is what drives the missing-language case.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        call("ready", "NativeTts", "addListener", "{\"eventName\":\"ready\"}");
        call("speech", "NativeTts", "addListener", "{\"eventName\":\"speechEvent\"}");
        results();
    }

    private static TextToSpeech engine() {
        // Always the most recently built engine, so after a fallback this returns the system
        // engine rather than the Google one.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static void init(int status) {
        // Fires the listener the plugin gave the engine, standing in for the engine finishing its
        // own start.
        shadowOf(engine()).getOnInitListener().onInit(status);
        idle();
    }

    private static void waitMs(long millis) {
        // Moves the main looper's clock forward so delayed timeout callbacks come due, then drains
        // every looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** What reached the page for one callback id, in order. */
    private static List<JSONObject> payloads(List<JSONObject> results, String callbackId) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject result : results) {
            if (callbackId.equals(result.getString("callbackId"))) {
                // Success carries data and failure carries error, so one list holds either; a
                // rejection's code is read from its error object.
                payloads.add(result.getBoolean("success") ? result.getJSONObject("data") : result.getJSONObject("error"));
            }
        }
        return payloads;
    }

    private String speak(String options) throws Exception {
        call("speak", "NativeTts", "speak", options);
        // A resolved call has no code field, so "resolved" comes back for it and a rejection
        // returns its error code.
        return payloads(results(), "speak").get(0).optString("code", "resolved");
    }

    @Test
    public void speakCallsWaitForTheGoogleEngineThenSpeakInOrder() throws Exception {
        call("first", "NativeTts", "speak", "{\"text\":\"hello\",\"utteranceId\":\"u1\",\"rate\":3}");
        call("second", "NativeTts", "speak", "{\"text\":\"world\"}");
        // Before init both calls are held and nothing reaches the page.
        assertTrue(results().isEmpty());

        init(TextToSpeech.SUCCESS);
        List<JSONObject> results = results();
        // Both texts are spoken in call order once init succeeds, and the last queue mode used is
        // QUEUE_FLUSH.
        assertEquals("[hello, world]", shadowOf(engine()).getSpokenTextList().toString());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine()).getQueueMode());
        JSONObject first = payloads(results, "first").get(0);
        assertEquals("u1", first.getString("utteranceId"));
        assertEquals("en-US", first.getString("language"));
        // Rate 3 comes back as 2.0 and rate 0.3 below as 0.5, so rates are clamped to 0.5..2.0;
        // with no rate the default is 0.55, and with no utteranceId one starting with vajegam- is
        // generated.
        assertEquals(2.0, first.getDouble("rate"), 0);
        JSONObject second = payloads(results, "second").get(0);
        assertTrue(second.getString("utteranceId").startsWith("vajegam-"));
        assertEquals(0.55, second.getDouble("rate"), 0.0001);
        assertEquals("{\"ready\":true,\"engine\":\"google\"}", payloads(results, "ready").get(0).toString());

        call("slow", "NativeTts", "speak", "{\"text\":\"slow\",\"rate\":0.3}");
        assertEquals(0.5, payloads(results(), "slow").get(0).getDouble("rate"), 0);
    }

    @Test
    public void speakRejectsEmptyTextMissingLanguageAndEngineErrors() throws Exception {
        assertEquals("empty_text", speak("{\"text\":\"  \"}"));
        init(TextToSpeech.SUCCESS);
        assertEquals("tts_language_missing", speak("{\"text\":\"salam\",\"language\":\"fa-IR\"}"));
        // Shutting the engine down makes its speak fail, which the plugin reports as
        // tts_speak_failed.
        engine().shutdown();
        assertEquals("tts_speak_failed", speak("{\"text\":\"hello\"}"));
    }

    @Test
    public void failedGoogleEngineFallsBackToTheSystemEngine() throws Exception {
        TextToSpeech google = engine();
        // An ERROR status shuts the Google engine down and builds a second engine; engine() now
        // returns that one, and its init decides readiness.
        init(TextToSpeech.ERROR);
        assertNotSame(google, engine());
        assertTrue(shadowOf(google).isShutdown());
        init(TextToSpeech.SUCCESS);
        assertEquals("{\"ready\":true,\"engine\":\"system\"}", payloads(results(), "ready").get(0).toString());
    }

    /** A device without the Google engine, whose constructor throws for it. */
    @Implements(TextToSpeech.class)
    public static class NoGoogleEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(
            Context context,
            TextToSpeech.OnInitListener listener,
            String engine,
            String packageName,
            boolean useFallback
        ) {
            // Throws only for the Google engine's package, so the system engine is still built
            // normally.
            if ("com.google.android.tts".equals(engine)) throw new IllegalStateException("no Google engine");
            super.__constructor__(context, listener, engine, packageName, useFallback);
        }
    }

    @Test
    @Config(shadows = NoGoogleEngine.class)
    public void throwingGoogleEngineFallsBackToTheSystemEngine() throws Exception {
        // The Google constructor threw, so the only engine to init here is already the system one.
        init(TextToSpeech.SUCCESS);
        assertEquals("{\"ready\":true,\"engine\":\"system\"}", payloads(results(), "ready").get(0).toString());
    }

    @Test
    public void timeoutsFallBackThenRejectQueuedCalls() throws Exception {
        call("queued", "NativeTts", "speak", "{\"text\":\"hello\"}");
        TextToSpeech google = engine();
        // With no init within 4500 ms the Google engine is replaced, yet the queued call still
        // waits; a second 4500 ms with no init rejects it and reports ready false.
        waitMs(4500);
        assertNotSame(google, engine());
        assertTrue(results().isEmpty());

        waitMs(4500);
        List<JSONObject> results = results();
        assertEquals("tts_init_timeout", payloads(results, "queued").get(0).getString("code"));
        assertEquals("{\"ready\":false,\"error\":\"tts_init_timeout\"}", payloads(results, "ready").get(0).toString());
        // After the timeout new calls are rejected at once with tts_unavailable instead of being
        // queued.
        assertEquals("tts_unavailable", speak("{\"text\":\"hello\"}"));
    }

    @Test
    public void utteranceProgressBecomesSpeechEvents() throws Exception {
        init(TextToSpeech.SUCCESS);
        call("speak", "NativeTts", "speak", "{\"text\":\"hello\",\"utteranceId\":\"u1\"}");
        // Start and done are already queued before this range fires, so they come first in the
        // events; the error becomes a speech event of type error with a non-empty message.
        shadowOf(engine()).getUtteranceProgressListener().onRangeStart("u1", 2, 5, 0);
        shadowOf(engine()).getUtteranceProgressListener().onError("u1", TextToSpeech.ERROR_SYNTHESIS);
        idle();
        List<JSONObject> events = payloads(results(), "speech");
        assertEquals("{\"type\":\"start\",\"utteranceId\":\"u1\"}", events.get(0).toString());
        assertEquals("{\"type\":\"done\",\"utteranceId\":\"u1\"}", events.get(1).toString());
        assertEquals("{\"type\":\"range\",\"utteranceId\":\"u1\",\"start\":2,\"end\":5}", events.get(2).toString());
        assertEquals("error", events.get(3).getString("type"));
        assertFalse(events.get(3).getString("message").isEmpty());
    }

    @Test
    public void stopAndDestroyStopTheEngine() throws Exception {
        init(TextToSpeech.SUCCESS);
        call("stop", "NativeTts", "stop", "{}");
        assertTrue(results().get(0).getBoolean("success"));
        assertTrue(shadowOf(engine()).isStopped());
        // Tearing the activity down shuts the engine down, not just stops it.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(engine()).isShutdown());
    }
}
