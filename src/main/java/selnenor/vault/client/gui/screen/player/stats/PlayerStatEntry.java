package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.gear.attribute.VaultGearAttribute;

import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;

/**
 * One compact player stat.
 * The stat is {@link #isAvoidance avoidance} when it carries a non-empty list of avoided effects.
 *
 * @param key stat id
 * @param fullName display name
 * @param attribute the gear attribute this stat is, or null
 * @param color the number's color
 * @param value current value
 * @param cap maximum value, or null
 * @param format value → text
 * @param description description text
 * @param avoidedEffects effects this stat avoids; empty for ordinary stats
 */
public record PlayerStatEntry(String key, String fullName, @Nullable VaultGearAttribute<?> attribute,
                              int color, DoubleSupplier value, @Nullable DoubleSupplier cap,
                              DoubleFunction<String> format, Supplier<String> description,
                              List<MobEffect> avoidedEffects) {

    public PlayerStatEntry withCap(DoubleSupplier cap) {
        // A copy with only the cap replaced. The original entry is unchanged.
        return new PlayerStatEntry(key, fullName, attribute, color, value, cap, format, description, avoidedEffects);
    }

    public PlayerStatEntry withName(String fullName) {
        // A copy with only the display name replaced. Key and attribute stay the same.
        return new PlayerStatEntry(key, fullName, attribute, color, value, cap, format, description, avoidedEffects);
    }

    public boolean isAvoidance() {
        // avoidedEffects must be non-null, or this throws. An empty list, not null, marks an
        // ordinary stat.
        return !avoidedEffects.isEmpty();
    }
}
