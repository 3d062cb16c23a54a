/*
 * Advances a quest once a player's total spent prestige points reach a number taken from the
 * quest's target id. The check runs by polling player ticks, and the public SPEND_PRESTIGE_POINT
 * constant is the type key passed to the base quest.
 */
package selnenor.vault.quest.type;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SpendPrestigePointQuest extends Quest {

    public static final String SPEND_PRESTIGE_POINT = "spend_prestige_point";

    public SpendPrestigePointQuest(String title, String description, DescriptionData presentation,
        ResourceLocation icon, ResourceLocation targetId,
        float targetProgress, String unlockedBy, QuestReward reward) {

        super(
            SPEND_PRESTIGE_POINT, title, description, presentation, icon, targetId, targetProgress,
            unlockedBy, reward
        );
    }

    @SubscribeEvent
    public void checkPastLevel(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Checks run only in the END phase and only when f_19797_ is a multiple of 100.
        if (event.phase != TickEvent.Phase.END || player.f_19797_ % 100 != 0) {
            return;
        }

        int currentSpent = PlayerVaultStatsData.get(player.m_183503_())
            .getVaultStats(player)
            .getTotalSpentPrestigePoints();
        int targetSpent;

        try {
            // The target is parsed from the target id's m_135815_ part on every check, so an id of
            // "the_vault:5" gives a target of 5.
            targetSpent = Integer.parseInt(this.targetId.m_135815_());
        } catch (NumberFormatException exception) {
            // A non-numeric value logs this error and returns on every check, so the quest never
            // advances.
            VaultMod.LOGGER.error(
                "Attempted to parse a spent prestige points via ID in Level Up quest and the value was not a number. FIX IT (eg. \"the_vault:5\")");
            return;
        }

        // Every check that finds the total at or above the target calls progress with 1. For
        // example, 7 points spent against a target of 5 qualifies.
        if (currentSpent >= targetSpent) {
            this.progress(player, 1f);
        }
    }

    @Override
    public MutableComponent getTypeDescription() {
        return new TextComponent("Spend Prestige Points");
    }
}
