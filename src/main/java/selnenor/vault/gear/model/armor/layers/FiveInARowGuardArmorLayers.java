/*
 * Defines a client-only armor model, the same for every equipment slot, made of a chest box with
 * front and back panels plus a shoulder guard on each arm. Its MainLayer adds no animation and no
 * drawing of its own, so all rendering comes from the parent layer. Only the geometry built in
 * createBodyLayer is specific to this armor.
 */
package selnenor.vault.gear.model.armor.layers;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;

import java.util.function.Supplier;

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

public class FiveInARowGuardArmorLayers extends ArmorLayers {
    /**
     * Ignores equipmentSlot, so every slot gets the same createBodyLayer geometry.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * Every slot is rendered through a new MainLayer built over that geometry.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::new;
    }

    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        /**
         * Only forwards to the parent; no parts are stored because nothing here is animated.
         */
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Adds body, right_arm and left_arm to the PartDefinition from m_171576_ of the mesh that
         * createBaseLayer returns.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // The main 12 by 13 by 6 box spans z -3 to 3. It is followed by two 9 by 9 by 1 panels
            // at z -4.5 and 3.5, one on each z side, both reusing texture offset 21, 47.
            PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-6.0F, -0.1F, -3.0F, 12.0F, 13.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(21, 47).m_171488_(-4.5F, 2.25F, -4.5F, 9.0F, 9.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(21, 47).m_171488_(-4.5F, 2.25F, 3.5F, 9.0F, 9.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // Body_r1 and Body_r2 share texture 54, 15 and mirror each other in z: their cubes
            // start at 2 and -4, each 2 deep, with tilts of -0.0873 and 0.0873 about the same
            // pivot at y 6.
            body.m_171599_("Body_r1", CubeListBuilder.m_171558_().m_171514_(54, 15).m_171488_(-2.0F, -6.25F, 2.0F, 4.0F, 13.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.0F, 0.0F, -0.0873F, 0.0F, 0.0F));
            body.m_171599_("Body_r2", CubeListBuilder.m_171558_().m_171514_(54, 15).m_171488_(-2.0F, -6.25F, -4.0F, 4.0F, 13.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.0F, 0.0F, 0.0873F, 0.0F, 0.0F));
            // right_arm and left_arm sit at x -5 and 5. Each guard is a child bone placed 6
            // further out and 21.05 down, so cubes starting near y -22 end up close to the arm
            // pivot; for example, -22 + 21.05 = -0.95.
            PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            PartDefinition bone2 = RightArm.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(42, 46).m_171488_(0.0F, -22.0F, -4.01F, 2.0F, 5.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 31).m_171488_(4.95F, -18.4F, -4.0F, 2.0F, 7.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-6.0F, 21.05F, 0.0F));
            // Body_r3 and Body_r4 are tilted by -0.3927, and their left-arm counterparts Body_r5
            // and Body_r6 by 0.3927 with x positions negated, so the two guards are mirror images.
            // The left side uses its own texture regions rather than reusing the right side's.
            bone2.m_171599_("Body_r3", CubeListBuilder.m_171558_().m_171514_(0, 20).m_171488_(-3.5F, -1.0F, -4.0F, 5.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.65F, -22.4F, 0.0F, 0.0F, 0.0F, -0.3927F));
            bone2.m_171599_("Body_r4", CubeListBuilder.m_171558_().m_171514_(37, 0).m_171488_(-0.6F, -2.65F, -4.01F, 2.0F, 6.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.4F, -20.9F, 0.0F, 0.0F, 0.0F, -0.3927F));
            PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            PartDefinition bone = LeftArm.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(21, 31).m_171488_(-6.95F, -18.4F, -4.0F, 2.0F, 7.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 47).m_171488_(-2.0F, -22.0F, -4.01F, 2.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(6.0F, 21.05F, 0.0F));
            bone.m_171599_("Body_r5", CubeListBuilder.m_171558_().m_171514_(27, 20).m_171488_(-1.5F, -1.0F, -4.0F, 5.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.65F, -22.4F, 0.0F, 0.0F, 0.0F, 0.3927F));
            bone.m_171599_("Body_r6", CubeListBuilder.m_171558_().m_171514_(42, 31).m_171488_(-1.4F, -2.65F, -4.01F, 2.0F, 6.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.4F, -20.9F, 0.0F, 0.0F, 0.0F, 0.3927F));
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }
    }
}
