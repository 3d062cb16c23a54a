/*
 * Resolves a player's potion tier by checking each configured tier against the player's research
 * tree; tierOf and slotCountOf both build on tierIndexOf.
 */
package selnenor.vault.item.bottle;

import selnenor.vault.config.PotionConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.StageManager;

import net.minecraft.world.entity.player.Player;

/**
 * The tier a player's potions are built at: the highest configured tier whose
 * research is unlocked or that needs none.
 */
public final class PotionTiers {

    private PotionTiers() {
    }

    /**
     * Tier 0 is never checked and is the fallback; the loop keeps the last qualifying index, so
     * with tiers 0–2 where only tier 1 is researched, the result is 1.
     */
    public static int tierIndexOf(Player player) {
        ResearchTree researches = StageManager.getResearchTree(player);
        int tierIndex = 0;
        for (int i = 1; i < ModConfigs.POTION.getTierCount(); i++) {
            String research = ModConfigs.POTION.getTier(i).getResearch();
            // A tier with no research always qualifies, even above a locked one.
            if (research == null || researches.isResearched(research)) {
                tierIndex = i;
            }
        }
        return tierIndex;
    }

    public static PotionConfig.Tier tierOf(Player player) {
        return ModConfigs.POTION.getTier(tierIndexOf(player));
    }

    public static int slotCountOf(Player player) {
        return tierOf(player).getSlots();
    }
}
