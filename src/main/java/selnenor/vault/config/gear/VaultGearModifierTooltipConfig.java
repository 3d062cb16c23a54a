/*
 * Holds tooltip text for gear modifiers, keyed by resource location, from a base config plus
 * optional per-locale files. readConfig lets the superclass deserialize the base file, then loads
 * every supported locale's file into a separate map. getTooltip looks in the client locale's map
 * first and otherwise uses the base map.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class VaultGearModifierTooltipConfig extends Config {

    @Expose
    private Map<ResourceLocation, String> tooltips;

    /**
     * Not marked with Expose, so it is never written out; loadLocaleVariants is what fills it,
     * keyed by locale code.
     */
    private final Map<String, Map<ResourceLocation, String>> localizedTooltips = new HashMap<>();

    @Override
    public String getName() {
        return "gear/modifier_tooltips";
    }

    @Override
    public <T extends Config> T readConfig() {
        VaultGearModifierTooltipConfig config = super.readConfig();
        // Runs on the instance the superclass returned, so the locale maps end up on the object
        // callers actually get.
        config.loadLocaleVariants();
        return (T) config;
    }

    private void loadLocaleVariants() {
        for (String locale : SUPPORTED_LOCALES) {
            java.io.File localeFile = getLocalizedConfigFile(locale);
            // A missing locale file is skipped; a parse failure is logged below and only that
            // locale is left out.
            if (!localeFile.exists()) continue;
            try (java.io.FileReader reader = new java.io.FileReader(localeFile, java.nio.charset.StandardCharsets.UTF_8)) {
                VaultGearModifierTooltipConfig localeConfig = getGson().fromJson(selnenor.vault.config.ConfigPatches.patchedReader(localeFile.getPath(), reader), VaultGearModifierTooltipConfig.class);
                // A locale file with no tooltips entry adds nothing, so lookups for that locale
                // use the base map.
                if (localeConfig != null && localeConfig.tooltips != null) {
                    this.localizedTooltips.put(locale, localeConfig.tooltips);
                }
            } catch (Exception e) {
                selnenor.vault.VaultMod.LOGGER.warn("Failed to load locale {} for config {}", locale, getName(), e);
            }
        }
    }

    @Override
    protected void reset() {
        this.tooltips = new LinkedHashMap<>();
        this.tooltips.put(VaultMod.id("living"), "<green>This item will level up when levelling up from completing a vault");
    }

    public Optional<String> getTooltip(ResourceLocation identifier) {
        String locale = getClientLocale();
        // Non-default locales fall back to the base tooltips when no translation exists
        if (!"en_us".equals(locale)) {
            Map<ResourceLocation, String> localeMap = localizedTooltips.get(locale);
            if (localeMap != null) {
                String result = localeMap.get(identifier);
                if (result != null) return Optional.of(result);
            }
        }
        // Returns empty when the base map lacks the identifier too; under en_us the locale maps
        // are never consulted.
        return Optional.ofNullable(this.tooltips.get(identifier));
    }
}
