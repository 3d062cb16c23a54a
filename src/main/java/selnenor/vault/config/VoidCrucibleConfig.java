/*
 * Holds the vault theme ids and allowed block ids read from void_crucible.json; getThemeKeys
 * resolves the theme ids through VaultRegistry.THEME, logging and skipping any that are unknown.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.vault.VaultRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class VoidCrucibleConfig extends Config {

    @Expose private List<ResourceLocation> themes;
    @Expose private List<ResourceLocation> allowedBlocks;

    @Override
    public String getName() {
        return "void_crucible";
    }

    @Override
    protected void reset() {
        // Double-brace initialization creates an anonymous ArrayList subclass that is filled with
        // the three default themes.
        this.themes = new ArrayList<>() {{
            this.add(VaultMod.id("classic_vault_plastic"));
            this.add(VaultMod.id("classic_vault_ice"));
            this.add(VaultMod.id("classic_vault_ice_cave"));
        }};

        this.allowedBlocks = new ArrayList<>();
    }

    public List<ResourceLocation> getThemes() {
        return themes;
    }

    public List<ResourceLocation> getAllowedBlocks() {
        // A null list becomes a new empty list on each call, so changes made to that returned list
        // are not kept.
        return allowedBlocks == null ? new ArrayList<>() : allowedBlocks;
    }

    /**
     * The result keeps the order of themes but can be shorter when some ids do not resolve.
     */
    public List<ThemeKey> getThemeKeys() {
        List<ThemeKey> themeKeys = new ArrayList<>();
        for (ResourceLocation theme : themes) {
            ThemeKey key = VaultRegistry.THEME.getKey(theme);
            if (key == null) {
                VaultMod.LOGGER.warn("Failed to find ThemeKey for theme: {}", theme);
                continue;
            }

            themeKeys.add(key);
        }

        return themeKeys;
    }
}
