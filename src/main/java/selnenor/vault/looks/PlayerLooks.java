package selnenor.vault.looks;

import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.DyeColor;
import selnenor.vault.world.data.DiscoveredEmblemsData;
import selnenor.vault.world.data.DiscoveredTitlesData;
import selnenor.vault.world.data.DiscoveredTrailsData;
import selnenor.vault.world.data.PatronAuraData;
import selnenor.vault.world.data.PlayerParticleTrailData;
import selnenor.vault.world.data.PlayerTitlesData;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Puts a look on a player. Each category is validated server-side: a selection for a
 * look the player has not discovered (or, for auras, has no active Patreon tier for)
 * is silently ignored.
 */
public final class PlayerLooks {

    private PlayerLooks() {}

    /**
     * @param id unequip when {@code null}.
     * @param colourIndex applied for titles, emblems and trails; ignored for auras.
     *                    An invalid index is replaced by -1.
     */
    public static void wear(final ServerPlayer player, final LooksCategory category,
            @Nullable final String id, final int colourIndex) {
        // Any out-of-range colour index becomes -1 before it reaches the stores, so callers need
        // not check it first.
        final int index = DyeColor.isValidIndex(colourIndex) ? colourIndex : -1;
        switch (category) {
            case PREFIX -> wearTitle(player, PlayerTitlesConfig.Affix.PREFIX, id, index);
            case SUFFIX -> wearTitle(player, PlayerTitlesConfig.Affix.SUFFIX, id, index);
            // If fromName yields null for the given id, the request acts as an unequip rather than
            // being rejected.
            case EMBLEM -> wearEmblem(player, id == null ? null : EmblemConfig.fromName(id), index);
            case TRAIL -> wearTrail(player, id, index);
            case AURA -> wearAura(player, id);
        }
    }

    private static void wearTitle(final ServerPlayer player, final PlayerTitlesConfig.Affix affix,
            @Nullable final String titleId, final int colourIndex) {
        final DiscoveredTitlesData discovered = DiscoveredTitlesData.get(player.m_183503_());
        // Guarded: only a title the player actually owns can be shown.
        if (titleId != null && !discovered.hasDiscoveredTitle(player.m_142081_(), affix, titleId)) {
            return;
        }
        // A null id stores the title as disabled, and the shown title is cleared below.
        discovered.setTitleEnabled(player.m_142081_(), affix, titleId != null);
        discovered.setTitleColorIndex(player.m_142081_(), affix, colourIndex);
        discovered.setSelectedTitle(player.m_142081_(), affix, titleId);
        // A null display, from an unequip or from createTitleDisplay, clears the shown title
        // instead of setting it.
        final PlayerTitlesData.TitleDisplay display = titleId == null ? null
                : discovered.createTitleDisplay(affix, titleId, colourIndex);
        if (display != null) {
            PlayerTitlesData.setTitle(player, display, affix);
        } else {
            PlayerTitlesData.clearTitle(player, affix);
        }
        // A title change must repaint the tab line immediately.
        player.refreshTabListName();
    }

    private static void wearEmblem(final ServerPlayer player, @Nullable final EmblemConfig emblem,
            final int colourIndex) {
        final DiscoveredEmblemsData discovered = DiscoveredEmblemsData.get(player.m_183503_());
        // A null emblem skips the ownership check, so unequipping always goes through.
        if (emblem != null && !discovered.hasDiscoveredEmblem(player.m_142081_(), emblem)) {
            return;
        }
        discovered.setSelectedEmblem(player.m_142081_(), emblem);
        discovered.setEmblemEnabled(player.m_142081_(), emblem != null);
        // Unequipping resets the stored colour to -1 instead of keeping the last one.
        discovered.setEmblemColorIndex(player.m_142081_(), emblem == null ? -1 : colourIndex);
        player.refreshTabListName();
    }

    private static void wearAura(final ServerPlayer player, @Nullable final String tierId) {
        final PatreonTier tier = PatronAurasConfig.tierFromId(tierId);
        // Rejects an unknown tier, a tier with no configured aura, or a tier the player's Patreon
        // does not currently cover. A null id skips all three checks.
        if (tierId != null && (tier == null || ModConfigs.PATRON_AURAS.getAura(tier) == null
                || !PatreonManager.getInstance().hasActiveTier(player.m_142081_(), tier))) {
            return;
        }
        // Also reached with a null tierId; pick then receives whatever tierFromId returned for
        // null.
        PatronAuraData.get(player.m_20194_()).pick(player, tier);
    }

    private static void wearTrail(final ServerPlayer player, @Nullable final String trailId,
            final int colourIndex) {
        final DiscoveredTrailsData discovered = DiscoveredTrailsData.get(player.m_183503_());
        final PlayerParticleTrailData worn = PlayerParticleTrailData.get(player.m_183503_());
        // Unequipping skips every check and clears both the selection record and the worn trail.
        if (trailId == null) {
            discovered.setSelectedTrail(player.m_142081_(), null, -1, false);
            worn.clearTrail(player.m_142081_());
            return;
        }
        // Guarded: must be a registered, owned (or Patreon-active) trail.
        if (ModConfigs.TRAILS.getTrail(trailId) == null || !canWearTrail(player, discovered, trailId)) {
            return;
        }
        // The selection record and the worn trail are updated together so the two stores agree;
        // colourIndex may be -1 here.
        discovered.setSelectedTrail(player.m_142081_(), trailId, colourIndex, true);
        worn.setTrail(player.m_142081_(), DyeColor.getColorByIndex(colourIndex), trailId);
    }

    /** Trails tied to a Patreon tier need that tier active; all others need to be discovered. */
    private static boolean canWearTrail(final ServerPlayer player, final DiscoveredTrailsData discovered,
            final String trailId) {
        // A trail mapped to a tier ignores discovery, so losing the tier blocks it even if it was
        // discovered.
        return PatreonTier.tierForTrail(trailId)
                .map(tier -> PatreonManager.getInstance().hasActiveTier(player.m_142081_(), tier))
                .orElseGet(() -> discovered.hasDiscoveredTrail(player.m_142081_(), trailId));
    }
}
