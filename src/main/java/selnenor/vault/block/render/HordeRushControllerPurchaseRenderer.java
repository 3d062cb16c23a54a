/*
 * Draws a horde rush purchase block's offer: the purchase item spinning above the block and, when
 * the cost is positive, a shard icon with a "have/cost" counter on each of the four horizontal
 * sides. Drawing happens only for a non-empty item while a client level exists and a vault is
 * found for it. The counter compares the local player's soul shards, read from the horde rush
 * capability, with the cost, and its color shows whether the player can afford the offer.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.challenge.HordeRushControllerPurchaseBlockEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

public class HordeRushControllerPurchaseRenderer implements BlockEntityRenderer<HordeRushControllerPurchaseBlockEntity> {

    private final ItemRenderer itemRenderer;
    private final Font font;

    public HordeRushControllerPurchaseRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.m_91087_().m_91291_();
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(HordeRushControllerPurchaseBlockEntity tile, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ItemStack item = tile.getPurchaseItem();
        // A null or empty item means there is no offer, so neither the item nor the counter is
        // drawn.
        if (item == null || item.m_41619_()) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        // Outside a vault the block draws nothing.
        Vault vault = VaultUtils.getVault(Minecraft.m_91087_().f_91073_).orElse(null);
        if (vault == null) {
            return;
        }

        tile.isPurchased();

        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 1.25, 0.5);
        poseStack.m_85841_(0.75f, 0.75f, 0.75f);
        // The angle is game time mod 360 plus partialTicks, so the item turns one degree per tick
        // and completes a turn every 360 ticks, with partialTicks smoothing between ticks.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(Minecraft.m_91087_().f_91073_.m_46467_() % 360L + partialTicks));
        this.itemRenderer.m_174269_(item, ItemTransforms.TransformType.GROUND, packedLight, packedOverlay, poseStack, buffer, 0);
        poseStack.m_85849_();

        int cost = tile.getCost();
        // A cost of zero or less shows the item alone, without a counter.
        if (cost <= 0) {
            return;
        }

        ItemStack shard = new ItemStack(ModItems.BLOOD_SHARD);
        // Counts as 0 when there is no local player or the player lacks the capability.
        int playerShards = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.getCapability(ModCapabilities.HORDERUSH_DATA)
                .map(HorderushPlayerData::getSoulShards).orElse(0)
                : 0;
        String text = playerShards + "/" + cost;
        // Green when the player has at least the cost, red otherwise; for example, 3 shards
        // against a cost of 5 reads "3/5" in red.
        int color = playerShards >= cost ? 0x00FF00 : 0xFF5555;

        // Each side rotates by its direction's angle around the block center, then moves 0.5
        // outward to that face.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            poseStack.m_85836_();
            poseStack.m_85837_(0.5, 0.5, 0.5);
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(dir.m_122435_()));
            poseStack.m_85837_(0.0, 0.0, 0.5);

            // The inner push keeps the shard and text scaling local to this side, and both pushes
            // are popped at the end of each pass so transforms do not build up across sides.
            poseStack.m_85836_();
            poseStack.m_85841_(0.5f, 0.5f, 0.5f);
            itemRenderer.m_174269_(shard, ItemTransforms.TransformType.GROUND, packedLight, packedOverlay, poseStack, buffer, 0);
            // The lift of 0.5 is in the half-scaled space, so the text sits a quarter block above
            // the shard before its own 0.025 scale.
            poseStack.m_85837_(0.0, 0.5, 0.0);
            poseStack.m_85841_(0.025F, 0.025F, 0.025F);
            // Two 180-degree turns about different axes orient the text, which is centered by
            // starting at minus half its width.
            poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180));
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(180));
            font.m_92841_(new TextComponent(text), -this.font.m_92895_(text) / 2.0f, 0.0f, color, true, poseStack.m_85850_().m_85861_(), buffer, false, 0, packedLight);
            poseStack.m_85849_();
            poseStack.m_85849_();
        }
    }
}
