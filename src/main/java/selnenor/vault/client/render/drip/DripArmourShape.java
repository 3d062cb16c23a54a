/*
 * Turns a worn Vault armour piece into per-part glow geometry for the Drip effect and caches the
 * result per armour layer factory. On a cache miss, build reads the item's base and overlay
 * textures into DripTexels. It then captures the quads of each drawn root of the factory's model
 * through FaceCollector and hands them to ModelShellShape and DripModelShape. If no root yields a
 * cell with raw along, an inflated bare-body model with an everywhere-opaque mask stands in and
 * gets no inner light. Every build registers a mask texture and its render types with
 * DripGlowRenderer. paintInnerLight later redraws the stored layer model in those types, posed
 * from the wearer's model.
 */
package selnenor.vault.client.render.drip;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties.ArmorLayerFactory;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.item.gear.VaultArmorItem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

@OnlyIn(Dist.CLIENT)
final class DripArmourShape {

    /**
     * One drawn root of the piece: posedPart picks that root out of whichever humanoid model it is
     * given, shape holds its glow geometry, and sparkShare is its fraction of all tip cells across
     * the piece, from 0 to 1.
     */
    record Part(Function<HumanoidModel<?>, ModelPart> posedPart, DripModelShape shape, float sparkShare) {}

    private static final int CACHED_PIECES = 64;

    /**
     * Weak keys make entries compare factories by identity and let them drop once a factory is
     * unreachable; at most CACHED_PIECES entries are kept. An empty Optional is cached too, so a
     * piece that yields no shape is not rebuilt on every call.
     */
    private static final Cache<ArmorLayerFactory, Optional<DripArmourShape>> SHAPES =
            CacheBuilder.newBuilder().weakKeys().maximumSize(CACHED_PIECES).build();

    private static final String OVERLAY_TEXTURE = "overlay";
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;
    private static final int CLEAR = 0;
    private static final float MODEL_UNITS_PER_BLOCK = 16.0f;
    private static final float FULL_TINT = 1.0f;

    private static final String MASK_FOLDER = "dynamic/drip_armour_mask/";

    private static final String BARE_BODY_MASK = "bare_body";

    /**
     * Inflation for every bare-body cube; replaceLegs applies it in x and z only.
     */
    private static final float BARE_BODY_GAP = 0.5f;

    /**
     * Height within a leg, in model units below its pivot, where bare-body leggings end and
     * bare-body boots begin.
     */
    private static final float BOOT_TOP = 7.0f;

    private static final float LEG_LENGTH = 12.0f;

    private static final int BARE_BODY_TEXTURE_SIZE = 64;

    /**
     * Leg pivots sit 1.9 units either side of centre at LEG_LENGTH.
     */
    private static final PartPose RIGHT_LEG_REST = PartPose.m_171419_(-1.9f, LEG_LENGTH, 0.0f);

    private static final PartPose LEFT_LEG_REST = PartPose.m_171419_(1.9f, LEG_LENGTH, 0.0f);

    private final List<Part> parts;
    private final HumanoidModel<?> layer;
    /**
     * One glow type per readable armour texture; empty for the bare-body fallback, in which case
     * paintInnerLight draws nothing.
     */
    private final List<RenderType> innerLightTypes;

    private DripArmourShape(List<Part> parts,
                            HumanoidModel<?> layer,
                            List<RenderType> innerLightTypes
    ) {
        this.parts = parts;
        this.layer = layer;
        this.innerLightTypes = innerLightTypes;
    }

    List<Part> parts() {
        return this.parts;
    }

    /**
     * Items that aren't VaultArmorItem, or have no layer factory, give empty. The cache key is the
     * factory alone, so the wearer and slot of the call that misses decide the shape later calls
     * for that factory reuse.
     */
    static Optional<DripArmourShape> of(LivingEntity wearer, ItemStack stack, EquipmentSlot slot) {
        if (!(stack.m_41720_() instanceof VaultArmorItem armourItem)) {
            return Optional.empty();
        }
        Optional<ArmorLayerFactory> factory = VaultArmorRenderProperties.layerFactoryFor(stack);
        if (factory.isEmpty()) {
            return Optional.empty();
        }

        // getIfPresent gives null on a miss, which is distinct from a cached empty Optional.
        Optional<DripArmourShape> shape = SHAPES.getIfPresent(factory.get());
        if (shape == null) {
            shape = build(factory.get(), armourItem, stack, wearer, slot);
            SHAPES.put(factory.get(), shape);
        }
        return shape;
    }

    void paintInnerLight(
            HumanoidModel<?> posedModel,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int rgb,
            float alpha
    ) {
        // Copying the posed model's properties onto the stored layer makes the glow follow the
        // wearer's current pose.
        ForgeHooksClient.copyModelProperties(posedModel, this.layer);
        // Alpha scales the colour channels instead of being passed as alpha, and the draw's own
        // alpha stays FULL_TINT; e.g. rgb 0xFF8000 at alpha 0.5 gives red 0.5, green about 0.251
        // and blue 0.
        float red = ((rgb >> 16) & 0xFF) / 255.0f * alpha;
        float green = ((rgb >> 8) & 0xFF) / 255.0f * alpha;
        float blue = (rgb & 0xFF) / 255.0f * alpha;
        // The whole layer is drawn once per texture's glow type.
        for (RenderType innerLightType : this.innerLightTypes) {
            this.layer.m_7695_(
                    poseStack,
                    buffer.m_6299_(innerLightType),
                    15728880,
                    OverlayTexture.f_118083_,
                    red, green, blue, FULL_TINT
            );
        }
    }

    private static Optional<DripArmourShape> build(
            ArmorLayerFactory factory,
            VaultArmorItem armourItem,
            ItemStack stack,
            LivingEntity wearer,
            EquipmentSlot slot
    ) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // Empty paths and any location failing the resource manager's check are dropped; order is
        // kept, so index 0 is the base texture when it survives and the overlay texture otherwise.
        List<ResourceLocation> textures = Stream.of(
                        armourItem.getArmorTexture(stack, wearer, slot, null),
                        armourItem.getArmorTexture(stack, wearer, slot, OVERLAY_TEXTURE)
                ).filter(path -> !path.isEmpty())
                .map(ResourceLocation::parse)
                .filter(resources::m_7165_)
                .toList();
        // With no readable texture there is nothing to shape, and of caches this empty result.
        if (textures.isEmpty()) {
            return Optional.empty();
        }
        DripTexels texels;
        try {
            // A read failure becomes unchecked and propagates out of of, so nothing is cached for
            // that factory.
            texels = DripTexels.opaqueWhereAnyIs(textures);
        } catch (IOException unreadable) {
            throw new UncheckedIOException("The Drip glow can't read the armour textures " + textures, unreadable);
        }

        // This model is also kept as the shape's layer for paintInnerLight.
        HumanoidModel<?> layer = factory.createModel(null);

        List<Function<HumanoidModel<?>, ModelPart>> roots = rootsDrawnFor(slot);
        // Pieces come out in root order, and assemble pairs them with roots by index.
        List<ModelShellShape.Pieces> pieces = piecesOf(layer, roots, texels);
        // Hand slots have no roots, so they are never bright and always take the bare-body
        // fallback.
        boolean bright = pieces.stream().anyMatch(piece -> piece.cellsWithRawAlong().count() > 0);
        if (!bright) {
            return Optional.of(onBareBody(slot, roots));
        }
        ResourceLocation baseTexture = textures.get(0);
        // The mask location mirrors the base texture's namespace and path under MASK_FOLDER, so
        // pieces sharing a base texture share one mask location.
        RenderType maskType = maskTypeOf(
                texels,
                VaultMod.id(MASK_FOLDER + baseTexture.m_135827_() + "/" + baseTexture.m_135815_())
        );
        List<RenderType> innerLightTypes = textures.stream().map(ModRenderTypes::dripGlowOn).toList();
        innerLightTypes.forEach(DripGlowRenderer::drawAfterItems);
        return Optional.of(assemble(layer, roots, pieces, maskType, innerLightTypes));
    }

    /**
     * The same roots are read from an inflated plain humanoid model, with an everywhere-opaque
     * mask and no inner light types.
     */
    private static DripArmourShape onBareBody(
            EquipmentSlot slot,
            List<Function<HumanoidModel<?>, ModelPart>> roots
    ) {
        HumanoidModel<?> bareBody = bareBodyFor(slot);
        DripTexels everywhereOpaque = DripTexels.everywhereOpaque();
        RenderType maskType = maskTypeOf(everywhereOpaque, VaultMod.id(MASK_FOLDER + BARE_BODY_MASK));
        return assemble(
                bareBody, roots, piecesOf(bareBody, roots, everywhereOpaque), maskType, List.of()
        );
    }

    private static HumanoidModel<?> bareBodyFor(EquipmentSlot slot) {
        // Every standard part of this mesh is inflated by BARE_BODY_GAP.
        MeshDefinition mesh = HumanoidModel.m_170681_(new CubeDeformation(BARE_BODY_GAP), 0.0f);
        PartDefinition root = mesh.m_171576_();
        // LEGS swaps the "body" part for one with no cubes and cuts the legs to 0 to BOOT_TOP;
        // FEET cuts them to BOOT_TOP to 12.5, half a unit past LEG_LENGTH; other slots keep the
        // standard mesh.
        if (slot == EquipmentSlot.LEGS) {
            root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            replaceLegs(root, 0.0f, BOOT_TOP);
        } else if (slot == EquipmentSlot.FEET) {
            replaceLegs(root, BOOT_TOP, 12.5f);
        }
        return new HumanoidModel<>(LayerDefinition.m_171565_(mesh, BARE_BODY_TEXTURE_SIZE, BARE_BODY_TEXTURE_SIZE).m_171564_());
    }

    private static void replaceLegs(PartDefinition root, float top, float bottom) {
        // Each leg is a box 4 wide and 4 deep from top to bottom; with no vertical inflation a
        // leggings leg (0 to 7) and a boots leg (7 to 12.5) meet at 7 without overlapping.
        CubeListBuilder leg = CubeListBuilder.m_171558_()
                .m_171488_(-2.0f, top, -2.0f, 4.0f, bottom - top, 4.0f, new CubeDeformation(BARE_BODY_GAP, 0.0f, BARE_BODY_GAP));
        // Both legs share one cube list and differ only in their rest pivot.
        root.m_171599_("right_leg", leg, RIGHT_LEG_REST);
        root.m_171599_("left_leg", leg, LEFT_LEG_REST);
    }

    private static List<ModelShellShape.Pieces> piecesOf(
            HumanoidModel<?> layer,
            List<Function<HumanoidModel<?>, ModelPart>> roots,
            DripTexels texels
    ) {
        List<ModelShellShape.Pieces> pieces = new ArrayList<>();
        for (Function<HumanoidModel<?>, ModelPart> root : roots) {
            ModelPart layerPart = root.apply(layer);
            // The part's rest y is turned into blocks at 16 model units each; e.g. a rest y of 12
            // gives 0.75, so a face centre at y 0.2 gets the key -(0.2 + 0.75) = -0.95.
            float restHeight = layerPart.f_104201_ / MODEL_UNITS_PER_BLOCK;
            pieces.add(ModelShellShape.pieces(facesOf(layerPart, texels), centre -> -(centre[1] + restHeight), true));
        }
        return pieces;
    }

    private static RenderType maskTypeOf(DripTexels texels, ResourceLocation maskLocation) {
        registerMask(texels, maskLocation);
        RenderType maskType = ModRenderTypes.dripGlowOn(maskLocation);
        DripGlowRenderer.drawAfterItems(maskType);
        return maskType;
    }

    private static DripArmourShape assemble(
            HumanoidModel<?> layer,
            List<Function<HumanoidModel<?>, ModelPart>> roots,
            List<ModelShellShape.Pieces> pieces,
            RenderType maskType,
            List<RenderType> innerLightTypes
    ) {
        // Shapes are paired with roots by index, relying on finishTogether keeping piece order.
        List<DripModelShape> shapes = DripModelShape.finishTogether(pieces, maskType);
        int tipCells = shapes.stream().mapToInt(shape -> shape.tipCellCount).sum();
        List<Part> parts = new ArrayList<>();
        for (int index = 0; index < roots.size(); index++) {
            DripModelShape shape = shapes.get(index);
            // E.g. tip counts 30, 10 and 0 give shares 0.75, 0.25 and 0; when no part has tips
            // every share is 0 rather than a division by zero.
            parts.add(new Part(roots.get(index), shape, tipCells == 0 ? 0 : (float) shape.tipCellCount / tipCells));
        }
        // copyOf makes the stored part list unmodifiable.
        return new DripArmourShape(List.copyOf(parts), layer, innerLightTypes);
    }

    private static List<Function<HumanoidModel<?>, ModelPart>> rootsDrawnFor(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> List.of(model -> model.f_102808_);
            case CHEST -> List.of(model -> model.f_102810_, model -> model.f_102811_, model -> model.f_102812_);
            case LEGS -> List.of(model -> model.f_102810_, model -> model.f_102813_, model -> model.f_102814_);
            case FEET -> List.of(model -> model.f_102813_, model -> model.f_102814_);
            case MAINHAND, OFFHAND -> List.of();
        };
    }

    private static List<ModelShellShape.SourceFace> facesOf(ModelPart part, DripTexels texels) {
        // The current pose is saved and replaced by PartPose.f_171404_ so corners come out in the
        // part's own frame; restoring it afterwards leaves the model as it was for later drawing.
        PartPose rest = part.m_171308_();
        part.m_171322_(PartPose.f_171404_);
        FaceCollector collector = new FaceCollector(texels);
        // Each cube visited under the part is compiled into the collector with a white, fully
        // opaque tint.
        part.m_171309_(
                new PoseStack(),
                (pose, path, index, cube) -> cube.m_171332_(pose, collector, 15728880, OverlayTexture.f_118083_, FULL_TINT, FULL_TINT, FULL_TINT, FULL_TINT)
        );
        part.m_171322_(rest);
        return collector.faces;
    }

    private static void registerMask(DripTexels texels, ResourceLocation maskLocation) {
        // The mask has the texel grid's size: clear where a texel is transparent, opaque white
        // elsewhere.
        NativeImage mask = new NativeImage(texels.width(), texels.height(), true);
        for (int pixelY = 0; pixelY < texels.height(); pixelY++) {
            for (int pixelX = 0; pixelX < texels.width(); pixelX++) {
                mask.m_84988_(pixelX, pixelY, texels.isTransparent(pixelX, pixelY) ? CLEAR : OPAQUE_WHITE);
            }
        }
        // Registering the image under maskLocation is what lets the mask's render type draw with
        // it.
        Minecraft.m_91087_().m_91097_().m_118495_(maskLocation, new DynamicTexture(mask));
    }

    /**
     * Captures compiled quads as SourceFaces through the bulk vertex call alone; every other
     * vertex-building call throws, so a caller that builds vertices step by step fails at once
     * instead of yielding partial faces.
     */
    private static final class FaceCollector implements VertexConsumer {

        private static final String BULK_ONLY =
                "Armour faces for the Drip are read through the bulk vertex call only";

        private final DripTexels texels;
        private final List<ModelShellShape.SourceFace> faces = new ArrayList<>();
        /**
         * Scratch for the face being filled, xyz and uv for each of four corners, reused from face
         * to face.
         */
        private final float[] corners = new float[4 * 3];
        private final float[] cornerUvs = new float[4 * 2];
        /**
         * Index 0 to 3 of the next corner; vertices are taken to arrive in groups of four, one
         * face per group.
         */
        private int cornerInFace;

        private FaceCollector(DripTexels texels) {
            this.texels = texels;
        }

        @Override
        public void m_5954_(
                float x, float y, float z,
                float r, float g, float b, float a,
                float u, float v,
                int overlay, int light,
                float normalX, float normalY, float normalZ
        ) {
            this.corners[this.cornerInFace * 3] = x;
            this.corners[this.cornerInFace * 3 + 1] = y;
            this.corners[this.cornerInFace * 3 + 2] = z;
            this.cornerUvs[this.cornerInFace * 2] = u;
            this.cornerUvs[this.cornerInFace * 2 + 1] = v;
            this.cornerInFace++;
            // On the fourth corner the index wraps to 0 and the face is emitted with the normal
            // passed alongside that last vertex.
            if (this.cornerInFace == 4) {
                this.cornerInFace = 0;
                this.faces.add(facingOutward(normalX, normalY, normalZ));
            }
        }

        private ModelShellShape.SourceFace facingOutward(float normalX, float normalY, float normalZ) {
            // Copies are needed because the next face overwrites the scratch arrays.
            float[] corners = this.corners.clone();
            float[] cornerUvs = this.cornerUvs.clone();
            Vector3f winding = ModelShellShape.normalOf(corners);
            // When the winding-derived normal points against the supplied one (negative dot
            // product), corners and uvs are reversed together so the face points outward; a null
            // winding normal keeps the face as given.
            if (winding != null && winding.m_122276_(new Vector3f(normalX, normalY, normalZ)) < 0.0f) {
                return new ModelShellShape.SourceFace(
                        ModelShellShape.insideOut(corners), ModelShellShape.insideOut2d(cornerUvs), this.texels
                );
            }
            return new ModelShellShape.SourceFace(corners, cornerUvs, this.texels);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public VertexConsumer m_5601_(float normalX, float normalY, float normalZ) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public void m_5752_() {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public void m_142461_(int red, int green, int blue, int alpha) {
            throw new UnsupportedOperationException(BULK_ONLY);
        }

        @Override
        public void m_141991_() {
            throw new UnsupportedOperationException(BULK_ONLY);
        }
    }
}
