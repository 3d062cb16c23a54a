package selnenor.vault.container;

import selnenor.vault.block.BountyBlock;
import selnenor.vault.bounty.board.BountyScroll;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The old bounty board's menu at a bounty table: the player's active and completed bounties as the
 * board last showed them. This version's board is a screen fed by ClientboundBountyBoardMessage,
 * so nothing opens this menu.
 */
public class BountyContainer extends AbstractContainerMenu {
    private static final double MAX_TABLE_DISTANCE_SQUARED = 64.0D;

    private final BlockPos tablePos;
    private final List<BountyScroll> active = new ArrayList<>();
    private final List<BountyScroll> complete = new ArrayList<>();

    public BountyContainer(@Nullable MenuType<?> menuType, int id, BlockPos tablePos) {
        super(menuType, id);
        this.tablePos = tablePos;
    }

    public void replaceActive(List<BountyScroll> active) {
        this.active.clear();
        this.active.addAll(active);
    }

    public void replaceComplete(List<BountyScroll> complete) {
        this.complete.clear();
        this.complete.addAll(complete);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid while the table still stands and the player is within 8 blocks of its centre.
        return player.f_19853_.m_8055_(this.tablePos).m_60734_() instanceof BountyBlock
                && player.m_20275_(this.tablePos.m_123341_() + 0.5D, this.tablePos.m_123342_() + 0.5D, this.tablePos.m_123343_() + 0.5D)
                <= MAX_TABLE_DISTANCE_SQUARED;
    }
}
