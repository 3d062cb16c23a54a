package selnenor.vault.core.vault.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.Alignment;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws vault modifier icons from the modifier atlas.
 */
@OnlyIn(Dist.CLIENT)
public final class ModifiersRenderer {
    private static final int ICON_SIZE = 16;
    private static final int GAP = 2;

    private ModifiersRenderer() {
    }

    public static ResourceLocation iconAtlasLocation() {
        return ModTextureAtlases.MODIFIERS.get().getAtlasResourceLocation();
    }

    /**
     * The modifier's icon in the atlas, or null when it has none.
     */
    @Nullable
    public static TextureAtlasSprite iconSprite(VaultModifier<?> modifier) {
        return modifier.getIcon().map(icon -> ModTextureAtlases.MODIFIERS.get().getSprite(icon)).orElse(null);
    }

    /**
     * Draws the stacks' icons in a row at the given scale, placed by the alignment around the
     * pose's origin, each with its stack count when above one. Drawn with depth testing, so they
     * sit right in the world (on a block, a name tag ...).
     */
    public static void renderVaultModifiersWithDepth(List<VaultModifierStack> stacks, PoseStack poseStack, float scale, Alignment alignment) {
        if (stacks.isEmpty()) {
            return;
        }

        int width = stacks.size() * (ICON_SIZE + GAP) - GAP;
        float x = switch (alignment.getHorizontal()) {
            case LEFT -> 0.0F;
            case CENTER -> -width / 2.0F;
            case RIGHT -> -width;
        };
        float y = switch (alignment.getVertical()) {
            case TOP -> 0.0F;
            case MIDDLE -> -ICON_SIZE / 2.0F;
            case BOTTOM -> -ICON_SIZE;
        };

        Font font = Minecraft.m_91087_().f_91062_;
        RenderSystem.m_69482_();
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(x, y, 0.0D);
        RenderSystem.m_157456_(0, iconAtlasLocation());

        int offset = 0;

        for (VaultModifierStack stack : stacks) {
            TextureAtlasSprite sprite = iconSprite(stack.getModifier());

            if (sprite != null) {
                RenderSystem.m_157456_(0, iconAtlasLocation());
                GuiComponent.m_93200_(poseStack, offset, 0, 0, ICON_SIZE, ICON_SIZE, sprite);
            }

            if (stack.getSize() > 1) {
                String count = String.valueOf(stack.getSize());
                font.m_92750_(poseStack, count, offset + ICON_SIZE - font.m_92895_(count), ICON_SIZE - font.f_92710_ + 1, 0xFFFFFFFF);
            }

            offset += ICON_SIZE + GAP;
        }

        poseStack.m_85849_();
    }
}
