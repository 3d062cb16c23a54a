/*
 * Picks the chest texture for the block of the rendered state from NORMAL_MATERIAL_MAP, which the
 * static block fills once; a block missing from the map draws nothing. One model is baked per
 * renderer from MOSSY_LOCATION and reused for every chest. Each draw resets the model to closed,
 * turns it to the state's FACING (south when the state has none) and draws it through the
 * material's vertex consumer. Plain and placeable variants of a chest share one texture name.
 */
package selnenor.vault.block.render;

import selnenor.vault.VaultMod;
import selnenor.vault.block.model.VaultChestModel;
import selnenor.vault.init.ModBlocks;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the vault chests with the vault chest model and the texture of each chest block
 * (NORMAL_MATERIAL_MAP), turned to the chest's facing.
 */
public class VaultChestRenderer<T extends ChestBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Keys are block instances and the map is public and mutable. Several blocks share a texture:
     * GREED_STORAGE_CHEST, TREASURE_CHEST and TREASURE_CHEST_PLACEABLE all use "treasure".
     */
    public static final Map<Block, Material> NORMAL_MATERIAL_MAP = new HashMap<>();

    static {
        put(ModBlocks.WOODEN_CHEST, "wooden");
        put(ModBlocks.WOODEN_CHEST_PLACEABLE, "wooden");
        put(ModBlocks.GILDED_CHEST, "gilded");
        put(ModBlocks.GILDED_CHEST_PLACEABLE, "gilded");
        put(ModBlocks.LIVING_CHEST, "living");
        put(ModBlocks.LIVING_CHEST_PLACEABLE, "living");
        put(ModBlocks.ORNATE_CHEST, "ornate");
        put(ModBlocks.ORNATE_CHEST_PLACEABLE, "ornate");
        put(ModBlocks.TREASURE_CHEST, "treasure");
        put(ModBlocks.TREASURE_CHEST_PLACEABLE, "treasure");
        put(ModBlocks.ALTAR_CHEST_PLACEABLE, "altar");
        put(ModBlocks.HARDENED_CHEST, "hardened");
        put(ModBlocks.HARDENED_CHEST_PLACEABLE, "hardened");
        put(ModBlocks.ENIGMA_CHEST, "enigma");
        put(ModBlocks.ENIGMA_CHEST_PLACEABLE, "enigma");
        put(ModBlocks.FLESH_CHEST, "flesh");
        put(ModBlocks.FLESH_CHEST_PLACEABLE, "flesh");
        put(ModBlocks.GILDED_STRONGBOX, "gilded_strongbox");
        put(ModBlocks.LIVING_STRONGBOX, "living_strongbox");
        put(ModBlocks.ORNATE_STRONGBOX, "ornate_strongbox");
        put(ModBlocks.GREED_STORAGE_CHEST, "treasure");
        put(ModBlocks.GREED_CHEST, "greed");
    }

    private static void put(Block block, String name) {
        // Worked: "gilded_strongbox" becomes entity/chest/gilded_strongbox_chest on the chest
        // sheet. A second put for the same block replaces the first.
        NORMAL_MATERIAL_MAP.put(block, new Material(Sheets.f_110740_, VaultMod.id("entity/chest/" + name + "_chest")));
    }

    private final VaultChestModel model;

    public VaultChestRenderer(BlockEntityRendererProvider.Context context) {
        // All chests drawn by this renderer use the layer baked from MOSSY_LOCATION.
        this.model = new VaultChestModel(context.m_173582_(VaultChestModel.MOSSY_LOCATION));
    }

    @Override
    public void m_6922_(T chest, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        BlockState state = chest.m_58900_();
        // The lookup uses the state's block, so the same block entity type can draw different
        // textures depending on which block it sits in.
        Material material = NORMAL_MATERIAL_MAP.get(state.m_60734_());
        if (material == null) {
            return;
        }
        // States without the FACING property fall back to south.
        Direction facing = state.m_61138_(ChestBlock.f_51478_) ? state.m_61143_(ChestBlock.f_51478_) : Direction.SOUTH;
        // The model is shared and keeps its lid fields, so both are reset here; this renderer
        // therefore always draws the lid closed.
        this.model.setOpened(false);
        this.model.setLidAngle(0.0F);
        // The material's consumer uses the same render-type factory that VaultChestModel passes to
        // its superclass.
        VertexConsumer vertexConsumer = material.m_119194_(buffer, RenderType::m_110452_);
        poseStack.m_85836_();
        // Moving to the block centre, turning, and moving back makes the chest turn in place
        // instead of around a corner.
        poseStack.m_85837_(0.5D, 0.5D, 0.5D);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-facing.m_122435_()));
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        // The tint is full white with full alpha, so the texture shows unchanged.
        this.model.m_7695_(poseStack, vertexConsumer, combinedLight, combinedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }
}
