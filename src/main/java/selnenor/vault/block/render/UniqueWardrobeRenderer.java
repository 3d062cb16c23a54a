/*
 * Draws a wardrobe block's displayed unique gear on a player-shaped mannequin wearing a chosen
 * skin. Each frame the render method refreshes the skin and draws the body once. It then walks the
 * tile entity's slot-to-unique map: each key is resolved through the unique gear config and turned
 * into a cached gear stack by displayedGearStack and createGearStack. That stack is drawn in a
 * hand through renderArmWithItem or worn through renderArmorPiece. The renderer instance holds the
 * body models and two caches, stacks per unique key and armour layers per layer factory, and every
 * wardrobe it draws shares them.
 */
package selnenor.vault.block.render;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.block.UniqueWardrobeBlock;
import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultArmorItem;
import selnenor.vault.util.SkinProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class UniqueWardrobeRenderer implements BlockEntityRenderer<UniqueWardrobeTileEntity> {
    private final PlayerModel<Player> steveModel;
    private final PlayerModel<Player> alexModel;
    private final HumanoidModel<Player> innerArmor;
    private final HumanoidModel<Player> outerArmor;

    /**
     * Pairs a config entry with the stack built from it, so displayedGearStack can tell when the
     * entry behind a key has been replaced.
     */
    private record DisplayedGear(UniqueGearConfig.Entry entry, ItemStack stack) {
    }

    private static final Map<String, ResourceLocation> ARMOR_LOCATION_CACHE = Maps.newHashMap();
    /**
     * Layer models are created once per factory and reused across all wardrobes and frames, which
     * is why resetArmorPartPositions runs before each armour draw.
     */
    private final Map<VaultArmorRenderProperties.ArmorLayerFactory, ArmorLayers.BaseLayer> displayedLayers = new HashMap<>();
    /**
     * Keyed by unique id; entries are never removed, only replaced when the config entry object
     * for that key changes.
     */
    private final Map<ResourceLocation, DisplayedGear> displayedGear = new HashMap<>();

    public UniqueWardrobeRenderer(BlockEntityRendererProvider.Context context) {
        // The second model is built with the true flag and is the one render uses when
        // skinProfile.isSlim() holds; otherwise the first is used.
        steveModel = new PlayerModel<>(context.m_173582_(ModelLayers.f_171162_), false);
        alexModel = new PlayerModel<>(context.m_173582_(ModelLayers.f_171166_), true);
        setupModelAttributes(steveModel);
        setupModelAttributes(alexModel);

        outerArmor = new HumanoidModel<>(context.m_173582_(ModelLayers.f_171165_));
        innerArmor = new HumanoidModel<>(context.m_173582_(ModelLayers.f_171164_));
        setupArmorAttributes(outerArmor);
        setupArmorAttributes(innerArmor);
    }

    /**
     * The offsets are added to the model's current values, so this must run exactly once per
     * model, as the constructor does; a second call would double every shift. The first two parts
     * move 0.01 on f_104201_, the next two 0.02, and the last eight 0.01 on f_104200_, four
     * positive and four negative.
     */
    private void setupModelAttributes(PlayerModel<Player> model) {
        model.f_102610_ = false;

        model.f_102810_.f_104201_ += 0.01f;
        model.f_103378_.f_104201_ += 0.01f;

        model.f_102808_.f_104201_ += 0.02f;
        model.f_102809_.f_104201_ += 0.02f;

        model.f_102812_.f_104200_ += 0.01f;
        model.f_103374_.f_104200_ += 0.01f;
        model.f_102811_.f_104200_ -= 0.01f;
        model.f_103375_.f_104200_ -= 0.01f;

        model.f_102814_.f_104200_ += 0.01f;
        model.f_103376_.f_104200_ += 0.01f;
        model.f_102813_.f_104200_ -= 0.01f;
        model.f_103377_.f_104200_ -= 0.01f;
    }

    /**
     * Follows the same additive, run-once rule as setupModelAttributes, but the later parts are
     * shifted on f_104202_ instead of f_104200_, and only the parts a HumanoidModel has are
     * touched.
     */
    private void setupArmorAttributes(HumanoidModel<Player> model) {
        model.f_102610_ = false;

        model.f_102810_.f_104201_ += 0.01f;

        model.f_102808_.f_104201_ += 0.02f;
        model.f_102809_.f_104201_ += 0.02f;

        model.f_102812_.f_104202_ += 0.01f;
        model.f_102811_.f_104202_ -= 0.01f;

        model.f_102814_.f_104202_ += 0.01f;
        model.f_102813_.f_104202_ -= 0.01f;
    }

    @Override
    public void m_6922_(
            UniqueWardrobeTileEntity tileEntity, float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight, int packedOverlay
    ) {
        Map<EquipmentSlot, ResourceLocation> displayed = tileEntity.getDisplayedUniques();
        SkinProfile skinProfile = tileEntity.getSkinProfile();
        String skinName = tileEntity.getDisplaySkinName();

        // The skin is refreshed before the empty check, so the profile follows the name even while
        // no gear is shown; an empty name leaves the current skin as it is.
        if (!skinName.isEmpty()) {
            skinProfile.updateSkin(skinName);
        }

        if (displayed.isEmpty()) {
            return;
        }

        ResourceLocation skinTexture = skinProfile.getLocationSkin();
        PlayerModel<Player> model = skinProfile.isSlim() ? this.alexModel : this.steveModel;

        poseStack.m_85836_();
        // The 2.5 lift, the 180 turn and the facing-based turn are applied once to the shared
        // pose, so the body, held items and armour drawn below all inherit the same placement.
        poseStack.m_85837_(0.5, 2.5, 0.5);
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180));

        Direction facing = tileEntity.m_58900_().m_61143_(UniqueWardrobeBlock.FACING);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(facing.m_122424_().m_122435_()));

        RenderType renderType = model.m_103119_(skinTexture);
        // The body is drawn before any gear, with full colour and alpha.
        model.m_7695_(poseStack, bufferSource.m_6299_(renderType), packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);

        for (var entry : displayed.entrySet()) {
            EquipmentSlot slot = entry.getKey();
            ResourceLocation uniqueKey = entry.getValue();
            // Keys with no config entry are skipped without drawing anything.
            ModConfigs.UNIQUE_GEAR.getEntry(uniqueKey)
                    .ifPresent(uniqueEntry -> {
                        ItemStack gearStack = this.displayedGearStack(uniqueKey, uniqueEntry);
                        if (slot == EquipmentSlot.MAINHAND) {
                            this.renderArmWithItem(gearStack, model, poseStack, bufferSource, packedLight, packedOverlay, HumanoidArm.RIGHT);
                        } else if (slot == EquipmentSlot.OFFHAND) {
                            this.renderArmWithItem(gearStack, model, poseStack, bufferSource, packedLight, packedOverlay, HumanoidArm.LEFT);
                        } else {
                            // Every slot other than the two hands goes here; renderArmorPiece
                            // ignores this slot and places the piece by the slot its model
                            // declares.
                            this.renderArmorPiece(poseStack, gearStack, packedLight, packedOverlay, bufferSource);
                        }
                    });
        }

        poseStack.m_85849_();
    }

    private ItemStack displayedGearStack(ResourceLocation uniqueKey, UniqueGearConfig.Entry entry) {
        DisplayedGear displayed = this.displayedGear.get(uniqueKey);
        // The entry is compared by identity, so a reloaded config that yields a new Entry object
        // rebuilds the stack even when its contents match; otherwise the stack is built once and
        // reused every frame.
        if (displayed == null || displayed.entry() != entry) {
            displayed = new DisplayedGear(entry, this.createGearStack(entry));
            this.displayedGear.put(uniqueKey, displayed);
        }

        return displayed.stack();
    }

    private ItemStack createGearStack(UniqueGearConfig.Entry entry) {
        ItemStack stack = new ItemStack(entry.getItem());
        // Items that are not VaultGearItem come back as a plain stack without any of these gear
        // attributes.
        if (stack.m_41720_() instanceof VaultGearItem) {
            VaultGearData data = VaultGearData.read(stack);
            data.setState(VaultGearState.IDENTIFIED);
            data.setRarity(VaultGearRarity.UNIQUE);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Unique");
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_NAME, entry.getName());
            if (entry.getModels() != null && !entry.getModels().isEmpty()) {
                // Only one model id is stored, the first key the models map yields, so which model
                // wins depends on that map's iteration order.
                entry.getModels().keySet().stream()
                        .findFirst()
                        .ifPresent(model -> data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, model));
            }

            // The edits go back into the stack here and are later read through GearDataCache.read
            // in renderArmorPiece.
            data.write(stack);
        }

        return stack;
    }

    private void renderArmorPiece(PoseStack poseStack, ItemStack armorStack, int packedLight, int packedOverlay, MultiBufferSource bufferSource) {
        poseStack.m_85836_();

        Optional<DynamicModelRegistry<?>> modelRegistry = ModDynamicModels.REGISTRIES.getAssociatedRegistry(armorStack.m_41720_());

        // Drawing needs three lookups to succeed in turn: a model registry for the item, a
        // GEAR_MODEL value that resolves in it to an ArmorPieceModel, and a baked layer factory
        // for that model's id. Any miss draws nothing, while the m_85836_ at the start and
        // m_85849_ at the end stay paired.
        if (modelRegistry.isPresent()) {
            ReadOnlyGearData gearData = GearDataCache.read(armorStack);
            ArmorPieceModel armorPiece = (ArmorPieceModel) gearData.getFirstValue(ModGearAttributes.GEAR_MODEL)
                    .flatMap(modelId -> modelRegistry.get().get(modelId))
                    .filter(gearModel -> gearModel instanceof ArmorPieceModel)
                    .orElse(null);

            if (armorPiece != null) {
                VaultArmorItem vaultArmorItem = VaultArmorItem.forSlot(armorPiece.getEquipmentSlot());
                VaultArmorRenderProperties.ArmorLayerFactory layerFactory = VaultArmorRenderProperties.BAKED_LAYERS.get(armorPiece.getId());

                if (layerFactory != null) {
                    ArmorLayers.BaseLayer baseLayer = this.displayedLayers.computeIfAbsent(layerFactory, factory -> factory.createModel(null));
                    // Both textures are requested with a null entity; the overlay call differs
                    // only by its "overlay" argument, and a null result for either skips that
                    // pass.
                    String baseTexture = vaultArmorItem.getArmorTexture(armorStack, null, armorPiece.getEquipmentSlot(), null);
                    String overlayTexture = vaultArmorItem.getArmorTexture(armorStack, null, armorPiece.getEquipmentSlot(), "overlay");

                    this.resetArmorPartPositions(baseLayer);
                    // The 1.01 scale makes the armour slightly larger than the body drawn earlier.
                    poseStack.m_85841_(1.01F, 1.01F, 1.01F);

                    if (baseTexture != null) {
                        VertexConsumer vertexConsumer = ItemRenderer.m_115184_(bufferSource, RenderType.m_110431_(ResourceLocation.parse(baseTexture)), false, armorStack.m_41790_());
                        // The same layer geometry is drawn once per texture, so the base and
                        // overlay passes share exact part positions.
                        baseLayer.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
                    }

                    if (overlayTexture != null) {
                        VertexConsumer vertexConsumer = ItemRenderer.m_115184_(bufferSource, RenderType.m_110431_(ResourceLocation.parse(overlayTexture)), false, armorStack.m_41790_());
                        baseLayer.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
                    }
                }
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Each part gets fixed values from m_104227_ and zeros from m_171327_, wiping whatever a
     * previous piece or wardrobe left on the shared layer.
     */
    private void resetArmorPartPositions(ArmorLayers.BaseLayer layer) {
        layer.f_102808_.m_104227_(0.0F, 0.0F, 0.0F);
        layer.f_102808_.m_171327_(0.0F, 0.0F, 0.0F);
        layer.f_102810_.m_104227_(0.0F, 0.01F, 0.01F);
        layer.f_102810_.m_171327_(0.0F, 0.0F, 0.0F);
        layer.f_102811_.m_104227_(-5.01F, 2.01F, 0.01F);
        layer.f_102811_.m_171327_(0.0F, 0.0F, 0.0F);
        layer.f_102812_.m_104227_(5.01F, 2.01F, -0.01F);
        layer.f_102812_.m_171327_(0.0F, 0.0F, 0.0F);
        layer.f_102813_.m_104227_(-1.91F, 12.01F, 0.11F);
        layer.f_102813_.m_171327_(0.0F, 0.0F, 0.0F);
        layer.f_102814_.m_104227_(1.91F, 12.01F, 0.09F);
        layer.f_102814_.m_171327_(0.0F, 0.0F, 0.0F);
    }

    private void renderArmWithItem(ItemStack itemStack, PlayerModel<Player> model, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, HumanoidArm arm) {
        if (!itemStack.m_41619_()) {
            poseStack.m_85836_();

            // The item is first placed by the model's own arm transform, then turned by −90 and
            // 180 degrees before the hand offset is applied.
            model.m_6002_(arm, poseStack);
            poseStack.m_85845_(Vector3f.f_122223_.m_122240_(-90.0F));
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F));

            boolean isLeft = arm == HumanoidArm.LEFT;
            // The x offset is one sixteenth toward the held side: −0.0625 for the left arm and
            // +0.0625 for the right.
            poseStack.m_85837_((double) ((float) (isLeft ? -1 : 1) / 16.0F), 0.125D, -0.625D);

            Minecraft mc = Minecraft.m_91087_();

            ItemTransforms.TransformType transformType = isLeft
                    ? ItemTransforms.TransformType.THIRD_PERSON_LEFT_HAND
                    : ItemTransforms.TransformType.THIRD_PERSON_RIGHT_HAND;

            mc.m_91291_().m_174242_(
                    mc.f_91074_,
                    itemStack,
                    transformType,
                    isLeft,
                    poseStack,
                    bufferSource,
                    mc.f_91073_,
                    packedLight,
                    packedOverlay,
                    mc.f_91074_ != null ? mc.f_91074_.m_142049_() + transformType.ordinal() : 0
            );

            poseStack.m_85849_();
        }
    }

    /**
     * Returns true for every wardrobe, whatever its state.
     */
    @Override
    public boolean m_5932_(UniqueWardrobeTileEntity tileEntity) {
        return true;
    }
}
