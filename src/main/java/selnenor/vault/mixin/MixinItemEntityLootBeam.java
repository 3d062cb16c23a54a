package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.lootbeam.LootBeamRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A dropped item on the ground gets its loot beam right after the item is drawn (LootBeams decides whether it shows).
 */
@Mixin(ItemEntityRenderer.class)
public class MixinItemEntityLootBeam {

    @Inject(method = "render", at = @At("TAIL"))
    private void theVault$renderLootBeam(ItemEntity drop, float entityYaw, float partialTick, PoseStack poseStack,
                                         MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        LootBeamRenderer.renderOnGround(drop, partialTick, poseStack, buffer);
    }
}
