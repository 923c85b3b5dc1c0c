/*
 * Checks TtsModule against a TextToSpeech shadow that acts like a device engine, which refuses
 * text and lists no languages until it has reported a successful start. Calls go through the host,
 * whose settle answers each new engine's initialisation. The tests then read the newest engine's
 * shadow for spoken text, queue mode, parameters, language and shutdown, and read progress events
 * and answers from the host log.
 */
package com.welverio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import host.HostTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Registering the shadow here applies it to every TextToSpeech built in these tests.
 */
@Config(shadows = TtsModuleTest.DeviceEngine.class)
public class TtsModuleTest extends HostTest {

    /**
     * Plays a device's engine, which lists the languages of its voices, and which takes no text
     * and lists nothing until it has reported its start.
     */
    @Implements(TextToSpeech.class)
    public static class DeviceEngine extends ShadowTextToSpeech {
        /**
         * Held per shadow, so each new engine starts out not started.
         */
        private boolean started;

        @Override
        public TextToSpeech.OnInitListener getOnInitListener() {
            // Wrapping the listener sets the flag before the module's own listener runs. The host
            // reaches onInit through this getter, so it is the only way an engine gets marked as
            // started, and any status other than SUCCESS leaves it unstarted.
            return status -> {
                started = status == TextToSpeech.SUCCESS;
                super.getOnInitListener().onInit(status);
            };
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Returning ERROR before the start catches a module that speaks without waiting for
            // its engine.
            return started ? super.speak(text, queueMode, params, utteranceId) : TextToSpeech.ERROR;
        }

        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            if (!started) return null;
            Set<Locale> languages = new HashSet<>();
            // Languages come from the voices' locales, so getLanguages sees zh-CN only after a
            // voice with that locale is added.
            for (Voice voice : getVoices()) languages.add(voice.getLocale());
            return languages;
        }
    }

    private String message(String call) {
        // Joins code and message, e.g. "1 ok" or "0 text is empty".
        return answer(call).getIntValue("code") + " " + answer(call).getString("message");
    }

    private ShadowTextToSpeech engine() {
        // The newest engine; after onDestroy a later call makes a new one, so this follows it.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speakCreatesTheEngineAnswersAndReportsProgress() throws Exception {
        host.call("TtsModule.speak {\"text\":\"你好\",\"queueMode\":1}");
        String id = answer("TtsModule.speak").getString("utteranceId");
        assertEquals(1, answer("TtsModule.speak").getIntValue("code"));
        assertEquals("你好", engine().getLastSpokenText());
        // queueMode 1 maps to QUEUE_ADD; the later call shows that an unknown value such as 5
        // falls back to QUEUE_FLUSH.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        // The utteranceId from the answer must match the one the progress events carry.
        assertTrue(host.log.contains("event tts.onStart {\"detail\":{\"utteranceId\":\"" + id + "\"}}"));
        assertTrue(host.log.contains("event tts.onComplete {\"detail\":{\"utteranceId\":\"" + id + "\"}}"));
        host.call("TtsModule.speak {\"text\":\"再见\",\"queueMode\":5}");
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
    }

    @Test
    public void stopStopsTheEngine() throws Exception {
        host.call("TtsModule.speak {\"text\":\"你好\"}");
        host.call("TtsModule.stop");
        assertEquals("1 stopped", message("TtsModule.stop"));
        assertTrue(engine().isStopped());
    }

    @Test
    public void voiceSettingsAreAppliedWithinTheirRanges() throws Exception {
        // A volume set before any engine exists still reaches the first speak, through
        // KEY_PARAM_VOLUME in its parameters.
        host.call("TtsModule.setVolume {\"volume\":0.6}");
        host.call("TtsModule.speak {\"text\":\"你好\"}");
        assertEquals(0.6f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        host.call("TtsModule.setSpeechRate {\"rate\":0.5}");
        assertEquals("1 ok", message("TtsModule.setSpeechRate"));
        // 2.0 is accepted, so the upper bound is inclusive; 0.4 falls below the 0.5 minimum.
        host.call("TtsModule.setPitch {\"pitch\":2.0}");
        assertEquals("1 ok", message("TtsModule.setPitch"));
        host.call("TtsModule.setPitch {\"pitch\":0.4}");
        assertEquals("0 pitch must be between 0.5 and 2.0", message("TtsModule.setPitch"));
        host.call("TtsModule.setVolume {\"volume\":1.5}");
        assertEquals("0 volume must be between 0.0 and 1.0", message("TtsModule.setVolume"));
        // After the rejected 1.5, a valid 0.3 is taken and used by the next speak.
        host.call("TtsModule.setVolume {\"volume\":0.3}");
        assertEquals("1 ok", message("TtsModule.setVolume"));
        host.call("TtsModule.speak {\"text\":\"轻声\"}");
        assertEquals(0.3f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    }

    @Test
    public void languageIsSetOnlyWhenAvailableAndTheAvailableOnesAreListed() throws Exception {
        Locale chinese = Locale.forLanguageTag("zh-CN");
        // Availability lets setLanguage pick zh-CN; the voice is what makes it appear in the list.
        ShadowTextToSpeech.addLanguageAvailability(chinese);
        ShadowTextToSpeech.addVoice(new Voice("zh", chinese, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Collections.emptySet()));
        host.call("TtsModule.getLanguages");
        // The list maps each language tag to true.
        assertEquals("{\"zh-CN\":true}", answerText("TtsModule.getLanguages"));
        host.call("TtsModule.setLanguage {\"language\":\"zh-CN\"}");
        assertEquals("1 ok", message("TtsModule.setLanguage"));
        assertEquals(chinese, engine().getCurrentLanguage());
        host.call("TtsModule.setLanguage {\"language\":\"fr-FR\"}");
        assertEquals("0 language not available", message("TtsModule.setLanguage"));
    }

    @Test
    public void pageDestroyShutsTheEngineDownAndALaterCallMakesANewOne() throws Exception {
        host.call("TtsModule.speak {\"text\":\"你好\"}");
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onDestroy is called on the module directly, without destroying the page.
        host.modules.get("TtsModule").onDestroy();
        assertTrue(shadowOf(first).isShutdown());
        host.call("TtsModule.speak {\"text\":\"你好\"}");
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void callsThatCannotRunAnswerWhy() throws Exception {
        // The order matters: stop runs before any engine exists, and stop does not create one, so
        // setPitch and setSpeechRate find no ready engine either.
        host.call("TtsModule.stop");
        assertEquals("1 tts is null, nothing to stop", message("TtsModule.stop"));
        host.call("TtsModule.setPitch {\"pitch\":1.0}");
        assertEquals("0 tts not ready or options is null", message("TtsModule.setPitch"));
        host.call("TtsModule.setSpeechRate {\"rate\":0.5}");
        assertEquals("0 tts not ready or options is null", message("TtsModule.setSpeechRate"));
        // With no options the answer is "options is null"; an empty text is rejected separately.
        host.call("TtsModule.speak");
        assertEquals("0 options is null", message("TtsModule.speak"));
        host.call("TtsModule.speak {\"text\":\"\"}");
        assertEquals("0 text is empty", message("TtsModule.speak"));
    }
}
