/*
 * Chooses and draws the block that serves as a temple crate's body, always with the lid closed.
 * The kind number picks a tile hoard's flight block, and anything else falls back to the unique
 * crate block. The caller's pose stack decides where and how it appears.
 */
package selnenor.vault.client.render.challenge;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.thrown.LootBlockDraw;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.init.ModBlocks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TempleCrateLook {

    // Lid angle: closed.
    private static final float CLOSED_LID = 0f;

    private TempleCrateLook() {}

    /**
     * Draws the crate body for {@code kind}; the caller positions and animates it.
     */
    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int kind, int light) {
        // The lid angle is fixed, so nothing in this path ever animates it open.
        LootBlockDraw.draw(poseStack, buffers, blockOf(kind), CLOSED_LID, light);
    }

    /**
     * A kind is used only if it indexes inside RaidHoardKind.values() and that entry isTile. Any
     * other value, such as -1, a kind equal to the array length, or a non-tile entry, gets
     * UNIQUE_CRATE instead of throwing.
     */
    private static Block blockOf(int kind) {
        RaidHoardKind[] kinds = RaidHoardKind.values();
        if (kind >= 0 && kind < kinds.length && kinds[kind].isTile()) {
            return kinds[kind].requireFlightBlock();
        }
        return ModBlocks.UNIQUE_CRATE;
    }
}
