/*
 * Checks two expertises: Companion Cooldown shortens the cooldown a hatched companion starts with,
 * and Bounty Hunter lets the player hold two bounty scrolls. BlockTestKit places blocks, holds
 * items and uses them for the player. Each test learns one expertise through learn. tearDown
 * forgets it, restores the expertise points read when the instance was built, resets the bounty
 * board and clears the kit.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CompanionIncubatorTileEntity;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.network.message.ExpertiseLevelMessage;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A learnt Companion Cooldown shortens a companion's cooldown; a learnt Bounty Hunter adds a bounty slot. */
class ExpertiseTest {

    private final BlockTestKit kit = new BlockTestKit();
    private final ServerPlayer player = kit.player();
    private final PlayerVaultStats stats = PlayerVaultStatsData.get(kit.level()).getVaultStats(this.player);
    /**
     * Read at construction, before any learning, so tearDown can put the player's points back as
     * they were.
     */
    private final int points = this.stats.getUnspentExpertisePoints();
    /**
     * Lets the expertise handler be called directly with this player as sender.
     */
    private final NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, this.player);
    /**
     * Set by learn and read by tearDown to know which expertise to forget; both tests call learn.
     */
    private String learnt;

    private void learn(String expertise) {
        // Exactly one point is granted, enough to learn one expertise.
        this.stats.setExpertisePoints(1);
        ExpertiseLevelMessage.handle(new ExpertiseLevelMessage(expertise, true), () -> this.context);
        this.learnt = expertise;
    }

    @AfterEach
    void tearDown() {
        ExpertiseLevelMessage.handle(new ExpertiseLevelMessage(this.learnt, false), () -> this.context);
        this.stats.setExpertisePoints(this.points);
        BountyBoardActions.resetBoard(this.player, true);
        this.kit.clear();
    }

    /** The cooldown, in seconds, a freshly hatched copy of the companion starts on. */
    private int cooldownOf(ItemStack hatched) {
        // A copy is held each time so the hatched stack stays unchanged between the reading before
        // and after learning.
        this.kit.hold(hatched.m_41777_());
        TestHost.run("/the_vault modify companion startcooldown");
        return CompanionItem.getCurrentCooldown(this.kit.held());
    }

    @Test
    void aLearntCompanionCooldownShortensTheCompanionsCooldown() {
        BlockPos incubator = this.kit.place(ModBlocks.COMPANION_INCUBATOR);
        ItemStack egg = new ItemStack(ModItems.COMPANION_EGG);
        // Zero remaining time lets the incubator hatch the egg on its first tick, leaving the
        // companion in slot 0.
        CompanionEggItem.setRemainingTime(egg, 0);
        this.kit.hold(egg);
        this.kit.use(incubator);
        this.kit.tick(incubator);
        ItemStack hatched = ((CompanionIncubatorTileEntity) this.kit.tile(incubator)).getInventory().m_8020_(0);
        // The cooldown is read once before learning, so the same companion gives the unshortened
        // baseline.
        int full = cooldownOf(hatched);
        learn("Companion_Cooldown");
        int shortened = cooldownOf(hatched);
        // 20 * 60 - 1 is 1199 seconds, one second short of twenty minutes.
        assertTrue(full >= 20 * 60 - 1, "a hatched companion rests at least 20 minutes: " + full);
        // A 10% cut of 1200 gives 1080, inside the window of 1020 to 1140 this check allows.
        assertTrue(shortened > full * 0.85F && shortened < full * 0.95F, "about 10% off " + full + ": " + shortened);
    }

    @Test
    void aLearntBountyHunterLetsThePlayerTakeASecondBounty() {
        learn("Bounty_Hunter");
        BlockPos table = this.kit.place(ModBlocks.BOUNTY_BLOCK);
        this.player.m_6021_(table.m_123341_() + 0.5, table.m_123342_() + 1, table.m_123343_() + 2.5);
        this.kit.use(table);
        // Every scroll on offer is taken, so the taken count is limited by the player's slots, not
        // by how many are offered.
        for (BountyScroll scroll : BountyBoardActions.boardOf(this.player).getScrolls().stream().filter(BountyScroll::isOffered).toList())
            ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(ServerboundBountyBoardActionMessage.Action.TAKE, scroll.getId()));
        assertEquals(2, BountyBoardActions.boardOf(this.player).countTakenScrolls());
    }
}
