/*
 * Draws a boss rune item in two layers: first a model whose path comes from the rune's modifier
 * text, then the first of the rune's stored items, drawn smaller and offset on top of it. The pose
 * changes for that second layer sit between m_85836_ and m_85849_ on the given pose stack. The
 * lighting calls around it are paired by the same condition.
 */
package selnenor.vault.item;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.tool.SpecialItemRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class BossRuneItemRenderer extends SpecialItemRenderer {

    public static final BossRuneItemRenderer INSTANCE = new BossRuneItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack,
                          @NotNull ItemTransforms.TransformType transformType,
                          @NotNull PoseStack poseStack,
                          @NotNull MultiBufferSource buffer,
                          int light,
                          int overlay) {
        // Render the bosses icon on the item
        String modifier = BossRuneItem.getModifier(stack);

        // With an empty modifier only the empty model is drawn, and the stored items are never
        // read.
        if (modifier.isEmpty()) {
            ModelResourceLocation base = new ModelResourceLocation("the_vault:boss_rune/empty#inventory");
            this.renderModel(base, 0xFFFFFF, stack, transformType, poseStack, buffer, light, overlay, null);
            return;
        }

        // The modifier is put into the model path, so a modifier "x" gives
        // the_vault:boss_rune/x#inventory.
        ModelResourceLocation base = new ModelResourceLocation("the_vault:boss_rune/%s#inventory".formatted(modifier));
        this.renderModel(base, 0xFFFFFF, stack, transformType, poseStack, buffer, light, overlay, null);

        // Render the cosmetic item
        List<ItemStack> items = BossRuneItem.getItems(stack);

        if (items.isEmpty()) {
            return;
        }

        // Only the first stored item is drawn, and any others are ignored.
        ItemStack cosmeticItemStack = items.get(0);
        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        BakedModel cosmeticItemModel = renderer.m_174264_(cosmeticItemStack, null, null, 0);

        // The same test is repeated after drawing, so the two Lighting calls always come as a pair
        // around the item render.
        if (transformType == ItemTransforms.TransformType.GUI && !cosmeticItemModel.m_7547_()) {
            Lighting.m_84930_();
        }

        poseStack.m_85836_();

        BossRuneItemRenderer.translate(poseStack, modifier);

        // Scaling comes before the translate, so the shift of (1, 0.5, 1) moves (0.75, 0.375,
        // 0.75) in the unscaled space.
        poseStack.m_85841_(0.75F, 0.75F, 0.75F);
        poseStack.m_85837_(1, 0.5f, 1);

        // Three cases: in GUI without m_111841_ there is no extra shift; outside GUI without it, z
        // moves by -0.3; with m_111841_, x moves by -0.4 and z by -0.3.
        if (transformType != ItemTransforms.TransformType.GUI && !transformType.m_111841_()) {
            poseStack.m_85837_(0, 0, -0.3f);
        } else if (transformType.m_111841_()) {
            poseStack.m_85837_(-0.4f, 0, -0.3f);
        }

        renderer.m_115143_(cosmeticItemStack, transformType, false, poseStack, buffer, light, overlay, cosmeticItemModel);

        // Only a MultiBufferSource.BufferSource has its batch for the rune's render type passed to
        // m_109912_, and this happens before lighting is restored.
        if(buffer instanceof MultiBufferSource.BufferSource src) {
            RenderType renderType = ItemBlockRenderTypes.m_109279_(stack, true);
            src.m_109912_(renderType);
        }

        if (transformType == ItemTransforms.TransformType.GUI && !cosmeticItemModel.m_7547_()) {
            Lighting.m_84931_();
        }

        // Matches the m_85836_ call above. Both early returns happen before that call, so neither
        // needs its own.
        poseStack.m_85849_();
    }

    public static void translate(PoseStack matrices, String modifier) {
    }
}
