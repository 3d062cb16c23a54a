package selnenor.vault.entity.entity;

import selnenor.vault.init.ModEffects;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The visual "look" of an effect cloud, exposed via {@link EffectCloudVisual#getLook()} and
 * encoded as a byte with {@link #toByte()} / {@link #fromByte(byte)}.
 */
public enum EffectCloudLook {
    /**
     * The ordinal is the encoded byte. Add new looks at the end, because reordering changes how
     * stored bytes decode.
     */
    PLAIN,    // no recognised effect
    TOXIC,
    FROST,
    HEAL,
    FEAR,
    BLOOD,
    EMBER;

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final EffectCloudLook[] LOOKS = values();

    /** Map an effect list to a look, based on its first effect. */
    public static EffectCloudLook of(List<MobEffectInstance> effects) {
        // Only the first effect decides the look. An empty list gives PLAIN.
        return effects.isEmpty() ? PLAIN : of(effects.get(0).m_19544_());
    }

    /** Per-effect mapping; unrecognised effects give PLAIN. */
    public static EffectCloudLook of(MobEffect effect) {
        if (effect == MobEffects.f_19614_ || effect == ModEffects.NOVA_DOT) {
            return TOXIC;
        }
        if (effect == ModEffects.CHILLED || effect == MobEffects.f_19597_) {
            return FROST;
        }
        if (effect == MobEffects.f_19601_ || effect == MobEffects.f_19605_) {
            return HEAL;
        }
        if (effect == ModEffects.TAUNT_REPEL_MOB) {
            return FEAR;
        }
        if (effect == ModEffects.BLEED) {
            return BLOOD;
        }
        return PLAIN;
    }

    public byte toByte() {
        // This fits in a byte while there are fewer than 128 constants.
        return (byte) ordinal();
    }

    /** Decodes the byte back into a look. Out-of-range bytes fall back to PLAIN. */
    public static EffectCloudLook fromByte(byte look) {
        return (look < 0 || look >= LOOKS.length) ? PLAIN : LOOKS[look];
    }
}
