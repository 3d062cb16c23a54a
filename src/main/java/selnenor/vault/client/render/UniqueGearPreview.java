/*
 * Builds and draws a preview of a unique gear entry on a square GUI canvas. createDisplayStack
 * turns a config entry into an identified, unique-rarity stack. render then picks one of two paths
 * by item type: renderItem for ordinary items, or renderArmorPiece for armour. The armour path
 * finds the piece model from the stack's gear model id and draws its base and overlay layers. Both
 * paths push the shared model-view stack, draw, flush their buffers and pop the stack again, so
 * the GUI transform is unchanged afterwards.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultArmorItem;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UniqueGearPreview {

    /**
     * Each factor times the canvas side gives a scale or offset in GUI units. With a 100-unit
     * canvas at zoom 1, items scale to 80, armour scales to 40, and the armour base sits 20 below
     * the pan-adjusted centre.
     */
    private static final float ITEM_SCALE_PER_CANVAS = 0.8F;
    private static final float ARMOR_SCALE_PER_CANVAS = 0.4F;
    private static final float ARMOR_BOTTOM_PER_CANVAS = 0.2F;
    /**
     * The resting tilt of armour previews, which is -22.5 degrees. The yaw and pitch from Pose are
     * added on top of this.
     */
    private static final float ARMOR_BASE_PITCH_RADIANS = -0.3926991F;
    private static final float ARMOR_BASE_YAW_DEGREES = -30.0F;
    private static final float ARMOR_LIFT = -2.0F;
    private static final float ARMOR_SCALE = 1.5F;
    /**
     * Per-slot vertical nudges. They are applied after the 1.5 scale, so the helmet's 0.65 becomes
     * 0.975 model units.
     */
    private static final double HELMET_LIFT = 0.65D;
    private static final double LEGGINGS_LIFT = -0.3D;
    private static final double BOOTS_LIFT = -0.9D;

    /**
     * The view transform on top of the base framing of a preview.
     *
     * @param yawDegrees   horizontal rotation
     * @param pitchDegrees vertical rotation
     * @param zoom         scale multiplier
     * @param panX         horizontal offset as a fraction of the canvas size
     * @param panY         vertical offset as a fraction of the canvas size
     */
    public record Pose(float yawDegrees, float pitchDegrees, float zoom, float panX, float panY) {
        /**
         * The identity view: no rotation, zoom 1 and no pan.
         */
        public static final Pose DEFAULT = new Pose(0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
    }

    private UniqueGearPreview() {
    }

    /**
     * Non-gear items come back as a plain stack of the entry's item. Gear stacks are marked
     * identified and unique, and are given the entry's name and a model.
     */
    public static ItemStack createDisplayStack(UniqueGearConfig.Entry entry) {
        ItemStack stack = new ItemStack(entry.getItem());
        if (stack.m_41720_() instanceof VaultGearItem) {
            VaultGearData data = VaultGearData.read(stack);
            data.setState(VaultGearState.IDENTIFIED);
            data.setRarity(VaultGearRarity.UNIQUE);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Unique");
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_NAME, entry.getName());
            // Only the first key the models map yields is used. A null or empty map leaves
            // GEAR_MODEL unset, so findArmorPiece later returns null and armour draws nothing.
            if (entry.getModels() != null && !entry.getModels().isEmpty()) {
                entry.getModels().keySet().stream()
                        .findFirst()
                        .ifPresent(model -> data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, model));
            }
            // The edits go to the read data object and only reach the stack once they are written
            // back here.
            data.write(stack);
        }
        return stack;
    }

    /**
     * Renders the stack on a square canvas of the given side length, centred on
     * ({@code centerX}, {@code centerY}) in GUI coordinates. Armour pieces are drawn as
     * 3D armour models, other items via the GUI item transform.
     */
    public static void render(ItemStack stack, float centerX, float centerY, float depth, float canvasSize, Pose pose) {
        // Pan is a fraction of the canvas. For example, panX 0.1 on a 100-unit canvas moves the
        // drawing 10 units right.
        float x = centerX + pose.panX() * canvasSize;
        float y = centerY + pose.panY() * canvasSize;

        // Armour is anchored at its bottom edge, which is pushed down by 0.2 canvas. Other items
        // stay centred.
        if (stack.m_41720_() instanceof VaultArmorItem) {
            renderArmorPiece(stack, x, y + canvasSize * ARMOR_BOTTOM_PER_CANVAS, depth,
                    canvasSize * ARMOR_SCALE_PER_CANVAS * pose.zoom(), pose);
        } else {
            renderItem(stack, x, y, depth, canvasSize * ITEM_SCALE_PER_CANVAS * pose.zoom(), pose);
        }
    }

    /**
     * Draws the item with its GUI transform, using the model-view stack for placement and a local
     * pose stack for rotation only.
     */
    private static void renderItem(ItemStack stack, float x, float y, float z, float scale, Pose pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel bakedModel = minecraft.m_91291_().m_174264_(stack, null, null, 0);

        prepareBlending();
        PoseStack modelViewStack = RenderSystem.m_157191_();
        modelViewStack.m_85836_();
        modelViewStack.m_85837_(x, y, z);
        // Y is negated because GUI coordinates grow downward while the item model's Y grows
        // upward.
        modelViewStack.m_85841_(scale, -scale, scale);
        RenderSystem.m_157182_();

        // This fresh stack carries only the user's pitch, then yaw. Placement and scale stay on
        // the model-view stack.
        PoseStack poseStack = new PoseStack();
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(pose.pitchDegrees()));
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(pose.yawDegrees()));

        // Models that don't use block light are drawn with flat item lighting. The 3D lighting is
        // restored after drawing so later draws are not affected.
        boolean flatLighting = !bakedModel.m_7547_();
        if (flatLighting) {
            Lighting.m_84930_();
        }

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        minecraft.m_91291_().m_115143_(stack, ItemTransforms.TransformType.GUI, false, poseStack, bufferSource,
                LightmapHelper.getPackedFullbrightCoords(), OverlayTexture.f_118083_, bakedModel);
        // The batch must be flushed before the model-view stack is popped, because the queued
        // geometry is drawn with whatever model-view matrix is current at flush time.
        bufferSource.m_109911_();

        RenderSystem.m_69482_();
        if (flatLighting) {
            Lighting.m_84931_();
        }

        // Popping and reapplying restores the caller's model-view matrix.
        modelViewStack.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Does nothing if the stack has no resolvable armour piece or no baked layer factory for that
     * piece's id.
     */
    private static void renderArmorPiece(ItemStack armorStack, float x, float bottomY, float z, float scale, Pose pose) {
        ArmorPieceModel armorPiece = findArmorPiece(armorStack);
        if (armorPiece == null) {
            return;
        }

        VaultArmorRenderProperties.ArmorLayerFactory layerFactory =
                VaultArmorRenderProperties.BAKED_LAYERS.get(armorPiece.getId());
        if (layerFactory == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();

        prepareBlending();
        PoseStack modelViewStack = RenderSystem.m_157191_();
        modelViewStack.m_85836_();
        modelViewStack.m_85837_(x, bottomY, z);
        // Unlike renderItem, Y is not flipped here.
        modelViewStack.m_85841_(scale, scale, scale);
        RenderSystem.m_157182_();

        PoseStack poseStack = new PoseStack();
        // Pitch and yaw are each the base angle plus the user's angle, converted to radians. At
        // Pose.DEFAULT this gives -22.5 degrees of pitch and -30 degrees of yaw.
        poseStack.m_85845_(Quaternion.m_175228_(ARMOR_BASE_PITCH_RADIANS + (float) Math.toRadians(pose.pitchDegrees()),
                (float) Math.toRadians(ARMOR_BASE_YAW_DEGREES + pose.yawDegrees()), 0.0F));
        // Shifts the model by -2 in pose Y before the 1.5 scale is applied, to place it relative
        // to the bottom anchor.
        poseStack.m_85837_(0.0D, ARMOR_LIFT, 0.0D);
        poseStack.m_85841_(ARMOR_SCALE, ARMOR_SCALE, ARMOR_SCALE);

        // The item used for textures comes from the piece's own slot, while the lift below uses
        // the slot of the stack's gear type. The two can differ. Chest pieces get no extra lift.
        VaultArmorItem armorItem = VaultArmorItem.forSlot(armorPiece.getEquipmentSlot());
        // Lift the piece according to the slot its gear type is meant for.
        EquipmentSlot intendedSlot = armorItem.getGearType(armorStack).getEquipmentSlot();
        if (intendedSlot == EquipmentSlot.HEAD) {
            poseStack.m_85837_(0.0D, HELMET_LIFT, 0.0D);
        } else if (intendedSlot == EquipmentSlot.LEGS) {
            poseStack.m_85837_(0.0D, LEGGINGS_LIFT, 0.0D);
        } else if (intendedSlot == EquipmentSlot.FEET) {
            poseStack.m_85837_(0.0D, BOOTS_LIFT, 0.0D);
        }

        // The preview has no entity to pass to the layer.
        ArmorLayers.BaseLayer baseLayer = layerFactory.createModel(null);
        // The base texture is drawn first, then the "overlay" variant. A null texture path skips
        // that layer.
        renderArmorLayer(bufferSource, baseLayer, poseStack,
                armorItem.getArmorTexture(armorStack, null, armorPiece.getEquipmentSlot(), null));
        renderArmorLayer(bufferSource, baseLayer, poseStack,
                armorItem.getArmorTexture(armorStack, null, armorPiece.getEquipmentSlot(), "overlay"));

        // Flushes both layers before the pop below, for the same reason as in renderItem.
        bufferSource.m_109911_();
        RenderSystem.m_69482_();

        modelViewStack.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Draws one layer with the given texture path in opaque white tint. A null path draws nothing.
     */
    private static void renderArmorLayer(MultiBufferSource bufferSource, ArmorLayers.BaseLayer layer, PoseStack poseStack, @Nullable String texture) {
        if (texture == null) {
            return;
        }
        VertexConsumer vertexConsumer = bufferSource.m_6299_(layer.m_103119_(ResourceLocation.parse(texture)));
        layer.m_7695_(poseStack, vertexConsumer, LightmapHelper.getPackedFullbrightCoords(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Returns null when the item has no associated registry, when the stack has no GEAR_MODEL,
     * when the id is not in the registry, or when the model is not an ArmorPieceModel.
     */
    @Nullable
    private static ArmorPieceModel findArmorPiece(ItemStack armorStack) {
        // The model ids live in the registry associated with the item.
        Optional<DynamicModelRegistry<?>> registry = ModDynamicModels.REGISTRIES.getAssociatedRegistry(armorStack.m_41720_());
        if (registry.isEmpty()) {
            return null;
        }
        return (ArmorPieceModel) VaultGearData.read(armorStack).getFirstValue(ModGearAttributes.GEAR_MODEL)
                .flatMap(id -> registry.get().get(id))
                .filter(model -> model instanceof ArmorPieceModel)
                .orElse(null);
    }

    /**
     * Binds the block atlas to texture slot 0, turns on standard alpha blending and resets the
     * shader colour to white, so both render paths start from the same state.
     */
    private static void prepareBlending() {
        RenderSystem.m_157456_(0, InventoryMenu.f_39692_);
        RenderSystem.m_69478_();
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
