package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.greed.house.HouseTerms;
import selnenor.vault.init.ModSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Types house speech line by line, blips through it, and reads its mood. */
final class GreedHouseVoice {

    /** Pitch per mood: smug lines dip low, sweating ones chirp high. */
    enum Mood {
        GREEDY(1.0f),
        SMUG(0.86f),
        SWEATING(1.32f);

        private final float blipPitch;

        Mood(float blipPitch) {
            this.blipPitch = blipPitch;
        }
    }

    private final HouseTerms terms;
    private final GreedTraderSpeech speech;
    private final Random random = new Random();
    private final Map<String, Integer> lastLine = new HashMap<>();
    private Mood mood = Mood.GREEDY;
    private long moodAtMs;

    GreedHouseVoice(HouseTerms terms, GreedTraderSpeech speech) {
        this.terms = terms;
        this.speech = speech;
    }

    /** Types a random pool line for the situation, substituting {placeholders}. */
    void say(String situation, long now, Object... variables) {
        String line = pick(situation);

        speech.say(fill(line, variables), now);
    }

    /** Types one term wording with placeholders substituted. */
    void sayWord(String wordKey, long now, Object... variables) {
        speech.say(fill(terms.word(wordKey), variables), now);
    }

    /** Says a refusal from its line pool, falling back to the term wording. */
    void sayRefusal(String refusalKey, long now, Object... variables) {
        // An empty line pool means the refusal only has its single term wording.
        if (terms.voiceLines(refusalKey).isEmpty()) {

            sayWord(refusalKey, now, variables);
        } else {

            say(refusalKey, now, variables);
        }
    }

    private String pick(String situation) {
        List<String> lines = terms.voiceLines(situation);

        // With no pool the term wording is used directly, and the last-line memory for this
        // situation stays unchanged.
        if (lines.isEmpty()) {

            return terms.word(situation);
        }

        int index = random.nextInt(lines.size());
        Integer previous = lastLine.get(situation);

        // Never repeats the previous line when there is another to choose. For example, with 3
        // lines, previous 2 and a roll of 2, index 0 is used instead.
        if (lines.size() > 1 && previous != null && index == previous) {

            index = (index + 1) % lines.size();
        }

        lastLine.put(situation, index);

        return lines.get(index);
    }

    /**
     * Variables come as name/value pairs, with names written without braces. For example,
     * fill("{n} gold", "n", 5) gives "5 gold". An odd trailing name is ignored, and pairs are
     * applied in order, so a value that contains a later placeholder is also replaced.
     */
    static String fill(String text, Object... variables) {
        String filled = text;

        for (int i = 0; i + 1 < variables.length; i += 2) {

            filled = filled.replace("{" + variables[i] + "}", String.valueOf(variables[i + 1]));
        }

        return filled;
    }

    /** Sets the cosmetic mood until its linger elapses, then it drifts back to greedy. */
    void setMood(Mood mood, long now) {
        this.mood = mood;
        this.moodAtMs = now;
    }

    Mood mood(long now) {
        // The mood decays lazily on read, 4200 ms after it was set. Greedy never expires.
        if (mood != Mood.GREEDY && now - moodAtMs > 4200) {

            mood = Mood.GREEDY;
        }

        return mood;
    }

    /** Plays the speech blip for the characters typed this frame, pitch shaped by mood. */
    void blipWhileTyping(long now) {
        blipWhileTyping(speech, now);
    }

    /** Same, for another typewriter than this voice's own. */
    void blipWhileTyping(GreedTraderSpeech typing, long now) {
        // Stops here when the typewriter has no blip due this frame.
        if (!typing.takeBlip(now, 2)) {

            return;
        }

        // light jitter keeps the blip from sounding mechanical
        float jitter = 1.0f + (random.nextFloat() * 2.0f - 1.0f) * 0.12f;
        // A smug mood with jitter gives pitch 0.86 × 0.88..1.12, about 0.76..0.96.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.GREED_TRADER_BLIP,
                mood(now).blipPitch * jitter, 0.35f));
    }
}
