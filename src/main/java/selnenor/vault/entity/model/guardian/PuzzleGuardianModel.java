/*
 * Shares one humanoid layer builder between two subclasses. They differ in how much their cubes
 * are inflated and in which arm angles they overwrite. Each subclass first calls the parent
 * animation, so head, walk and attack swing are set as usual. It then replaces only arm rotations,
 * leaving the parent pose in place whenever its condition is false.
 */
package selnenor.vault.entity.model.guardian;

import selnenor.vault.entity.entity.guardian.PuzzleGuardianEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The puzzle guardian, in its two builds: the bruiser, broad and with both arms raised when it
 * attacks, and the arbalist, which holds its crossbow level at its target.
 */
public abstract class PuzzleGuardianModel extends HumanoidModel<PuzzleGuardianEntity> {

    protected PuzzleGuardianModel(ModelPart root) {
        super(root);
    }

    /**
     * Inflate grows every cube outward by that many units on each side without changing its
     * texture mapping. The Bruiser passes 0.5 and the Arbalist passes 0.
     */
    public static LayerDefinition createBodyLayer(float inflate) {
        MeshDefinition mesh = HumanoidModel.m_170681_(new CubeDeformation(inflate), 0.0F);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public static class Bruiser extends PuzzleGuardianModel {
        public Bruiser(ModelPart root) {
            super(root);
        }

        public static LayerDefinition createBodyLayer() {
            return PuzzleGuardianModel.createBodyLayer(0.5F);
        }

        @Override
        public void m_6973_(PuzzleGuardianEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // While this flag holds, both arms are raised to -1.8 radian and then lifted by
            // sin(attackTime * pi) * 0.6. At attackTime 0.5 they reach -1.2; at 0 and 1 they stay
            // at -1.8.
            if (entity.m_5912_()) {
                float swing = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
                this.f_102811_.f_104203_ = -1.8F + swing * 0.6F;
                this.f_102812_.f_104203_ = -1.8F + swing * 0.6F;
            }
        }
    }

    public static class Arbalist extends PuzzleGuardianModel {
        public Arbalist(ModelPart root) {
            super(root);
        }

        public static LayerDefinition createBodyLayer() {
            return PuzzleGuardianModel.createBodyLayer(0.0F);
        }

        @Override
        public void m_6973_(PuzzleGuardianEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Applies only when there is a target. The arm on the entity's main-arm side holds the
            // crossbow and the other supports it. Both aim forward at -pi/2 plus the head's pitch
            // and follow its yaw. The support arm is offset by 0.6 radian, with the sign flipped
            // by side so the two arms mirror.
            if (entity.m_5448_() != null) {
                ModelPart holding = entity.m_5737_() == HumanoidArm.RIGHT ? this.f_102811_ : this.f_102812_;
                ModelPart support = holding == this.f_102811_ ? this.f_102812_ : this.f_102811_;
                holding.f_104203_ = -(float) Math.PI / 2F + this.f_102808_.f_104203_;
                holding.f_104204_ = this.f_102808_.f_104204_;
                support.f_104203_ = -(float) Math.PI / 2F + this.f_102808_.f_104203_;
                support.f_104204_ = this.f_102808_.f_104204_ + (holding == this.f_102811_ ? 0.6F : -0.6F);
            }
        }
    }
}
