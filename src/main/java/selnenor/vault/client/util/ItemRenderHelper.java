package selnenor.vault.client.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Draws an item stack into the GUI at a point, letting the caller adjust the item's transform
 * (for example to centre it on the point). The item renderer reads RenderSystem's model-view
 * stack, so the translation and the caller's change are applied there and undone afterwards.
 */
public final class ItemRenderHelper {
    private ItemRenderHelper() {
    }

    public static void renderGuiItem(ItemStack stack, int x, int y) {
        renderGuiItem(stack, x, y, matrix -> {
        });
    }

    public static void renderGuiItem(ItemStack stack, int x, int y, Consumer<PoseStack> transform) {
        if (stack.m_41619_()) {
            return;
        }
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        modelView.m_85837_(x, y, 0.0D);
        transform.accept(modelView);
        RenderSystem.m_157182_();
        Minecraft.m_91087_().m_91291_().m_115123_(stack, 0, 0);
        modelView.m_85849_();
        RenderSystem.m_157182_();
    }
}
