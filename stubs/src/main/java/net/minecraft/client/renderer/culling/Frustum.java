// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.culling.Frustum (only what the mod uses).
package net.minecraft.client.renderer.culling;

import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;
import net.minecraft.world.phys.AABB;

public class Frustum {
    private final Matrix4f matrix;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.matrix = projection.m_27658_();
        this.matrix.m_27644_(pose);
    }

    public void m_113002_(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean m_113029_(AABB box) {
        return this.cubeInFrustum(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
    }

    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        float x0 = (float) (minX - this.camX);
        float y0 = (float) (minY - this.camY);
        float z0 = (float) (minZ - this.camZ);
        float x1 = (float) (maxX - this.camX);
        float y1 = (float) (maxY - this.camY);
        float z1 = (float) (maxZ - this.camZ);
        float[][] clip = new float[8][];
        int n = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    Vector4f v = new Vector4f(i == 0 ? x0 : x1, j == 0 ? y0 : y1, k == 0 ? z0 : z1, 1.0F);
                    v.m_123607_(this.matrix);
                    clip[n++] = new float[]{v.m_123601_(), v.m_123615_(), v.m_123616_(), v.m_123617_()};
                }
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            boolean allBelow = true;
            boolean allAbove = true;
            for (float[] c : clip) {
                if (c[axis] >= -c[3]) {
                    allBelow = false;
                }
                if (c[axis] <= c[3]) {
                    allAbove = false;
                }
            }
            if (allBelow || allAbove) {
                return false;
            }
        }
        return true;
    }
}
