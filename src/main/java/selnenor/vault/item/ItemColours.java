/*
 * Looks up fixed RGB overrides for item names and beams by registry id; an unregistered or
 * unlisted item gives null, which callers must treat as no override.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Per-item colour overrides keyed by item registry id; items that aren't listed get no override.
 */
public final class ItemColours {
    private ItemColours() {}

    /** RGB per item for its name colour. */
    private static final Map<ResourceLocation, Integer> NAME_RGB = Map.of(
            VaultMod.id("star_fruit"), 0xD4F25C,
            VaultMod.id("opportunistic_focus"), 0xFFF27F,
            VaultMod.id("vault_platinum"), 0xCFE3EC,
            VaultMod.id("unique_shard"), 0xFF9440,
            VaultMod.id("vorpal_focus"), 0xFF3B30,
            VaultMod.id("mod_box"), 0x7EC8FF);

    /**
     * RGB per item for its beam colour.
     */
    private static final Map<ResourceLocation, Integer> BEAM_RGB = Map.of(
            VaultMod.id("gem_echo"), 0x7F24E6);

    @Nullable
    public static Integer nameRgbOf(Item item) {
        ResourceLocation id = item.getRegistryName();
        // A null registry id and an unlisted id both give null.
        return id == null ? null : NAME_RGB.get(id);
    }

    @Nullable
    public static Integer beamRgbOf(Item item) {
        ResourceLocation id = item.getRegistryName();
        // Only one item has a beam colour; every other item gets null.
        return id == null ? null : BEAM_RGB.get(id);
    }
}
