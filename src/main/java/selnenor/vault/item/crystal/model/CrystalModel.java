/*
 * Abstract base for drawing crystal items on the client. Subclasses render the item for a stack
 * and give the crystal's block color; as ISerializable over CompoundTag and JsonObject, they also
 * read and write NBT and JSON.
 */
package selnenor.vault.item.crystal.model;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public abstract class CrystalModel implements ISerializable<CompoundTag, JsonObject> {
    public CrystalModel() { }

    public abstract void renderItem(SpecialItemRenderer itemRenderer, CrystalData data, ItemStack stack, ItemTransforms.TransformType transformType, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int combinedOverlay);

    /**
     * Receives partialTicks, so an implementation can vary the color over time.
     */
    public abstract int getBlockColor(CrystalData data, float partialTicks);
}
