/*
 * Keeps a fixed list of effect ids treated as avoidable; all resolves them to registered effects
 * and isAvoidable checks an effect's registry name against it.
 */
package selnenor.vault.gear.attribute.custom.effect;

import selnenor.vault.VaultMod;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public final class AvoidableEffects {
    /**
     * The single source for both methods, so an id added here affects both.
     */
    private static final List<ResourceLocation> EFFECT_IDS = List.of(
            VaultMod.id("poison"),
            VaultMod.id("weakness"),
            VaultMod.id("wither"),
            VaultMod.id("slowness"),
            VaultMod.id("mining_fatigue"),
            ResourceLocation.parse("nausea"),
            ResourceLocation.parse("blindness"),
            VaultMod.id("hunger"),
            ResourceLocation.parse("levitation"),
            VaultMod.id("bleed"),
            VaultMod.id("chilled"),
            VaultMod.id("corruption"));

    private AvoidableEffects() {
    }

    // Effects whose ids are not registered are skipped.
    public static List<MobEffect> all() {
        // Looks up every id on each call and returns the registered effects in list order as an
        // unmodifiable list.
        return EFFECT_IDS.stream()
                .map(ForgeRegistries.MOB_EFFECTS::getValue)
                .filter(Objects::nonNull)
                .toList();
    }

    public static boolean isAvoidable(MobEffect effect) {
        // Matches by id, so namespace and path must both equal an entry.
        return EFFECT_IDS.contains(effect.getRegistryName());
    }
}
