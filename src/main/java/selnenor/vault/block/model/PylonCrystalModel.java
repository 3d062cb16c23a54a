/*
 * Builds and draws a crystal of three parts: createBodyLayer places core, upper and lower around
 * the origin at rest, and the constructor binds them by name. Before drawing, a caller poses the
 * parts with setupAnimations or setupStill; the render method then draws whatever rotation was set
 * last, because the parts keep it from one call to the next. One model instance drawn for several
 * pylons therefore needs a setup call before each draw.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;

/**
 * The pylon's crystal: a core with an upper and a lower spike. setupAnimations turns the spikes
 * with the clock; setupStill puts every part back at rest.
 */
public class PylonCrystalModel extends Model {
    /**
     * A renderer bakes the layer built by createBodyLayer under this key.
     */
    public static final ModelLayerLocation MODEL_LOCATION = new ModelLayerLocation(VaultMod.id("pylon_crystal"), "main");
    public static final Material MATERIAL = new Material(TextureAtlas.f_118259_, VaultMod.id("block/pylon_crystal"));

    private final ModelPart core;
    private final ModelPart upper;
    private final ModelPart lower;

    public PylonCrystalModel(ModelPart root) {
        super(RenderType::m_110473_);
        this.core = root.m_171324_("core");
        this.upper = root.m_171324_("upper");
        this.lower = root.m_171324_("lower");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The core is a 6-unit cube centred on the origin (-3 to 3); upper spans y -9 to -3 and
        // lower spans 3 to 9, so each spike meets a face of the core.
        root.m_171599_("core", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.f_171404_);
        root.m_171599_("upper", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171481_(-2.0F, -9.0F, -2.0F, 4.0F, 6.0F, 4.0F), PartPose.f_171404_);
        root.m_171599_("lower", CubeListBuilder.m_171558_().m_171514_(16, 12).m_171481_(-2.0F, 3.0F, -2.0F, 4.0F, 6.0F, 4.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /** Turns the spikes against each other, one full turn every eight seconds. */
    public void setupAnimations() {
        // Worked: 2000 ms into an 8000 ms cycle gives 2000 / 8000 × 2π = π/2. The modulo keeps the
        // value below 2π, and the jump back to 0 is a full turn, so it is seamless. The angle
        // comes from the wall clock, not from game ticks or partial ticks.
        float angle = (float) ((System.currentTimeMillis() % 8000L) / 8000.0D * Math.PI * 2.0D);
        // The core is zeroed on every call so it stays still even after another pose was set on
        // it.
        this.core.m_171327_(0.0F, 0.0F, 0.0F);
        this.upper.m_171327_(0.0F, angle, 0.0F);
        // The lower spike gets the negated angle, so the two spikes turn opposite ways.
        this.lower.m_171327_(0.0F, -angle, 0.0F);
    }

    /**
     * Needed because the parts keep their last rotation; without it a still crystal drawn after an
     * animated one would show the old angle.
     */
    public void setupStill() {
        this.core.m_171327_(0.0F, 0.0F, 0.0F);
        this.upper.m_171327_(0.0F, 0.0F, 0.0F);
        this.lower.m_171327_(0.0F, 0.0F, 0.0F);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.core.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.upper.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.lower.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
