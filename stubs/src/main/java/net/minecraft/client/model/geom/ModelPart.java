// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.ModelPart (only what the mod uses).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;
import com.mojang.math.Vector4f;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import net.minecraft.core.Direction;

public class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(this.f_104200_, this.f_104201_, this.f_104202_, this.f_104203_, this.f_104204_, this.f_104205_);
    }

    public void m_171322_(PartPose pose) {
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
    }

    public void m_104315_(ModelPart other) {
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public ModelPart m_171324_(String name) {
        ModelPart part = this.children.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        if (this.f_104207_ && (!this.cubes.isEmpty() || !this.children.isEmpty())) {
            poseStack.m_85836_();
            this.m_104299_(poseStack);
            for (Cube cube : this.cubes) {
                cube.m_171332_(poseStack.m_85850_(), consumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            for (ModelPart child : this.children.values()) {
                child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            poseStack.m_85849_();
        }
    }

    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        this.visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (!this.cubes.isEmpty() || !this.children.isEmpty()) {
            poseStack.m_85836_();
            this.m_104299_(poseStack);
            PoseStack.Pose pose = poseStack.m_85850_();
            for (int i = 0; i < this.cubes.size(); i++) {
                visitor.m_171341_(pose, path, i, this.cubes.get(i));
            }
            String prefix = path + "/";
            this.children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
            poseStack.m_85849_();
        }
    }

    public void m_104299_(PoseStack poseStack) {
        poseStack.m_85837_(this.f_104200_ / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);
        if (this.f_104205_ != 0.0F) {
            poseStack.m_85845_(Vector3f.f_122227_.m_122270_(this.f_104205_));
        }
        if (this.f_104204_ != 0.0F) {
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_(this.f_104204_));
        }
        if (this.f_104203_ != 0.0F) {
            poseStack.m_85845_(Vector3f.f_122223_.m_122270_(this.f_104203_));
        }
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), this.children.values().stream().flatMap(ModelPart::m_171331_));
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        private final Polygon[] polygons;
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this.f_104335_ = x;
            this.f_104336_ = y;
            this.f_104337_ = z;
            this.f_104338_ = x + width;
            this.f_104339_ = y + height;
            this.f_104340_ = z + depth;
            float x0 = x - growX;
            float y0 = y - growY;
            float z0 = z - growZ;
            float x1 = x + width + growX;
            float y1 = y + height + growY;
            float z1 = z + depth + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vertex v000 = new Vertex(x0, y0, z0, 0.0F, 0.0F);
            Vertex v100 = new Vertex(x1, y0, z0, 0.0F, 8.0F);
            Vertex v110 = new Vertex(x1, y1, z0, 8.0F, 8.0F);
            Vertex v010 = new Vertex(x0, y1, z0, 8.0F, 0.0F);
            Vertex v001 = new Vertex(x0, y0, z1, 0.0F, 0.0F);
            Vertex v101 = new Vertex(x1, y0, z1, 0.0F, 8.0F);
            Vertex v111 = new Vertex(x1, y1, z1, 8.0F, 8.0F);
            Vertex v011 = new Vertex(x0, y1, z1, 8.0F, 0.0F);
            float u0 = texU;
            float u1 = texU + depth;
            float u2 = texU + depth + width;
            float u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth;
            float u5 = texU + depth + width + depth + width;
            float w0 = texV;
            float w1 = texV + depth;
            float w2 = texV + depth + height;
            this.polygons = new Polygon[]{
                    new Polygon(new Vertex[]{v101, v001, v000, v100}, u1, w0, u2, w1, texWidth, texHeight, mirror, Direction.DOWN),
                    new Polygon(new Vertex[]{v110, v010, v011, v111}, u2, w1, u3, w0, texWidth, texHeight, mirror, Direction.UP),
                    new Polygon(new Vertex[]{v000, v001, v011, v010}, u0, w1, u1, w2, texWidth, texHeight, mirror, Direction.WEST),
                    new Polygon(new Vertex[]{v100, v000, v010, v110}, u1, w1, u2, w2, texWidth, texHeight, mirror, Direction.NORTH),
                    new Polygon(new Vertex[]{v101, v100, v110, v111}, u2, w1, u4, w2, texWidth, texHeight, mirror, Direction.EAST),
                    new Polygon(new Vertex[]{v001, v101, v111, v011}, u4, w1, u5, w2, texWidth, texHeight, mirror, Direction.SOUTH)};
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_85861_();
            Matrix3f normalMatrix = pose.m_85864_();
            for (Polygon polygon : this.polygons) {
                Vector3f normal = polygon.normal.m_122281_();
                normal.m_122249_(normalMatrix);
                for (Vertex vertex : polygon.vertices) {
                    Vector4f position = new Vector4f(vertex.pos.m_122239_() / 16.0F, vertex.pos.m_122260_() / 16.0F,
                            vertex.pos.m_122269_() / 16.0F, 1.0F);
                    position.m_123607_(matrix);
                    consumer.m_5954_(position.m_123601_(), position.m_123615_(), position.m_123616_(), red, green, blue,
                            alpha, vertex.u, vertex.v, packedOverlay, packedLight, normal.m_122239_(), normal.m_122260_(),
                            normal.m_122269_());
                }
            }
        }
    }

    static class Polygon {
        final Vertex[] vertices;
        final Vector3f normal;

        Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float texWidth, float texHeight, boolean mirror,
                Direction direction) {
            this.vertices = vertices;
            float du = 0.0F / texWidth;
            float dv = 0.0F / texHeight;
            vertices[0] = vertices[0].remap(u2 / texWidth - du, v1 / texHeight + dv);
            vertices[1] = vertices[1].remap(u1 / texWidth + du, v1 / texHeight + dv);
            vertices[2] = vertices[2].remap(u1 / texWidth + du, v2 / texHeight - dv);
            vertices[3] = vertices[3].remap(u2 / texWidth - du, v2 / texHeight - dv);
            if (mirror) {
                int n = vertices.length;
                for (int i = 0; i < n / 2; i++) {
                    Vertex t = vertices[i];
                    vertices[i] = vertices[n - 1 - i];
                    vertices[n - 1 - i] = t;
                }
            }
            this.normal = new Vector3f(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
            if (mirror) {
                this.normal.m_122263_(-1.0F, 1.0F, 1.0F);
            }
        }
    }

    static class Vertex {
        final Vector3f pos;
        final float u;
        final float v;

        Vertex(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }

        Vertex remap(float u, float v) {
            return new Vertex(this.pos, u, v);
        }
    }
}
