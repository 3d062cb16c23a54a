package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A vertical slab placed on the open inner face of a half vertical slab merges into a double slab. */
class VerticalSlabMergeTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void aSlabOnTheInnerFaceMakesADoubleSlab() {
        // A north half spans z 0..8, so its open face is the south one, halfway through the block.
        BlockPos pos = kit.place(ModBlocks.VERTICAL_SLAB.m_49966_());
        ItemStack stack = new ItemStack(ModBlocks.VERTICAL_SLAB);
        kit.hold(stack);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), Direction.SOUTH, pos, false);

        ((BlockItem) stack.m_41720_()).m_40576_(new BlockPlaceContext(kit.player(), InteractionHand.MAIN_HAND, stack, hit));

        assertEquals(VerticalSlabBlock.VerticalSlabType.DOUBLE, kit.level().m_8055_(pos).m_61143_(VerticalSlabBlock.TYPE));
    }
}
