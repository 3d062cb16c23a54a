// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.PoseStack (only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import com.mojang.math.Vector4f;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pushes, pops and transforms poses as the game does, except for normals under scaling.
 */
public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        Matrix4f pose = new Matrix4f();
        pose.m_27624_();
        Matrix3f normal = new Matrix3f();
        normal.m_8180_();
        this.poseStack.add(new Pose(pose, normal));
    }

    public void m_85837_(double x, double y, double z) {
        Pose last = this.poseStack.getLast();
        last.pose.m_27644_(Matrix4f.m_27653_((float) x, (float) y, (float) z));
    }

    public void m_85841_(float x, float y, float z) {
        Pose last = this.poseStack.getLast();
        last.pose.m_27644_(Matrix4f.m_27632_(x, y, z));
        if (x == y && y == z) {
            if (x < 0.0F) {
                last.normal.m_8178_(new Matrix3f(Matrix4f.m_27632_(-1.0F, -1.0F, -1.0F)));
            }
        } else if (x != 0.0F && y != 0.0F && z != 0.0F) {
            // Normals get plain reciprocal scales here, while the game also multiplies them by the
            // inverse cube root of their product so the normal matrix keeps determinant one.
            last.normal.m_8178_(new Matrix3f(Matrix4f.m_27632_(1.0F / x, 1.0F / y, 1.0F / z)));
        }
    }

    public void m_85845_(Quaternion quaternion) {
        Pose last = this.poseStack.getLast();
        last.pose.m_27646_(quaternion);
        last.normal.m_8171_(quaternion);
    }

    public void m_166854_(Matrix4f matrix) {
        this.poseStack.getLast().pose.m_27644_(matrix);
    }

    public void m_85836_() {
        Pose last = this.poseStack.getLast();
        this.poseStack.addLast(new Pose(last.pose.m_27658_(), last.normal.m_8183_()));
    }

    public void m_85849_() {
        this.poseStack.removeLast();
    }

    public Pose m_85850_() {
        return this.poseStack.getLast();
    }

    static float[] transform(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = new Vector4f(x, y, z, 1.0F);
        v.m_123607_(matrix);
        return new float[]{v.m_123601_(), v.m_123615_(), v.m_123616_()};
    }

    static float[] transformNormal(Matrix3f matrix, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z);
        v.m_122249_(matrix);
        return new float[]{v.m_122239_(), v.m_122260_(), v.m_122269_()};
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_85861_() {
            return this.pose;
        }

        public Matrix3f m_85864_() {
            return this.normal;
        }
    }
}
