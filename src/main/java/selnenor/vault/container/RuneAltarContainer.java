/*
 * Slotless menu for the rune altar; provider builds it for a position with a fixed title. m_6875_
 * returns true only while the block at that position is RUNE_PILLAR and the player is within 24
 * blocks of the block's centre. summon passes the fed rune counts and sealed indices to each
 * RuneBossObjective of the player's vault until one succeeds.
 */
package selnenor.vault.container;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModContainers;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RuneAltarContainer extends AbstractContainerMenu {

    /**
     * Kept squared so it compares to a squared distance with no square root: 24 * 24 = 576, a
     * 24-block reach.
     */
    private static final double MAX_USE_DISTANCE_SQR = 24.0 * 24.0;

    private final BlockPos pos;

    public RuneAltarContainer(int windowId, Inventory inventory, BlockPos pos) {
        super(ModContainers.RUNE_ALTAR_CONTAINER, windowId);
        this.pos = pos;
    }

    public static MenuProvider provider(BlockPos pos) {
        return new MenuProvider() {
            @Override
            public Component m_5446_() {
                return new TextComponent("Rune Altar");
            }

            @Override
            public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                return new RuneAltarContainer(windowId, inventory, pos);
            }
        };
    }

    public BlockPos getPos() { return pos; }

    @Override
    public boolean m_6875_(Player player) {
        // Measured to the block's centre, hence the 0.5 offsets; e.g. pos (10, 64, 10) gives the
        // point (10.5, 64.5, 10.5).
        return player.f_19853_.m_8055_(pos).m_60713_(ModBlocks.RUNE_PILLAR)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= MAX_USE_DISTANCE_SQR;
    }

    /**
     * Lets each {@link RuneBossObjective} of the vault owning the player's
     * {@link VirtualWorld} try to summon the boss at this altar; the first
     * one that succeeds ends the search.
     */
    public void summon(ServerPlayer player, Map<String, Integer> fedCounts, List<Integer> fedSealedIndices) {
        // Outside a VirtualWorld there is no vault to look up, so the call does nothing.
        if (!(player.f_19853_ instanceof VirtualWorld world)) return;
        ServerVaults.get(world).ifPresent(vault -> {
            for (RuneBossObjective objective : vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class)) {
                if (objective.summon(world, vault, player, this.pos, fedCounts, fedSealedIndices)) {
                    // Close the container once the summon succeeded
                    player.m_6915_();
                    // Leaves only the lambda, which is enough since the loop is its last
                    // statement; later objectives are not tried.
                    return;
                }
            }
        });
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots, shift-clicks never move anything.
        return ItemStack.f_41583_;
    }
}
