/*
 * Draws nothing unless the tile is initialized, has a non-empty offer and has a level. The offer
 * spins with level time, its name is written above it through renderName, and the price line comes
 * from the currency stack. When a local player exists, that stack is first passed through a
 * ShopPedestalPriceEvent on the Forge bus so listeners can change the shown cost. renderName is
 * static and works only on the pose and buffer it is given.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.ShopPedestalBlockTile;
import selnenor.vault.event.event.ShopPedestalPriceEvent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws a shop pedestal's offer turning above it, with the offer's name and its price written
 * over it. renderName is shared by the other pedestal-like renderers.
 */
public class ShopPedestalBlockTileRenderer implements BlockEntityRenderer<ShopPedestalBlockTile> {
    /**
     * Text units shrink to 0.02 of a block.
     */
    private static final float NAME_SCALE = 0.02F;

    public ShopPedestalBlockTileRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ShopPedestalBlockTile tile, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        ItemStack offer = tile.getOfferStack();
        // The level check also guards the time read below, which would otherwise dereference a
        // null level.
        if (!tile.isInitialized() || offer.m_41619_() || tile.m_58904_() == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Adding partialTick to the game time makes the spin advance smoothly between ticks.
        float time = tile.m_58904_().m_46467_() + partialTick;
        pose.m_85836_();
        pose.m_85837_(0.5D, 1.2D, 0.5D);
        // A nested pose keeps the spin on the item only; the names drawn afterwards are not turned
        // by it.
        pose.m_85836_();
        // Doubling the time doubles the spin rate: at time 45 the angle argument is 90.
        pose.m_85845_(Vector3f.f_122225_.m_122240_(time * 2.0F));
        minecraft.m_91291_().m_174269_(offer, ItemTransforms.TransformType.GROUND, light, OverlayTexture.f_118083_, pose, buffer, 0);
        pose.m_85849_();
        // The name sits 0.6 above the 1.2 origin and the price 0.35 above it, so the price line
        // appears below the name.
        renderName(offer.m_41786_(), 0.6F, pose, buffer, light);
        ItemStack price = tile.getCurrencyStack();
        // Without a local player no event is posted and the raw currency stack is shown.
        if (minecraft.f_91074_ != null && !price.m_41619_()) {
            // The price the buy step will ask: the same event, answered here by the client-side listeners.
            ShopPedestalPriceEvent event = new ShopPedestalPriceEvent(minecraft.f_91074_, offer, price);
            MinecraftForge.EVENT_BUS.post(event);
            // Listeners may answer with an empty stack; the check below then skips the price line.
            price = event.getCost();
        }
        if (!price.m_41619_()) {
            // The count follows the name, so a cost of 12 shows as the name followed by " x12".
            renderName(price.m_41786_().m_6881_().m_130946_(" x" + price.m_41613_()), 0.35F, pose, buffer, light);
        }
        pose.m_85849_();
    }

    /** Writes the name centred above the current origin, yOffset blocks up, facing the camera. */
    public static void renderName(Component name, float yOffset, PoseStack pose, MultiBufferSource buffer, int light) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        pose.m_85836_();
        pose.m_85837_(0.0D, yOffset, 0.0D);
        pose.m_85845_(minecraft.m_91290_().m_114470_());
        // The negative x and y scale flips the text so it reads upright after the camera rotation.
        pose.m_85841_(-NAME_SCALE, -NAME_SCALE, NAME_SCALE);
        // Centring: a name 40 text units wide starts at -20.
        float x = -font.m_92852_(name) / 2.0F;
        font.m_92889_(pose, name, x, 0.0F, 0xFFFFFF);
        pose.m_85849_();
    }
}
