/*
 * Draws a colored gradient behind a vault gear item's 16x16 slot, tinted by the rarity read from
 * the stack's cached gear data. Non-gear stacks, stacks with no rarity and SCRAPPY gear get no
 * highlight.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.math.Matrix4f;

import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.VaultGearItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.GuiUtils;

@OnlyIn(Dist.CLIENT)
public class GearRarityRenderer {

    public static void renderRarityHighlight(PoseStack matrixStack, ItemStack stack, int xPosition, int yPosition) {
        if (!(stack.m_41720_() instanceof VaultGearItem)) {
            return;
        }

        VaultGearRarity rarity = GearDataCache.of(stack).getRarity();
        if(rarity == null || rarity == VaultGearRarity.SCRAPPY) {
            return;
        }
        // OR-ing in 0xFF000000 makes the color fully opaque whatever alpha the rarity color
        // carried; for example 0x00FF00 becomes 0xFF00FF00.
        int color = 0xFF000000 | rarity.getColor().m_131265_();

        RenderSystem.m_69465_();
        matrixStack.m_85836_();
        matrixStack.m_85837_(0.0D, 0.0D, 100.0D);
        Matrix4f matrix = matrixStack.m_85850_().m_85861_(); // get matrix for translucent render

        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder vertexBuffer = tessellator.m_85915_();
        MultiBufferSource.BufferSource renderType = MultiBufferSource.m_109898_(vertexBuffer);

        // The gradient runs from 0, which is fully transparent, to the opaque rarity color across
        // the 16x16 square starting at xPosition, yPosition.
        GuiUtils.drawGradientRect(matrix, -99, xPosition, yPosition, xPosition + 16, yPosition + 16,
                0, color);
        renderType.m_109911_(); // draw all custom render types

        matrixStack.m_85849_();
        RenderSystem.m_69482_();
    }

}
