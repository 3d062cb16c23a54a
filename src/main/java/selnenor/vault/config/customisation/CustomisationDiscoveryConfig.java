/*
 * Maps customisation ids to the discovery requirement that unlocks them, covering title prefixes,
 * title suffixes, emblems, particle trails and gear models. Lookup methods return the requirement
 * or its display text, and return null when nothing is configured for an id. The getDiscoverable
 * methods test every requirement against a player and collect the ids whose requirement passes, in
 * map iteration order. Trail ids are handled in lower case: onLoad normalises loaded keys, and
 * lookups lowercase their argument. reset fills every map with LinkedHashMaps and seeds one
 * default entry in four of them.
 */
package selnenor.vault.config.customisation;

import com.google.gson.annotations.Expose;

import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.config.Config;
import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class CustomisationDiscoveryConfig extends Config {

    /**
     * Any of these maps may be null if the loaded config omits it, so every reader below checks
     * for null first.
     */
    @Expose
    private Map<String, CustomisationDiscovery> prefixes;

    @Expose
    private Map<String, CustomisationDiscovery> suffixes;

    @Expose
    private Map<String, CustomisationDiscovery> emblems;

    @Expose
    private Map<String, CustomisationDiscovery> trails;

    /**
     * Unlike the other maps, this one is keyed by ResourceLocation, which the generic
     * getDiscoverable handles through its type parameter.
     */
    @Expose
    private Map<ResourceLocation, CustomisationDiscovery> gearModels;

    @Override
    public String getName() {
        return "customisation_discovery";
    }

    @Nullable
    public Component getRequirementText(PlayerTitlesConfig.Affix affix, String titleId) {
        CustomisationDiscovery discovery = this.getDiscovery(affix, titleId);
        if (discovery == null) return null;
        // Any affix other than PREFIX is worded "suffix", matching the map choice in getDiscovery.
        String type = affix == PlayerTitlesConfig.Affix.PREFIX ? "prefix" : "suffix";
        return discovery.getRequirementText(type);
    }

    @Nullable
    public Component getRequirementText(EmblemConfig emblem) {
        CustomisationDiscovery discovery = this.getDiscovery(emblem);
        if (discovery == null) return null;
        return discovery.getRequirementText("emblem");
    }

    @Nullable
    public Component getRequirementText(PlayerParticleTrailItem.TrailType trail) {
        // Goes through the enum constant's lower-cased name, so a constant named DUST finds the
        // seeded "dust" entry.
        return this.getTrailRequirementText(trail.name().toLowerCase(Locale.ROOT));
    }

    @Nullable
    public Component getTrailRequirementText(String trailId) {
        CustomisationDiscovery discovery = this.getTrailDiscovery(trailId);
        if (discovery == null) return null;
        return discovery.getRequirementText("trail");
    }

    @Nullable
    public CustomisationDiscovery getDiscovery(PlayerTitlesConfig.Affix affix, String titleId) {
        // A non-PREFIX affix selects the suffix map.
        Map<String, CustomisationDiscovery> map = affix == PlayerTitlesConfig.Affix.PREFIX ? this.prefixes : this.suffixes;
        return map != null ? map.get(titleId) : null;
    }

    @Nullable
    public CustomisationDiscovery getDiscovery(EmblemConfig emblem) {
        // Keyed by the enum's name(), so config keys must match constant names exactly, as the
        // seeded "STAR" does.
        return this.emblems != null ? this.emblems.get(emblem.name()) : null;
    }

    @Nullable
    public CustomisationDiscovery getTrailDiscovery(String trailId) {
        // Returns null for a null id or a missing map. The id is lower-cased to match the keys
        // that onLoad normalises.
        return this.trails != null && trailId != null ? this.trails.get(trailId.toLowerCase(Locale.ROOT)) : null;
    }

    public List<String> getDiscoverablePrefixes(ServerPlayer player) {
        return getDiscoverable(this.prefixes, player);
    }

    public List<String> getDiscoverableSuffixes(ServerPlayer player) {
        return getDiscoverable(this.suffixes, player);
    }

    public List<EmblemConfig> getDiscoverableEmblems(ServerPlayer player) {
        if (this.emblems == null) return Collections.emptyList();

        List<EmblemConfig> result = new ArrayList<>();
        // The requirement is tested before the name is resolved. Keys that EmblemConfig.fromName
        // cannot resolve are dropped even when the player qualifies.
        for (Map.Entry<String, CustomisationDiscovery> entry : this.emblems.entrySet()) {
            if (entry.getValue().test(player)) {
                EmblemConfig emblem = EmblemConfig.fromName(entry.getKey());
                if (emblem != null) {
                    result.add(emblem);
                }
            }
        }
        return result;
    }

    public List<String> getDiscoverableTrails(ServerPlayer player) {
        if (this.trails == null) return Collections.emptyList();

        List<String> result = new ArrayList<>();
        for (Map.Entry<String, CustomisationDiscovery> entry : this.trails.entrySet()) {
            // The trail must also be known to the trails config. That check runs first, so
            // requirements for unknown trails are never tested.
            if (ModConfigs.TRAILS.getTrail(entry.getKey()) != null
                    && entry.getValue().test(player)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public List<ResourceLocation> getDiscoverableGearModels(ServerPlayer player) {
        return getDiscoverable(this.gearModels, player);
    }

    /**
     * Shared by prefixes, suffixes and gear models. The result follows the map's iteration order,
     * which is insertion order for the LinkedHashMaps that reset creates.
     */
    private static <T> List<T> getDiscoverable(Map<T, CustomisationDiscovery> map, ServerPlayer player) {
        if (map == null) return Collections.emptyList();

        List<T> result = new ArrayList<>();
        for (Map.Entry<T, CustomisationDiscovery> entry : map.entrySet()) {
            if (entry.getValue().test(player)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    @Override
    protected void reset() {
        // LinkedHashMaps keep entries in insertion order, which fixes the order in which
        // discoveries are reported.
        this.prefixes = new LinkedHashMap<>();
        this.suffixes = new LinkedHashMap<>();
        this.emblems = new LinkedHashMap<>();
        this.trails = new LinkedHashMap<>();
        this.gearModels = new LinkedHashMap<>();

        this.prefixes.put("omega", new VaultLevelDiscovery(10));
        this.suffixes.put("of_doom", new VaultLevelDiscovery(25));
        this.emblems.put("STAR", new GreedTierDiscovery(1));
        this.trails.put("dust", new VaultLevelDiscovery(1));
    }

    /**
     * Rebuilds the trail map with lower-cased keys. If two keys differ only in case, the later one
     * in iteration order replaces the earlier. A missing trail map becomes empty, and the other
     * maps are left as loaded.
     */
    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.trails == null) {
            this.trails = new LinkedHashMap<>();
            return;
        }

        Map<String, CustomisationDiscovery> byLowerCaseId = new LinkedHashMap<>();
        this.trails.forEach((id, discovery) -> byLowerCaseId.put(id.toLowerCase(Locale.ROOT), discovery));
        this.trails = byLowerCaseId;
    }
}
