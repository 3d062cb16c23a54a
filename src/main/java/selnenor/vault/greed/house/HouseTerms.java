package selnenor.vault.greed.house;

import selnenor.vault.config.Config;
import selnenor.vault.config.greed.GreedHouseTuning;
import selnenor.vault.config.greed.GreedTraderConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The terms the house works with: its wording, its voice line pools and its tuning. The server
 * sends its own so the screen prices and speaks as the server does.
 */
public record HouseTerms(Map<String, String> words, Map<String, List<String>> voice, GreedHouseTuning tuning) {

    /** The terms of a loaded trader config. */
    public static HouseTerms of(final GreedTraderConfig config) {
        return new HouseTerms(Map.copyOf(config.getWords()), Map.copyOf(config.getVoice()), config.getHouse());
    }

    /** A word's text; a key with no wording shows as itself. */
    public String word(final String key) {
        return this.words.getOrDefault(key, key);
    }

    /** The line pool for a situation; empty when there is none. */
    public List<String> voiceLines(final String situation) {
        return this.voice.getOrDefault(situation, List.of());
    }

    public void write(final FriendlyByteBuf buffer) {
        buffer.m_178355_(this.words, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130070_);
        buffer.m_178355_(this.voice, FriendlyByteBuf::m_130070_,
                (buf, lines) -> buf.m_178352_(lines, FriendlyByteBuf::m_130070_));
        // The tuning goes as its config json, so every knob travels as it was loaded.
        final byte[] tuning = Config.GSON.toJson(this.tuning).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        buffer.m_130087_(tuning);
    }

    public static HouseTerms read(final FriendlyByteBuf buffer) {
        final Map<String, String> words = buffer.m_178374_(LinkedHashMap::new, FriendlyByteBuf::m_130277_,
                FriendlyByteBuf::m_130277_);
        final Map<String, List<String>> voice = buffer.m_178374_(LinkedHashMap::new, FriendlyByteBuf::m_130277_,
                buf -> List.copyOf(buf.m_178366_(FriendlyByteBuf::m_130277_)));
        final String json = new String(buffer.m_130052_(), java.nio.charset.StandardCharsets.UTF_8);
        final GreedHouseTuning tuning = Config.GSON.fromJson(json, GreedHouseTuning.class);
        tuning.fillMissing();
        return new HouseTerms(Map.copyOf(words), Map.copyOf(voice), tuning);
    }
}
