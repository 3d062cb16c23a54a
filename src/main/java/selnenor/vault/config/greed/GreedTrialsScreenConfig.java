package selnenor.vault.config.greed;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.init.ModConfigs;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Config for Greed Trials warning screen tier descriptions.
 * Allows server owners to customize what's shown for each Greed tier.
 * Supports per-locale overrides.
 */
public class GreedTrialsScreenConfig extends Config {

    @Expose
    private double greedTierDifficultyIncrement = 0.5;

    @Expose
    private List<String> trialWarningText = new ArrayList<>();

    @Expose
    private Map<String, List<JsonElement>> tierDescriptions = new LinkedHashMap<>();

    /** Cache of locale-specific configs */
    private final Map<String, GreedTrialsScreenConfig> localizedConfigs = new HashMap<>();

    @Override
    public String getName() {
        return "greed/trials_screen";
    }

    /**
     * Colour strings are replaced in the JSON before any tier line is turned into a component.
     * Locales are loaded into the instance returned by super.readConfig, not into this one.
     */
    @Override
    public <T extends Config> T readConfig() {
        GreedTrialsScreenConfig config = super.readConfig();

        // Apply color string replacements
        for (List<JsonElement> lines : config.tierDescriptions.values()) {
            for (JsonElement line : lines) {
                ModConfigs.COLORS.replaceColorStrings(line);
            }
        }

        // Load locale variants
        config.loadLocaleVariants();

        return (T) config;
    }

    /**
     * Loads all locale variants for this config.
     */
    private void loadLocaleVariants() {
        // A missing locale file is skipped quietly. A file that fails to parse is logged and
        // skipped, so one bad locale never stops the others from loading.
        for (String locale : SUPPORTED_LOCALES) {
            File localeFile = getLocalizedConfigFile(locale);
            if (!localeFile.exists()) {
                continue;
            }

            try (FileReader reader = new FileReader(localeFile, StandardCharsets.UTF_8)) {
                // Locale files are parsed straight with Gson, without going through readConfig, so
                // they get no reset defaults and load no nested locales.
                GreedTrialsScreenConfig localeConfig = getGson().fromJson(reader, GreedTrialsScreenConfig.class);
                if (localeConfig != null) {
                    // Apply color string replacements
                    for (List<JsonElement> lines : localeConfig.tierDescriptions.values()) {
                        for (JsonElement line : lines) {
                            ModConfigs.COLORS.replaceColorStrings(line);
                        }
                    }

                    this.localizedConfigs.put(locale, localeConfig);
                    VaultMod.LOGGER.info("Loaded {} locale for {}", locale, getName());
                }
            } catch (Exception e) {
                VaultMod.LOGGER.warn("Failed to load locale {} for config {}", locale, getName(), e);
            }
        }
    }

    /**
     * Gets the locale-specific tier description for the given tier, or falls back to default.
     */
    public List<MutableComponent> getTierDescription(int tier) {
        // Try locale-specific first
        String locale = getClientLocale();
        // en_us never checks the locale map. An unknown locale, or a locale with no lines for this
        // tier, falls back to the default lines.
        if (!"en_us".equals(locale)) {
            GreedTrialsScreenConfig localeConfig = this.localizedConfigs.get(locale);
            if (localeConfig != null) {
                List<MutableComponent> localized = localeConfig.buildTierDescription(tier);
                if (!localized.isEmpty()) {
                    return localized;
                }
            }
        }

        // Fallback to default (en_us)
        return buildTierDescription(tier);
    }

    /**
     * Builds tier description lines from this config's tierDescriptions map.
     */
    private List<MutableComponent> buildTierDescription(int tier) {
        // Tiers are keyed by their decimal string, so tier 3 reads the "3" entry. A tier with no
        // entry yields an empty list, never null.
        List<JsonElement> elements = this.tierDescriptions.get(String.valueOf(tier));
        if (elements == null) {
            return Collections.emptyList();
        }

        List<MutableComponent> components = new ArrayList<>();
        for (JsonElement element : elements) {
            // Entries that deserialize to null are dropped, so the result can be shorter than the
            // configured list.
            MutableComponent comp = Component.Serializer.m_130691_(element);
            if (comp != null) {
                components.add(comp);
            }
        }
        return components;
    }

    public List<String> getTrialWarningText() {
        // Try locale-specific first
        String locale = getClientLocale();
        if (!"en_us".equals(locale)) {
            GreedTrialsScreenConfig localeConfig = this.localizedConfigs.get(locale);
            // A locale list that is null or empty does not replace the default text.
            if (localeConfig != null && localeConfig.trialWarningText != null && !localeConfig.trialWarningText.isEmpty()) {
                return localeConfig.trialWarningText;
            }
        }
        // The stored list itself is returned, not a copy, so changes by a caller alter the config.
        return this.trialWarningText != null ? this.trialWarningText : Collections.emptyList();
    }

    /**
     * Get the difficulty increment per Greed tier.
     *
     * @return Multiplier increment per Greed tier (e.g., 0.5 = +50% per tier)
     */
    public double getGreedTierDifficultyIncrement() {
        return this.greedTierDifficultyIncrement;
    }

    /**
     * Get the percentage-based difficulty increase for a specific Greed tier.
     * E.g., at tier 1, returns 50 if increment is 0.5.
     */
    public int getDifficultyPercent(int tier) {
        // The cast truncates toward zero: tier 3 at 0.5 gives 150, and tier 1 at 0.333 gives 33.
        return (int) (tier * this.greedTierDifficultyIncrement * 100);
    }

    @Override
    protected void reset() {
        this.greedTierDifficultyIncrement = 0.5; // Default: 50% per Greed tier

        // Each entry is one line. The empty strings are kept as entries of their own.
        this.trialWarningText = new ArrayList<>();
        this.trialWarningText.add("You are about to enter the Greed Trial.");
        this.trialWarningText.add("");
        this.trialWarningText.add("This is a survival challenge where you will");
        this.trialWarningText.add("face increasingly powerful enemies. Your gear");
        this.trialWarningText.add("and abilities will be tested to their limit.");
        this.trialWarningText.add("");
        this.trialWarningText.add("There is no escape once you begin.");
        this.trialWarningText.add("Are you prepared?");

        // No tier has a description by default, so getTierDescription returns an empty list until
        // tiers are configured.
        this.tierDescriptions = new LinkedHashMap<>();
    }
}
