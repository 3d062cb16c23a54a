/*
 * Draws a floating text panel above a god altar block, and draws nothing once the altar's task is
 * completed. If the altar has a task, the task draws the panel itself through a shared renderer
 * context. Otherwise a "Waiting for activation" timer bar for the god stored in the block state is
 * shown, with a title read from the block entity's saved tag, but only when the player is within
 * seven blocks. The pose is pushed before the panel transforms and popped after drawing, so they
 * do not carry over to later rendering.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.base.GodAltarBlock;
import selnenor.vault.block.base.GodAltarTileEntity;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.task.renderer.context.GodAltarRendererContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class GodAltarRenderer implements BlockEntityRenderer<GodAltarTileEntity> {
    private final Font font;
    /**
     * The limit is 7 squared and is compared with a squared distance, so no square root is taken:
     * a player 6 blocks away (36) sees the panel, one 8 blocks away (64) does not.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 49.0;

    public GodAltarRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(GodAltarTileEntity tileEntity, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight, int combinedOverlayIn) {
        if (tileEntity.isCompleted()) {
            return;
        }
        
        Minecraft minecraft = Minecraft.m_91087_();
        // The client player is needed for the distance check below, so the method returns early if
        // it or the level is absent.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        
        Player player = minecraft.f_91074_;
        
        BlockPos blockPos = tileEntity.m_58899_();
        
        // The distance cut-off covers only the idle placeholder; a panel drawn by a task has no
        // distance check here.
        if (tileEntity.getTask() == null) {
            Vec3 playerPos = player.m_20299_(partialTicks);
            Vec3 blockCenter = Vec3.m_82512_(blockPos);
            double distanceSq = playerPos.m_82557_(blockCenter);
            
            if (distanceSq > MAX_RENDER_DISTANCE_SQ) {
                return;
            }
        }
        
        RenderSystem.m_69482_();
        
        matrixStack.m_85836_();
        
        // At 0.012 blocks per unit the panel's own units become small enough for text.
        float scale = 0.012F;
        // Moves the origin to the block's horizontal centre, 2.1 blocks above its base.
        matrixStack.m_85837_(0.5, 2.1, 0.5);
        matrixStack.m_85841_(scale, scale, scale);
        
        // Turns the panel by the camera's orientation so that it faces the viewer.
        matrixStack.m_85845_(Minecraft.m_91087_().m_91290_().m_114470_());
        matrixStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));
        // Moves the panel origin by 65 and 11 panel units, about 0.78 and 0.13 blocks at this
        // scale.
        matrixStack.m_85837_(-65.0, -11.0, 0.0);
        
        GodAltarRendererContext context = GodAltarRendererContext.forWorld(matrixStack, partialTicks, font);
        
        if (tileEntity.getTask() != null) {
            tileEntity.getTask().onRender(context);
        } else {
            VaultGod god = tileEntity.m_58900_().m_61143_(GodAltarBlock.GOD);
            context.renderTimerBar(god, "Waiting for activation");
            context.renderHeader(extractTitleFromNBT(tileEntity), true);
        }
        
        matrixStack.m_85849_();
    }
    
    /**
     * Reads the nested path taskPool, then renderer, then title from the block entity's tag; if
     * any level is missing it returns "Unknown Task".
     */
    private String extractTitleFromNBT(GodAltarTileEntity tileEntity) {
        CompoundTag nbt = tileEntity.m_187482_();
        if (nbt.m_128441_("taskPool")) {
            CompoundTag taskPool = nbt.m_128469_("taskPool");
            if (taskPool.m_128441_("renderer")) {
                CompoundTag renderer = taskPool.m_128469_("renderer");
                if (renderer.m_128441_("title")) {
                    return renderer.m_128461_("title");
                }
            }
        }
        return "Unknown Task";
    }
}
