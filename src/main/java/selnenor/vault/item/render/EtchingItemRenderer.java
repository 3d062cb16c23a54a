/*
 * Draws the overlay model configured for an etching item's etching, on the client only. It reads
 * the etching id from the stack's gear data, looks up its config entry and renders the entry's
 * item overlay as a model; any missing link in that chain leaves the method drawing nothing.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class EtchingItemRenderer extends SpecialItemRenderer {

    /**
     * One shared renderer instance; it keeps no per-stack state, since each call reads everything
     * from the stack.
     */
    public static final EtchingItemRenderer INSTANCE = new EtchingItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        if (!(stack.m_41720_() instanceof EtchingItem)) return;

        VaultGearData data = VaultGearData.read(stack);
        if (!data.hasAttribute(ModGearAttributes.ETCHING)) return;

        ResourceLocation etching = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        if (etching == null) return;

        VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etching);
        if (entry == null) return;

        // Etchings with no overlay configured draw nothing here.
        if (entry.getItemOverlay() == null) return;

        // The overlay resource becomes a model location, which renderModel draws with the caller's
        // transform, light and overlay values.
        ModelResourceLocation base = new ModelResourceLocation(entry.getItemOverlay());
        this.renderModel(base, 0x00FFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
    }
}
