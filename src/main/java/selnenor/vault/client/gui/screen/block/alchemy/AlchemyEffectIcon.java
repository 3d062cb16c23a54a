package selnenor.vault.client.gui.screen.block.alchemy;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the bottle sprite an effect shows on its cards.
 */
@OnlyIn(Dist.CLIENT)
public final class AlchemyEffectIcon {
    /** Icon size in pixels at scale 1. */
    public static final int SIZE = 16;
    /**
     * Only drawEmptyBottle uses this sprite; effect icons use the card sprite for their effect.
     */
    private static final ResourceLocation BOTTLE = VaultMod.id("item/vault_potion/vial");

    private AlchemyEffectIcon() {}

    /** {@code x}/{@code y} is the top-left corner; the icon draws {@code SIZE} pixels square. */
    public static void draw(OptionsCanvas canvas, PotionEffect effect, float x, float y, float scale, IconLook look) {
        drawSprite(canvas, PotionEffectDisplay.cardIconSpriteOf(effect), x, y, scale, look);
    }

    /** Draws the bare bottle sprite. */
    public static void drawEmptyBottle(OptionsCanvas canvas, float x, float y, float scale, IconLook look) {
        drawSprite(canvas, BOTTLE, x, y, scale, look);
    }

    private static void drawSprite(OptionsCanvas canvas, ResourceLocation spriteId, float x, float y, float scale, IconLook look) {
        // Sprites come from the atlas named by InventoryMenu.f_39692_, so both sprite ids must
        // live in that atlas.
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_);

        // Scale about the icon's own center.
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // Move to the center, scale, then move back half a size. Scale 2 at x = 10 covers 2 to 34
        // around center 18.
        pose.m_85837_(x + SIZE / 2F, y + SIZE / 2F, 0);
        pose.m_85841_(scale, scale, 1F);
        pose.m_85837_(-SIZE / 2F, -SIZE / 2F, 0);

        // Drawn at the local origin; all placement comes from the pose set above.
        canvas.atlasSpriteTiled(atlas.apply(spriteId), 0, 0, SIZE, SIZE, look);
        // Pops the push above, so the scale does not leak into later drawing.
        pose.m_85849_();
    }
}
