/*
 * Applies customisation discoveries for one player. It asks the discovery config which prefixes,
 * suffixes, emblems, gear models and trails the player now qualifies for. Each one is recorded in
 * its per-world saved data, either with a broadcast or silently, depending on the announce flag.
 * Categories are processed in a fixed order: titles, emblems, models, then trails. The whole check
 * does nothing while the discovery config is not loaded.
 */
package selnenor.vault.config.customisation;

import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.world.data.DiscoveredEmblemsData;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.DiscoveredTitlesData;
import selnenor.vault.world.data.DiscoveredTrailsData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class CustomisationDiscoveryHelper {

    /**
     * The single-argument form always announces.
     */
    public static void checkDiscoveries(ServerPlayer player) {
        checkDiscoveries(player, true);
    }

    public static void checkDiscoveries(ServerPlayer player, boolean announce) {
        // Guards against calls made before the discovery config has been loaded.
        if (ModConfigs.CUSTOMISATION_DISCOVERY == null) return;

        // The saved data for titles, emblems and trails is fetched once from the level that
        // m_183503_ returns on the player. Model data is fetched later, just before its loop.
        DiscoveredTitlesData titlesData = DiscoveredTitlesData.get(player.m_183503_());
        DiscoveredEmblemsData emblemsData = DiscoveredEmblemsData.get(player.m_183503_());
        DiscoveredTrailsData trailsData = DiscoveredTrailsData.get(player.m_183503_());

        for (String prefixId : ModConfigs.CUSTOMISATION_DISCOVERY.getDiscoverablePrefixes(player)) {
            if (announce) {
                titlesData.discoverTitleAndBroadcast(player, PlayerTitlesConfig.Affix.PREFIX, prefixId);
            } else {
                // The silent path records the discovery under the player's id without any
                // broadcast.
                titlesData.discoverTitle(player.m_142081_(), PlayerTitlesConfig.Affix.PREFIX, prefixId);
            }
        }

        for (String suffixId : ModConfigs.CUSTOMISATION_DISCOVERY.getDiscoverableSuffixes(player)) {
            if (announce) {
                titlesData.discoverTitleAndBroadcast(player, PlayerTitlesConfig.Affix.SUFFIX, suffixId);
            } else {
                titlesData.discoverTitle(player.m_142081_(), PlayerTitlesConfig.Affix.SUFFIX, suffixId);
            }
        }

        for (EmblemConfig emblem : ModConfigs.CUSTOMISATION_DISCOVERY.getDiscoverableEmblems(player)) {
            if (announce) {
                emblemsData.discoverEmblemAndBroadcast(player, emblem);
            } else {
                emblemsData.discoverEmblem(player.m_142081_(), emblem);
            }
        }

        DiscoveredModelsData modelsData = DiscoveredModelsData.get(player.m_183503_());
        for (ResourceLocation modelId : ModConfigs.CUSTOMISATION_DISCOVERY.getDiscoverableGearModels(player)) {
            // Model ids that the dynamic model registries do not know are skipped entirely, so
            // they are never recorded.
            ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId).ifPresent(modelAndItem -> {
                boolean discovered = modelsData.discoverModel(player.m_142081_(), modelId);
                // Announces only when discoverModel reports true, passing the model's associated
                // item from the second half of the registry result.
                if (discovered && announce) {
                    modelsData.announceModelDiscovery(modelId, player, modelAndItem.getSecond());
                }
            });
        }

        for (String trailType : ModConfigs.CUSTOMISATION_DISCOVERY.getDiscoverableTrails(player)) {
            if (announce) {
                trailsData.discoverTrailAndBroadcast(player, trailType);
            } else {
                // Trail ids here are the lower-cased keys kept by the discovery config.
                trailsData.discoverTrail(player.m_142081_(), trailType);
            }
        }
    }
}
