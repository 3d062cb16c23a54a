/*
 * Builds and draws a chest of three parts. A caller sets lidAngle and opened, then calls the
 * render method, which turns lid and lock from those two fields and draws all three parts. The
 * fields keep their values until changed, so a model shared between chests must have them set
 * before every draw. Two layer keys are declared, and createBodyLayer gives a single 64 by 64
 * layer.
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

/**
 * A vault chest: bottom, lid and lock. The lid (with the lock) opens by setLidAngle (0 closed,
 * 1 open); an opened chest (setOpened) shows its lid thrown back fully.
 */
public class VaultChestModel extends Model {
    /**
     * Both keys name layers of this model; VaultChestRenderer bakes MOSSY_LOCATION.
     */
    public static final ModelLayerLocation MOSSY_LOCATION = new ModelLayerLocation(VaultMod.id("vault_chest_mossy"), "main");
    public static final ModelLayerLocation TREASURE_LOCATION = new ModelLayerLocation(VaultMod.id("vault_chest_treasure"), "main");

    /**
     * A quarter turn, π/2 radians, reached at lidAngle 1.
     */
    private static final float OPEN_ANGLE = (float) (Math.PI / 2.0D);

    private final ModelPart bottom;
    private final ModelPart lid;
    private final ModelPart lock;
    private float lidAngle;
    private boolean opened;

    public VaultChestModel(ModelPart root) {
        super(RenderType::m_110452_);
        this.bottom = root.m_171324_("bottom");
        this.lid = root.m_171324_("lid");
        this.lock = root.m_171324_("lock");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("bottom", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171481_(1.0F, 0.0F, 1.0F, 14.0F, 10.0F, 14.0F), PartPose.f_171404_);
        // The lid's box is 5 high and starts at its offset (0, 9, 1), so it spans y 9 to 14 above
        // the bottom's 0 to 10, and turning it swings it about that offset.
        root.m_171599_("lid", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(1.0F, 0.0F, 0.0F, 14.0F, 5.0F, 14.0F), PartPose.m_171419_(0.0F, 9.0F, 1.0F));
        root.m_171599_("lock", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(7.0F, -1.0F, 15.0F, 2.0F, 4.0F, 1.0F), PartPose.m_171419_(0.0F, 8.0F, 0.0F));
        // On the 64 by 64 texture the bottom reads UVs from (0,19), while lid and lock both read
        // from (0,0).
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * The value is not clamped: 0.5 gives -π/4, while values past 1 turn the lid beyond a quarter
     * turn.
     */
    public void setLidAngle(float lidAngle) {
        this.lidAngle = lidAngle;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // opened wins over lidAngle: opened gives -π/2 whatever lidAngle holds, otherwise lidAngle
        // 0.5 gives -π/4.
        float angle = -(this.opened ? 1.0F : this.lidAngle) * OPEN_ANGLE;
        // The angle is written on every draw, so the parts always reflect the current fields, and
        // the lock takes the same angle so it follows the lid.
        this.lid.f_104203_ = angle;
        this.lock.f_104203_ = angle;
        this.bottom.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.lid.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.lock.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
