// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.model.ItemTransform (only what the mod uses).
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

public class ItemTransform {
    public static final ItemTransform f_111754_ = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
    public final Vector3f f_111755_;
    public final Vector3f f_111756_;
    public final Vector3f f_111757_;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.f_111755_ = rotation.m_122281_();
        this.f_111756_ = translation.m_122281_();
        this.f_111757_ = scale.m_122281_();
    }

    public void m_111763_(boolean leftHand, PoseStack poseStack) {
        if (this != f_111754_) {
            float x = this.f_111755_.m_122239_();
            float y = this.f_111755_.m_122260_();
            float z = this.f_111755_.m_122269_();
            if (leftHand) {
                y = -y;
                z = -z;
            }
            int sign = leftHand ? -1 : 1;
            poseStack.m_85837_(sign * this.f_111756_.m_122239_(), this.f_111756_.m_122260_(), this.f_111756_.m_122269_());
            poseStack.m_85845_(new Quaternion(x, y, z, true));
            poseStack.m_85841_(this.f_111757_.m_122239_(), this.f_111757_.m_122260_(), this.f_111757_.m_122269_());
        }
    }
}
