/*
 * A single shared crystal model that draws nothing beyond the item model and takes the portal
 * block colour from the crystal's objective. It holds no state, so it writes an empty tag and
 * reading ignores its input.
 */
package selnenor.vault.item.crystal.model;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The plain crystal look: nothing drawn beyond the item model, and a portal of the objective's
 * colour (white without one).
 */
public class NullCrystalModel extends CrystalModel {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final NullCrystalModel INSTANCE = new NullCrystalModel();

    private NullCrystalModel() {
    }

    @Override
    public void renderItem(SpecialItemRenderer itemRenderer, CrystalData data, ItemStack stack, ItemTransforms.TransformType transformType,
                           PoseStack poseStack, MultiBufferSource buffer, int packedLight, int combinedOverlay) {
    }

    @Override
    public int getBlockColor(CrystalData data, float partialTicks) {
        return data.getObjective().getColor(partialTicks).orElse(0xFFFFFF);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Always an empty tag, since there is nothing to save.
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}
