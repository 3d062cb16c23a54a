/*
 * Defines a client-only armor model whose geometry is the same for every equipment slot: a helmet
 * carrying a two-bladed propeller on a pole, and a back piece with a cog and two engine housings.
 * createBodyLayer builds the part tree under string names. The MainLayer constructor later fetches
 * the propeler, cog and engine parts by those same names, so renaming a part in one place requires
 * the same change in the other. On each render call MainLayer writes time-based values into the
 * propeler and cog fields before the parent layer draws.
 */
package selnenor.vault.gear.model.armor.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.util.ModelPartHelper;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class FalconArmorLayers extends ArmorLayers {
    /**
     * Ignores equipmentSlot, so every slot receives the same geometry from createBodyLayer.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * Also ignores the slot: every slot is rendered through a new MainLayer built over the
     * geometry above.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::new;
    }

    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        /**
         * These handles are kept from construction so animateParts can change the parts on each
         * frame without looking them up again.
         */
        private final ModelPart propeler;
        private final ModelPart cog;
        private final ModelPart engineLeft;
        private final ModelPart engineRight;

        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);

            // The names and nesting here must follow createBodyLayer: Propeler sits under head and
            // then FalconHelm, while Cog and both engines are direct children of body.
            ModelPart head = root.m_171324_("head");
            ModelPart body = root.m_171324_("body");

            ModelPart helm = head.m_171324_("FalconHelm");
            this.propeler = helm.m_171324_("Propeler");
            this.cog = body.m_171324_("Cog");
            this.engineLeft = body.m_171324_("EngineLeft");
            this.engineRight = body.m_171324_("EngineRight");
        }

        /**
         * Starts from the mesh returned by createBaseLayer and hangs every part under the
         * PartDefinition from m_171576_, in two groups: head holds the helmet and body holds the
         * back equipment.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // FalconHelm sits at 3.25, -10, -5 under head. Helm and PropelerSupport cancel its x
            // with -3.25, and Glasses then cancels Helm's 0.7705 and 1.2796, so Glasses ends up at
            // the same point as FalconHelm.
            PartDefinition FalconHelm = Head.m_171599_("FalconHelm", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.25F, -10.0F, -5.0F));
            PartDefinition Helm = FalconHelm.m_171599_("Helm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.25F, 0.7705F, 1.2796F));
            // The outer lens cubes straddle the center: in FalconHelm space cube_r1 stays at x
            // 3.25 and cube_r2 lands at 3.25 - 6.5 = -3.25, and the flipped sign of 0.1745 mirrors
            // them.
            PartDefinition Glasses = Helm.m_171599_("Glasses", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.25F, -0.7705F, -1.2796F));
            Glasses.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(68, 72).m_171488_(-2.0F, -2.0F, -1.1F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.1745F, 0.0F));
            Glasses.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(55, 72).m_171488_(-2.0F, -2.0F, -1.1F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-6.5F, 0.0F, 0.0F, 0.0F, 0.1745F, 0.0F));
            // GlassesInner starts at x -3.25 in FalconHelm space, so cube_r3 lands at -3.25 and
            // cube_r4 at -3.25 + 6.5 = 3.25, matching the outer lenses. Each inner cube has the
            // same rotation sign as the outer cube on its side.
            PartDefinition GlassesInner = Helm.m_171599_("GlassesInner", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.25F, -0.7705F, -1.2796F));
            GlassesInner.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(11, 74).m_171488_(-1.5F, -1.5F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.1745F, 0.0F));
            GlassesInner.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(39, 73).m_171488_(-1.5F, -1.5F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(6.5F, 0.0F, 0.0F, 0.0F, -0.1745F, 0.0F));
            // Meter and its Pointer share the 0.1745 tilt. The Pointer cube has zero width in x,
            // and its -0.08 pose offset cancels the cube's 0.08 start, so it sits at Pointer's own
            // -0.02 from the Meter.
            PartDefinition Meter = Helm.m_171599_("Meter", CubeListBuilder.m_171558_(), PartPose.m_171419_(-6.5F, -2.0319F, 4.8506F));
            Meter.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(0, 73).m_171488_(-0.51F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.1745F, 0.0F, 0.0F));
            PartDefinition Pointer = Meter.m_171599_("Pointer", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.02F, 0.0F, 0.0F));
            Pointer.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(40, 57).m_171488_(0.08F, -1.5F, -0.5F, 0.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.08F, 0.0F, 0.0F, 0.1745F, 0.0F, 0.0F));
            // TopPart is a 10 by 6 by 10 block spanning x -5 to 5, flanked by side slabs 1 unit
            // thick at x 5 to 6 and -6 to -5. cube_r7 adds a thin 10 by 1 by 6 piece tilted by
            // 0.2182.
            PartDefinition TopPart = Helm.m_171599_("TopPart", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-5.0F, -4.7705F, -1.2796F, 10.0F, 6.0F, 10.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 41).m_171488_(5.0F, -4.7705F, -0.2796F, 1.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(33, 33).m_171488_(-6.0F, -4.7705F, -0.2796F, 1.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            TopPart.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(0, 33).m_171488_(-5.0F, 0.9233F, -6.5154F, 10.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.2182F, 0.0F, 0.0F));
            // String holds two flat strips at x 5 and -5, each 8 tall from y 1.2295. It also holds
            // two flat pieces that share one pivot and are mirrored by the ±0.3927 angle, one
            // spanning x -6 to 1 and the other -1 to 6.
            PartDefinition String = Helm.m_171599_("String", CubeListBuilder.m_171558_().m_171514_(50, 73).m_171488_(5.0F, 1.2295F, 2.7204F, 0.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(22, 74).m_171488_(-5.0F, 1.2295F, 2.7204F, 0.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            String.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(58, 28).m_171488_(-6.0F, 0.0F, -1.0F, 7.0F, 0.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 11.2295F, 3.7204F, 0.0F, 0.0F, 0.3927F));
            String.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(58, 25).m_171488_(-1.0F, 0.0F, -1.0F, 7.0F, 0.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 11.2295F, 3.7204F, 0.0F, 0.0F, -0.3927F));
            // With its -3.25, 0.7705, 1.2796 offset, the pole spans x -4.25 to -2.25 and z 4 to 6
            // in FalconHelm space, and its top plate spans y -17 to -15.
            FalconHelm.m_171599_("PropelerSupport", CubeListBuilder.m_171558_().m_171514_(30, 66).m_171488_(-1.0F, -16.7705F, 2.7204F, 2.0F, 10.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(52, 42).m_171488_(-2.0F, -6.7705F, 1.7204F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(61, 49).m_171488_(-2.0F, -12.7705F, 1.7204F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 58).m_171488_(-2.0F, -17.7705F, 1.7204F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-3.25F, 0.7705F, 1.2796F));
            // The propeller pivot at -3.25, -16, 5 lies at the middle of the pole's top plate in
            // all three axes. The two blades are 28 wide with zero height and leave a 4-unit gap,
            // from x -2 to 2, around that pivot.
            FalconHelm.m_171599_("Propeler", CubeListBuilder.m_171558_().m_171514_(0, 8).m_171488_(2.0F, 0.0F, -3.5F, 28.0F, 0.0F, 7.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 0).m_171488_(-30.0F, 0.0F, -3.5F, 28.0F, 0.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.25F, -16.0F, 5.0F, 0.0F, -0.3927F, 0.0F));
            // body carries two cubes of its own, and the rest of the back equipment hangs from it
            // as child parts; Cog, EngineLeft and EngineRight are fetched again by name in the
            // constructor.
            PartDefinition Body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(52, 31).m_171488_(-3.0F, 3.0F, 2.25F, 7.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(19, 50).m_171488_(-4.0F, 5.0F, 7.25F, 9.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // The y offset of 24, with cubes starting at y -18, puts both supports at y 6 to 8
            // relative to body.
            Body.m_171599_("Supports", CubeListBuilder.m_171558_().m_171514_(71, 31).m_171488_(3.9F, -18.0F, 3.25F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(71, 39).m_171488_(-3.9F, -18.0F, 3.25F, 1.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
            // All four Cog arms span x -1.4984 to 1.5016, so without the deformation their x faces
            // would coincide. The two arms running along z use -0.01 and the two running along y
            // use 0.01.
            PartDefinition Cog = Body.m_171599_("Cog", CubeListBuilder.m_171558_().m_171514_(71, 0).m_171488_(-1.4984F, -1.5227F, -3.4828F, 3.0F, 3.0F, 4.0F, new CubeDeformation(-0.01F))
                    .m_171514_(19, 41).m_171488_(-1.4984F, -3.4977F, -1.5278F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.01F))
                    .m_171514_(61, 56).m_171488_(-1.4984F, -1.5227F, -0.5528F, 3.0F, 3.0F, 4.0F, new CubeDeformation(-0.01F))
                    .m_171514_(71, 8).m_171488_(-1.4984F, -0.4177F, -1.5278F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171419_(0.3284F, 6.3527F, 8.6978F));
            // The four diagonal cubes alternate rotations of -0.7854 and 0.7854. They are children
            // of Cog, so they follow any change animateParts makes to cog.
            Cog.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(15, 66).m_171488_(-1.6733F, -0.6758F, -0.1817F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.1716F, 0.4798F, 1.7147F, -0.7854F, 0.0F, 0.0F));
            Cog.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(0, 65).m_171488_(-1.6733F, -2.6708F, -0.3317F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.1716F, -0.4352F, 2.0472F, 0.7854F, 0.0F, 0.0F));
            Cog.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(61, 64).m_171488_(-1.6733F, -2.6708F, -3.7517F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.1716F, -0.2852F, -1.9428F, -0.7854F, 0.0F, 0.0F));
            Cog.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(40, 65).m_171488_(-1.6733F, -0.6758F, -3.9017F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.1716F, 0.4798F, -1.6103F, 0.7854F, 0.0F, 0.0F));
            // The two engines mirror each other's angles, -0.2182 and 0.2618 on the left against
            // 0.2182 and -0.2618 on the right, and each uses its own texture regions.
            Body.m_171599_("EngineLeft", CubeListBuilder.m_171558_().m_171514_(44, 50).m_171488_(-2.125F, -1.875F, -1.875F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(19, 57).m_171488_(-2.6F, -4.875F, -2.4F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.4477F, 4.486F, 8.9941F, 0.0F, -0.2182F, 0.2618F));
            Body.m_171599_("EngineRight", CubeListBuilder.m_171558_().m_171514_(41, 16).m_171488_(-2.125F, -1.875F, -1.875F, 4.0F, 10.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(58, 16).m_171488_(-2.6F, -4.875F, -2.4F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.6097F, 4.458F, 8.9676F, 0.0F, 0.2182F, -0.2618F));
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }

        /**
         * Overrides the parent render so the animation values are written just before the parent
         * draws. Both steps run inside ModelPartHelper.runPreservingTransforms, with propeler
         * passed as its part argument.
         */
        @Override
        public void m_7695_(@Nonnull PoseStack poseStack, @Nonnull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            ModelPartHelper.runPreservingTransforms(() -> {
                // This call must come before the super call, or the frame would be drawn with the
                // previous frame's values.
                this.animateParts();
                super.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            }, this.propeler);
        }

        /**
         * Both values come from wall-clock time rather than a counter, so their speed does not
         * depend on how often render is called.
         */
        private void animateParts() {
            // time is the position within a 3600 ms cycle and lies in [0, 1). For example, 900 ms
            // into the cycle gives time 0.25.
            float time = (System.currentTimeMillis() % 3600) / 3600f;
            // Over one cycle the propeler value grows from 0 toward 20π, which is ten full turns;
            // at time 0.25 it is 5π. Because 20π is a whole number of turns, the reset to 0 at the
            // end of the cycle matches the start.
            this.propeler.f_104204_ = time * (float) Math.PI * 20;
            // The cog value advances 5π per cycle, which is two and a half turns; at time 0.25 it
            // is 1.25π.
            this.cog.f_104203_ = time * (float) Math.PI * 5;
        }
    }
}
