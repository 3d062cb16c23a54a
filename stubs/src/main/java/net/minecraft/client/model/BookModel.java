// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.BookModel (only what the mod uses).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class BookModel extends Model {
    private final ModelPart root;
    private final ModelPart leftLid;
    private final ModelPart rightLid;
    private final ModelPart leftPages;
    private final ModelPart rightPages;
    private final ModelPart flipPage1;
    private final ModelPart flipPage2;

    public BookModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
        this.leftLid = root.m_171324_("left_lid");
        this.rightLid = root.m_171324_("right_lid");
        this.leftPages = root.m_171324_("left_pages");
        this.rightPages = root.m_171324_("right_pages");
        this.flipPage1 = root.m_171324_("flip_page1");
        this.flipPage2 = root.m_171324_("flip_page2");
    }

    public static LayerDefinition m_170753_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("left_lid", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-6.0F, -5.0F, -0.005F, 6.0F, 10.0F, 0.005F), PartPose.m_171419_(0.0F, 0.0F, -1.0F));
        root.m_171599_("right_lid", CubeListBuilder.m_171558_().m_171514_(16, 0).m_171481_(0.0F, -5.0F, -0.005F, 6.0F, 10.0F, 0.005F), PartPose.m_171419_(0.0F, 0.0F, 1.0F));
        root.m_171599_("seam", CubeListBuilder.m_171558_().m_171514_(12, 0).m_171481_(-1.0F, -5.0F, 0.0F, 2.0F, 10.0F, 0.005F), PartPose.m_171430_(0.0F, (float) Math.PI / 2.0F, 0.0F));
        root.m_171599_("left_pages", CubeListBuilder.m_171558_().m_171514_(0, 10).m_171481_(0.0F, -4.0F, -0.99F, 5.0F, 8.0F, 1.0F), PartPose.f_171404_);
        root.m_171599_("right_pages", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171481_(0.0F, -4.0F, -0.01F, 5.0F, 8.0F, 1.0F), PartPose.f_171404_);
        CubeListBuilder page = CubeListBuilder.m_171558_().m_171514_(24, 10).m_171481_(0.0F, -4.0F, 0.0F, 5.0F, 8.0F, 0.005F);
        root.m_171599_("flip_page1", page, PartPose.f_171404_);
        root.m_171599_("flip_page2", page, PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        this.m_102316_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    public void m_102316_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    public void m_102292_(float time, float rightPageFlipAmount, float leftPageFlipAmount, float bookOpenAmount) {
        // Math.sin is used here and in the page offsets below, where Minecraft calls its
        // table-based Mth.sin, so the lid and page angles can differ from the game's in the last
        // digits.
        float open = (float) (Math.sin(time * 0.02F) * 0.1F + 1.25F) * bookOpenAmount;
        this.leftLid.f_104204_ = (float) Math.PI + open;
        this.rightLid.f_104204_ = -open;
        this.leftPages.f_104204_ = open;
        this.rightPages.f_104204_ = -open;
        this.flipPage1.f_104204_ = open - open * 2.0F * rightPageFlipAmount;
        this.flipPage2.f_104204_ = open - open * 2.0F * leftPageFlipAmount;
        this.leftPages.f_104200_ = (float) Math.sin(open);
        this.rightPages.f_104200_ = (float) Math.sin(open);
        this.flipPage1.f_104200_ = (float) Math.sin(open);
        this.flipPage2.f_104200_ = (float) Math.sin(open);
    }
}
