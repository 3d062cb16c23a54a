/*
 * Drives a greed cauldron with right clicks made as the server would handle them. The owner's
 * saved demand is rewritten to three vault diamonds. A second joined player clicks first and must
 * keep his stack, and then the owner hands in two diamonds and then five. The checks follow the
 * stack counts, the cauldron's remaining amount, the greed coins in the kit, and whether the block
 * entity matches the saved player data.
 */
package selnenor.vault.greed;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.GreedCauldronTileEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerGreedCauldronData;

import static org.junit.jupiter.api.Assertions.*;

/** The owner feeds his greed cauldron the demanded item; another player is refused. */
class GreedCauldronUseTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    /** A right click on the cauldron holding the stack, as the game makes it. */
    private static void click(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        // The click is made with the very stack object passed in, so the count left on it tells
        // the caller how much was taken.
        player.f_8941_.m_7179_(player, player.m_183503_(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void theOwnerHandsInTheDemandAndIsPaidWhileOthersAreRefused() {
        BlockPos pos = kit.place(ModBlocks.GREED_CAULDRON);
        PlayerGreedCauldronData data = PlayerGreedCauldronData.get(kit.level());
        String owner = kit.player().m_142081_().toString();
        // The owner's demand, as saved: three vault diamonds.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        saved.m_128469_("Players").m_128469_(owner).m_128359_("DemandedItem", "the_vault:vault_diamond");
        saved.m_128469_("Players").m_128469_(owner).m_128405_("RemainingAmount", 3);
        // Loading the edited tag back gives the owner a demand of three vault diamonds before the
        // block entity is read below.
        data.load(saved);
        GreedCauldronTileEntity cauldron = (GreedCauldronTileEntity) kit.tile(pos);

        ServerPlayer other = HostPlayers.join("cauldron_thief");
        try {
            ItemStack his = new ItemStack(ModItems.VAULT_DIAMOND, 2);
            click(other, pos, his);
            assertEquals(2, his.m_41613_(), "another player's cauldron takes nothing");
        } finally {
            HostPlayers.leave(other);
        }

        ItemStack two = new ItemStack(ModItems.VAULT_DIAMOND, 2);
        click(kit.player(), pos, two);
        assertEquals(0, two.m_41613_());
        // Worked through: a demand of 3 less the 2 handed in leaves 1, and no coins are paid while
        // any of the demand remains.
        assertEquals(1, cauldron.getRemainingAmount());
        assertEquals(0, kit.count(ModItems.GREED_COIN));

        ItemStack five = new ItemStack(ModItems.VAULT_DIAMOND, 5);
        click(kit.player(), pos, five);
        assertEquals(4, five.m_41613_(), "only what was left is taken");
        assertTrue(kit.count(ModItems.GREED_COIN) > 0, "the finished demand pays greed coins");
        assertTrue(data.getRemainingAmount(kit.player().m_142081_()) > 0, "the next demand is rolled");
        // The last two checks require the cauldron to show the newly rolled demand right away,
        // equal to the player data.
        assertEquals(data.getDemandedItem(kit.player().m_142081_()), cauldron.getDemandedItem());
        assertEquals(data.getRemainingAmount(kit.player().m_142081_()), cauldron.getRemainingAmount());
    }
}
