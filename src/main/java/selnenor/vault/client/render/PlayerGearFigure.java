package selnenor.vault.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultArmorItem;
import selnenor.vault.util.SkinProfile;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Renders a player figure wearing the supplied gear, without going through the entity renderer.
 *
 * <p>Uses the player {@link PlayerModel} for the body, the skin loaded by {@link SkinProfile} for the named player,
 * vanilla armor models for plain {@link ArmorItem}s and the baked layers of {@link VaultArmorRenderProperties} for
 * Vault gear with a dynamic model.
 */
public final class PlayerGearFigure {

    /**
     * Packed light with 0xF0 in both the block and sky halves, which is full brightness for the
     * figure, its armor and held items.
     */
    private static final int DEFAULT_LIGHT = 0xF000F0;

    /** Block scale: one block is 30 GUI pixels. */
    public static final float PIXELS_PER_BLOCK = 30.0f;

    /** Distance in blocks from the figure's origin down to its feet. */
    public static final float FEET_BELOW_ORIGIN_BLOCKS = 1.5f;

    /** Lift and depth of the modelview the figure is drawn on. */
    private static final float MODEL_VIEW_LIFT = 50.0f;
    /**
     * renderAtGuiDepth passes z = MODEL_VIEW_DEPTH - guiDepth, and the flipped modelview turns
     * that back into guiDepth. For example, guiDepth 100 gives z 250, and 350 - 250 = 100.
     */
    private static final float MODEL_VIEW_DEPTH = 350.0f;

    /** Max limb swing while walking, in radians. */
    private static final float WALK_LEG_SWING = 1.4f;
    /**
     * Arms swing less than legs: 1.0 rad against 1.4 rad at full walkAmount.
     */
    private static final float WALK_ARM_SWING = 1.0f;

    private final SkinProfile skinProfile = new SkinProfile();

    private final PlayerModel<Player> defaultModel;
    private final PlayerModel<Player> slimModel;
    private final HumanoidModel<LivingEntity> innerArmorModel;
    private final HumanoidModel<LivingEntity> outerArmorModel;
    /**
     * The constructor fills every slot with an empty-stack supplier. Suppliers are read on every
     * render, so changed stacks show up without calling setEquipment again.
     */
    private final Map<EquipmentSlot, Supplier<ItemStack>> equipmentSuppliers = new EnumMap<>(EquipmentSlot.class);
    private Supplier<ItemStack> mainHandSupplier = () -> ItemStack.f_41583_;
    private Supplier<ItemStack> offHandSupplier = () -> ItemStack.f_41583_;
    private @Nullable String playerName;
    private float walkPhase;
    private float walkAmount;

    public PlayerGearFigure() {
        // Needs the client's entity model set, so the figure must be built on the client after the
        // models are loaded.
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        this.defaultModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
        this.innerArmorModel = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171164_));
        this.outerArmorModel = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171165_));

        // After this loop every slot has an entry, so a slot that is never set renders nothing.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.equipmentSuppliers.put(slot, () -> ItemStack.f_41583_);
        }
    }

    public void setPlayerName(@Nullable String name) {
        // The skin is only re-requested when the name actually changes; null is a valid name and
        // compares equal to a previous null.
        if (!Objects.equals(this.playerName, name)) {
            this.playerName = name;
            this.skinProfile.updateSkin(name);
        }
    }

    public void setEquipment(EquipmentSlot slot, Supplier<ItemStack> supplier) {
        this.equipmentSuppliers.put(slot, supplier);
    }

    public void setMainHand(Supplier<ItemStack> supplier) {
        this.mainHandSupplier = supplier;
    }

    public void setOffHand(Supplier<ItemStack> supplier) {
        this.offHandSupplier = supplier;
    }

    /** Sets the figure's gait: {@code phase} drives the swing and {@code amount} scales it; an amount of 0 stands
     *  still. */
    public void setWalk(float phase, float amount) {
        this.walkPhase = phase;
        this.walkAmount = amount;
    }

    /** Whether a real item is in the main hand. */
    public boolean hasMainHand() {
        ItemStack stack = mainHandSupplier.get();
        // The hand counts as empty for an empty stack and also for a stack holding Items.f_41852_.
        return !stack.m_41619_() && stack.m_41720_() != Items.f_41852_;
    }

    /**
     * Renders the figure at a GUI depth, mapping that depth into the modelview depth {@link #render} expects.
     */
    public void renderAtGuiDepth(PoseStack pose, float posX, float posY, float guiDepth, float patchScale, float headTurnDegrees) {
        // For example, guiDepth 100 becomes modelview depth 250.
        this.render(pose, posX, posY, MODEL_VIEW_DEPTH - guiDepth, patchScale, headTurnDegrees);
    }

    /**
     * Draws one figure at the given position.
     *
     * @param pose the GUI {@code PoseStack} the figure is drawn into
     * @param posX figure X in the caller's GUI-pixel space
     * @param posY figure Y in the caller's GUI-pixel space
     * @param z    modelview depth of the figure's origin
     * @param patchScale figure scale (1 = {@link #PIXELS_PER_BLOCK} pixels per block)
     * @param headTurnDegrees yaw of the whole figure in degrees, applied as a Y-axis rotation
     */
    public void render(PoseStack pose, float posX, float posY, float z, float patchScale, float headTurnDegrees) {
        // The model is picked per render because isSlim can change once the skin has loaded.
        PlayerModel<Player> model = skinProfile.isSlim() ? slimModel : defaultModel;

        // Both player models are shared across renders. Leftover flags are cleared first, then the
        // stride is set, and armor later copies this final pose.
        resetModelPose(model);
        poseWalk(model);

        // Draw on a lifted, z-flipped modelview instead of the GUI matrix; GUI depth maps to MODEL_VIEW_DEPTH - guiZ.
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        // The -50 lift here and the +50 added to posY below cancel, so the figure lands at posY.
        // Only depth changes: the final z is 350 - z.
        modelView.m_85837_(0.0, -MODEL_VIEW_LIFT, MODEL_VIEW_DEPTH);
        modelView.m_85841_(1.0F, 1.0F, -1.0F);
        // Called after each modelview change, here and again after the pop, so drawing sees the
        // lifted matrix and the GUI gets its own back.
        RenderSystem.m_157182_();

        pose.m_85836_();
        pose.m_85837_(posX, posY + MODEL_VIEW_LIFT, z);
        // The scale is uniform. For example, patchScale 2 gives 60 GUI pixels per block.
        pose.m_85841_(patchScale * PIXELS_PER_BLOCK, patchScale * PIXELS_PER_BLOCK, patchScale * PIXELS_PER_BLOCK);

        // Turn the figure around its vertical axis.
        pose.m_85845_(Vector3f.f_122225_.m_122240_(headTurnDegrees));

        // These lights stay set until the Lighting call at the end of render.
        Vector3f light0 = Util.m_137469_(new Vector3f(0.2f, -1.0f, -1.0f), Vector3f::m_122278_);
        Vector3f light1 = Util.m_137469_(new Vector3f(0.0f, -0.5f, 1.0f), Vector3f::m_122278_);
        RenderSystem.m_157450_(light0, light1);

        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();

        RenderSystem.m_69890_(() -> {
            // Body, armor and held items all go into one buffer source in this order, so armor is
            // queued after the skin it covers.
            RenderType type = model.m_103119_(skinProfile.getLocationSkin());
            VertexConsumer bufferSkin = buffer.m_6299_(type);
            model.m_7695_(pose, bufferSkin, DEFAULT_LIGHT, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

            renderArmorLayers(model, pose, buffer);
            renderHeldItems(model, pose, buffer);
        });

        // This must stay before the modelview pop below, so the queued geometry is drawn under the
        // lifted, z-flipped matrix.
        buffer.m_109911_();

        pose.m_85849_();
        modelView.m_85849_();
        RenderSystem.m_157182_();

        RenderSystem.m_69482_();
        Lighting.m_84931_();
    }

    /** Drives a walking-in-place stride: arms and legs swing in opposition. */
    private void poseWalk(PlayerModel<Player> model) {
        float swing = Mth.m_14089_(this.walkPhase);
        // Left and right limbs take opposite signs, and each arm is opposite to the leg on its
        // side. For example, a swing of 1 at amount 0.5 gives legs ±0.7 rad and arms ±0.5 rad.
        model.f_102813_.f_104203_ =  swing * WALK_LEG_SWING * this.walkAmount;
        model.f_102814_.f_104203_ = -swing * WALK_LEG_SWING * this.walkAmount;
        model.f_102811_.f_104203_ = -swing * WALK_ARM_SWING * this.walkAmount;
        model.f_102812_.f_104203_ =  swing * WALK_ARM_SWING * this.walkAmount;
        // Each of these parts copies the limb just posed, so the paired parts move together.
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    /** Clears pose flags left over from earlier renders - the models are reused across renders. */
    private static void resetModelPose(PlayerModel<Player> model) {
        // These values are also carried onto armor models by copyModelPose, so they must be
        // cleared before any armor is posed.
        model.f_102610_ = false;
        model.f_102608_ = 0.0f;
        model.f_102609_ = false;
        model.f_102817_ = false;
        model.f_102818_ = 0.0f;
    }

    // ------------------------------------------------------------------ //
    // Armor
    // ------------------------------------------------------------------ //

    /** Renders the worn armor over the base body model, slot by slot (head, chest, legs, feet). */
    private void renderArmorLayers(PlayerModel<Player> model, PoseStack pose, MultiBufferSource.BufferSource buffer) {
        renderArmor(model, pose, buffer, EquipmentSlot.HEAD);
        renderArmor(model, pose, buffer, EquipmentSlot.CHEST);
        renderArmor(model, pose, buffer, EquipmentSlot.LEGS);
        renderArmor(model, pose, buffer, EquipmentSlot.FEET);
    }

    /** Copies the body model's pose onto an armor model so it follows the figure's stride. */
    @SuppressWarnings("unchecked")
    private static void copyModelPose(PlayerModel<Player> body, HumanoidModel<? extends LivingEntity> torso) {
        body.m_102872_((HumanoidModel<Player>) torso);
    }

    private void renderArmor(PlayerModel<Player> body, PoseStack pose, MultiBufferSource.BufferSource buffer,
                             EquipmentSlot slot) {
        ItemStack stack = equipmentSuppliers.getOrDefault(slot, () -> ItemStack.f_41583_).get();
        if (stack.m_41619_()) {
            return;
        }

        // Vault gear with a dynamic model renders through its baked Vault layer.
        if (renderVaultArmor(body, pose, buffer, stack, slot)) {
            return;
        }

        // The stack must be an ArmorItem whose own slot matches. A piece set into the wrong slot
        // renders nothing.
        if (!(stack.m_41720_() instanceof ArmorItem armorItem) || armorItem.m_40402_() != slot) {
            return;
        }

        // LEGS uses the inner armor model and every other slot uses the outer one. Both models are
        // shared, so pose and visibility are reset on every call.
        HumanoidModel<LivingEntity> torso = slot == EquipmentSlot.LEGS ? innerArmorModel : outerArmorModel;
        copyModelPose(body, torso);
        setPartVisibility(torso, slot);

        // Resolve the layer texture directly so dyed leather can be tinted.
        String path = armorItem.getArmorTexture(stack, null, slot, null);
        // Items that give no texture of their own use their material's default layer texture.
        if (path == null) {
            path = defaultArmorTexture(armorItem, slot, null);
        }
        if (path == null) {
            return;
        }

        ResourceLocation armorTexture = ResourceLocation.parse(path);
        if (armorItem instanceof DyeableLeatherItem dyeable) {
            int color = dyeable.m_41121_(stack);
            // Splits 0xRRGGBB into 0..1 channels. For example, 0xA06540 gives r 160/255 ≈ 0.63, g
            // 101/255 ≈ 0.40 and b 64/255 ≈ 0.25.
            float r = ((color >> 16) & 0xFF) / 255.0F;
            float g = ((color >> 8) & 0xFF) / 255.0F;
            float b = (color & 0xFF) / 255.0F;
            VertexConsumer baseVertexConsumer = buffer.m_6299_(RenderType.m_110431_(armorTexture));
            torso.m_7695_(pose, baseVertexConsumer, DEFAULT_LIGHT, OverlayTexture.f_118083_,
                    Mth.m_14036_(r, 0f, 1f), Mth.m_14036_(g, 0f, 1f), Mth.m_14036_(b, 0f, 1f), 1.0F);

            // The overlay is drawn untinted on top of the tinted base, and only for dyeable items.
            String overlayPath = armorItem.getArmorTexture(stack, null, slot, "overlay");
            if (overlayPath == null) {
                overlayPath = defaultArmorTexture(armorItem, slot, "overlay");
            }
            if (overlayPath != null) {
                ResourceLocation overlayTexture = ResourceLocation.parse(overlayPath);
                VertexConsumer overlayVertexConsumer = buffer.m_6299_(RenderType.m_110431_(overlayTexture));
                torso.m_7695_(pose, overlayVertexConsumer, DEFAULT_LIGHT, OverlayTexture.f_118083_,
                        1f, 1f, 1f, 1f);
            }
        } else {
            VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110431_(armorTexture));
            torso.m_7695_(pose, vertexConsumer, DEFAULT_LIGHT, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Renders {@code stack} with its Vault dynamic model baked against the player skeleton, through the
     * {@link VaultArmorRenderProperties#BAKED_LAYERS} table. Returns {@code false} when the stack has no dynamic
     * armor model for {@code slot} or no baked layer exists for it, so the caller can fall back to the vanilla path.
     */
    private static boolean renderVaultArmor(PlayerModel<Player> body, PoseStack pose,
                                            MultiBufferSource.BufferSource buffer, ItemStack stack,
                                            EquipmentSlot slot) {
        Optional<DynamicModelRegistry<?>> registry = ModDynamicModels.REGISTRIES
                .getAssociatedRegistry(stack.m_41720_());
        if (registry.isEmpty()) {
            return false;
        }

        // The cast holds because of the filter. The result is null when the stack has no
        // GEAR_MODEL value, the id is not in the registry, or the entry is not an armor piece.
        ArmorPieceModel model = (ArmorPieceModel) VaultGearData.read(stack)
                .getFirstValue(ModGearAttributes.GEAR_MODEL)
                .flatMap(registry.get()::get)
                .filter(ArmorPieceModel.class::isInstance)
                .orElse(null);

        if (model == null || model.getEquipmentSlot() != slot) {
            return false;
        }

        // The texture item is chosen by the model's slot, not by the stack's item.
        VaultArmorItem armorItem = VaultArmorItem.forSlot(model.getEquipmentSlot());

        VaultArmorRenderProperties.ArmorLayerFactory factory = VaultArmorRenderProperties.BAKED_LAYERS.get(model.getId());
        if (factory == null) {
            return false;
        }

        // Baked against the player skeleton so the piece fits the figure's body.
        ArmorLayers.BaseLayer layer = factory.createModel(body);
        layer.setScaleModel(body);
        copyModelPose(body, layer);

        String texture = armorItem.getArmorTexture(stack, null, model.getEquipmentSlot(), null);
        String overlay = armorItem.getArmorTexture(stack, null, model.getEquipmentSlot(), "overlay");
        if (texture != null) {
            VertexConsumer textureVertexConsumer = buffer.m_6299_(layer.m_103119_(
                    ResourceLocation.parse(texture)));
            layer.m_7695_(pose, textureVertexConsumer, DEFAULT_LIGHT, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }

        if (overlay != null) {
            VertexConsumer overlayVertexConsumer = buffer.m_6299_(layer.m_103119_(
                    ResourceLocation.parse(overlay)));
            layer.m_7695_(pose, overlayVertexConsumer, DEFAULT_LIGHT, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }

        // This returns true even when both texture paths are null, so the vanilla path is skipped
        // and nothing is drawn.
        return true;
    }

    /** The material's default layer texture, as vanilla armor rendering resolves it. */
    private static String defaultArmorTexture(ArmorItem item, EquipmentSlot slot, @Nullable String type) {
        String name = item.m_40401_().m_6082_();
        String domain = "minecraft";
        int idx = name.indexOf(':');
        if (idx != -1) {
            domain = name.substring(0, idx);
            name = name.substring(idx + 1);
        }
        return domain + ":textures/models/armor/" + name + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1)
                + (type == null ? "" : "_" + type) + ".png";
    }

    /** Leaves only {@code slot}'s parts visible on the (shared) armor model. */
    private static void setPartVisibility(HumanoidModel<LivingEntity> model, EquipmentSlot slot) {
        // Everything is hidden first. Slots without a case keep all parts hidden.
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102814_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
            }
            default -> { }
        }
    }

    private void renderHeldItems(PlayerModel<Player> model, PoseStack pose, MultiBufferSource.BufferSource buffer) {
        // The main hand is always drawn on the right arm and the off hand on the left.
        renderArmWithItem(mainHandSupplier.get(), model, pose, buffer, HumanoidArm.RIGHT);
        renderArmWithItem(offHandSupplier.get(), model, pose, buffer, HumanoidArm.LEFT);
    }

    /** A third-person hand pose: move the pose stack to the given arm, lower it to hand level, face the item forward,
     *  then render the item with the matching {@code THIRD_PERSON_*_HAND} transform. */
    private static void renderArmWithItem(ItemStack item, PlayerModel<Player> bodyModel, PoseStack pose,
                                          MultiBufferSource buffer, HumanoidArm arm) {
        if (item.m_41619_()) {
            return;
        }

        pose.m_85836_();
        bodyModel.m_6002_(arm, pose);
        pose.m_85845_(Vector3f.f_122223_.m_122240_(-90.0F));
        pose.m_85845_(Vector3f.f_122225_.m_122240_(180.0F));
        boolean left = arm == HumanoidArm.LEFT;
        // The sideways shift of 1/16 block is mirrored for the left arm; at patchScale 1 that is
        // about 1.9 GUI pixels.
        pose.m_85837_((left ? -1 : 1) / 16.0F, 0.125D, -0.625D);
        Minecraft minecraft = Minecraft.m_91087_();
        ItemTransforms.TransformType transform = left
                ? ItemTransforms.TransformType.THIRD_PERSON_LEFT_HAND
                : ItemTransforms.TransformType.THIRD_PERSON_RIGHT_HAND;
        minecraft.m_91291_().m_174242_(null, item, transform, left, pose, buffer, null, DEFAULT_LIGHT,
                OverlayTexture.f_118083_, transform.ordinal());
        pose.m_85849_();
    }
}
