/*
 * Builds and drives a client-side model for PlasticSkeletonEntity made of named parts.
 * createBodyLayer lays out a tree of six top-level parts (head, body, two arms, two legs); each
 * carries a child group of thin framing bars, and the head also carries a part named helmet with
 * its own child, bone. The constructor pulls the six top-level parts out of the ModelPart it is
 * given, using the same string keys, so that root must come from this layout. m_6973_ rewrites
 * rotation fields on the head, arms and legs from the movement and head angles. m_7695_ then draws
 * the six parts with whatever values those fields hold.
 */
package selnenor.vault.entity.model.plastic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.plastic.PlasticSkeletonEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Holds the six top-level parts as fields; the nested groups (outline, cube_r1, helmet, bone,
 * outline2 to outline6) have no fields and are never named again after createBodyLayer. m_6973_
 * writes into these shared part objects and m_7695_ only reads them, so a field's value stays in
 * place between calls until m_6973_ overwrites it.
 */
public class PlasticSkeletonTier1Model extends EntityModel<PlasticSkeletonEntity> {
    /**
     * m_6973_ rotates two of its fields, from netHeadYaw and headPitch; it is also the parent of
     * the outline and helmet groups built in createBodyLayer.
     */
    private final ModelPart head;
    /**
     * Never rotated in m_6973_; after construction its only use is the draw call in m_7695_, and
     * its framing group outline6 hangs under it.
     */
    private final ModelPart body;
    /**
     * Gets a walk-swing value in m_6973_ that is overwritten whenever entity.m_5912_() is true;
     * its cube was built with m_171480_() active, which right_arm's cube lacks.
     */
    private final ModelPart leftArm;
    /**
     * Paired with leftArm: its swing argument is π larger, and in the m_5912_ branch its f_104204_
     * value is always the negative of leftArm's.
     */
    private final ModelPart rightArm;
    /**
     * Swings with the same argument as rightArm, scaled by 1.4 × limbSwingAmount rather than the
     * arms' 1.0 × limbSwingAmount.
     */
    private final ModelPart leftLeg;
    /**
     * Swings with the same argument as leftArm; the m_5912_ branch in m_6973_ leaves both legs
     * untouched.
     */
    private final ModelPart rightLeg;

    /**
     * Expects a ModelPart whose direct children are named exactly as the six top-level parts in
     * createBodyLayer. The keys here and the names there are the same strings, so renaming a part
     * in one place needs the same rename in the other. Only root-level names are looked up:
     * helmet, bone and the outline groups are added under other parts, not under root, and are not
     * fetched.
     */
    public PlasticSkeletonTier1Model(ModelPart root) {
        // head is the handle for the whole branch holding outline, cube_r1, helmet and bone; no
        // other field points into that branch.
        this.head = root.m_171324_("head");
        // body is fetched even though m_6973_ never changes it; it is needed only for its draw
        // call.
        this.body = root.m_171324_("body");
        // left_arm is the part whose cube was added with m_171480_() active and posed at +5 on the
        // first axis; this key must stay in step with the name given in createBodyLayer.
        this.leftArm = root.m_171324_("left_arm");
        // right_arm, like the other keys, is a root-level name; its framing child outline2 has no
        // field and no lookup of its own.
        this.rightArm = root.m_171324_("right_arm");
        // left_leg is posed at +2 on the first axis, opposite right_leg at -2.
        this.leftLeg = root.m_171324_("left_leg");
        // right_leg completes the six lookups; a further root-level name added in createBodyLayer
        // would need its own line here to be kept in a field.
        this.rightLeg = root.m_171324_("right_leg");
    }

    /**
     * Lays out the whole mesh in one pass: the root gets six named parts, and each of them gets at
     * least one child. A child's m_171599_ result is kept in a variable only when something is
     * hung under it (head, then outline, then cube_r1; head, then helmet, then bone). Every
     * m_171488_ cube is preceded by its own m_171514_ pair, even where the pair repeats the one
     * before. Nothing is cached, so each call builds a new, independent definition.
     */
    public static LayerDefinition createBodyLayer() {
        // A fresh MeshDefinition on each call, so the returned LayerDefinition shares no builder
        // state with earlier calls.
        MeshDefinition meshdefinition = new MeshDefinition();
        // partdefinition is the root part; the six names added to it below are the exact keys the
        // constructor looks up.
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The head cube's numbers -4, -8, -4 and 8, 8, 8 cover -4..4, -8..0 and -4..4, with zero
        // pose and CubeDeformation(0.0F) adding nothing, so it lies wholly on the negative side of
        // the second axis. The body cube, added later, starts at 0 on that axis and runs to 12, so
        // the two meet at 0. The result is kept because outline and helmet are attached to it.
        PartDefinition head = partdefinition.m_171599_("head",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(0, 0)
                        .m_171488_(
                                -4.0F,
                                -8.0F,
                                -4.0F,
                                8.0F,
                                8.0F,
                                8.0F,
                                new CubeDeformation(0.0F)
                        ),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F)
        );

        // A frame of thin bars around the head. Every cube is one unit thick in two directions,
        // and CubeDeformation(-0.45F) takes 0.45 off each side, so 1 − 2 × 0.45 = 0.1 thick.
        // Adding the pose (0.5, 0.5, -3.5): bars starting at -5 span -4.5..4.5, a second value of
        // -1 spans -0.5..0.5, third values -1 and 7 span -4.5..-3.5 and 3.5..4.5, and a second
        // value of -9 gives -8.5..-7.5. Each sits half a unit outside the 8-unit head cube.
        PartDefinition outline = head.m_171599_("outline",
                CubeListBuilder
                        .m_171558_()

                        .m_171514_(24, 0)
                        .m_171488_(
                                -5.0F,
                                -1.0F,
                                -1.0F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(25, 0)
                        .m_171488_(
                                -4.0F,
                                -1.0F,
                                0.0F,
                                7.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(25, 0)
                        .m_171488_(
                                -4.0F,
                                -1.0F,
                                6.0F,
                                7.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -5.0F,
                                -1.0F,
                                7.0F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )

                        .m_171514_(36, 0)
                        .m_171488_(
                                -5.0F,
                                -1.0F,
                                -1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(36, 0)
                        .m_171488_(
                                3.0F,
                                -1.0F,
                                -1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 2)
                        .m_171488_(
                                2.0F,
                                -1.0F,
                                0.0F,
                                1.0F,
                                1.0F,
                                7.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 2)
                        .m_171488_(
                                -4.0F,
                                -1.0F,
                                0.0F,
                                1.0F,
                                1.0F,
                                7.0F,
                                new CubeDeformation(-0.45F)
                        )

                        .m_171514_(24, 0)
                        .m_171488_(
                                -5.0F,
                                -9.0F,
                                7.0F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(36, 0)
                        .m_171488_(
                                3.0F,
                                -9.0F,
                                -1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(36, 0)
                        .m_171488_(
                                -5.0F,
                                -9.0F,
                                -1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -5.0F,
                                -9.0F,
                                7.0F,
                                1.0F,
                                9.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                3.0F,
                                -9.0F,
                                7.0F,
                                1.0F,
                                9.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                3.0F,
                                -9.0F,
                                -1.0F,
                                1.0F,
                                9.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -5.0F,
                                -9.0F,
                                -1.0F,
                                1.0F,
                                9.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(0.5F, 0.5F, -3.5F)
        );

        // The only child of outline and the only part in that group given a six-value pose (3.55,
        // -5.8, -0.55, then 0, 0, 0.1309). As its own part, that pose reaches this single 9-long
        // bar and none of the bars added to outline directly. Ignoring the last three pose values,
        // the bar spans -8.55 + 3.55 = -5.0 to 0.45 + 3.55 = 4.0 on the first axis, the same -5..4
        // span as outline's other 9-long bars.
        outline.m_171599_("cube_r1",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(24, 0)
                        .m_171488_(
                                -8.55F,
                                -0.55F,
                                -0.45F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171423_(
                        3.55F,
                        -5.8F,
                        -0.55F,
                        0.0F,
                        0.0F,
                        0.1309F
                )
        );

        // Six-value pose under head whose first three numbers cancel the cube offsets: -3.4167 +
        // -4.5833 = -8.0 and -4.2167 + 0.2167 = -4.0. Leaving aside the nonzero 0.2182 and 0.1309,
        // the first 8×8×8 cube therefore starts at (-4, -8, -4), like the head cube.
        // CubeDeformation(1.5F) adds 1.5 per side, to 11 per edge, so it encloses the head. The
        // zero-height sheet sits at -3.5167 − 4.5833 = -8.1 and gets 1.3, making it 2.6 thick. The
        // cubes at 0.5 reach further along the negative second axis, down to -15.9167 − 4.5833 =
        // -20.5.
        PartDefinition helmet = head.m_171599_("helmet",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(0, 34)
                        .m_171488_(
                                -4.0F,
                                -3.4167F,
                                -4.2167F,
                                8.0F,
                                8.0F,
                                8.0F,
                                new CubeDeformation(1.5F)
                        )
                        .m_171514_(0, 50)
                        .m_171488_(
                                -4.0F,
                                -3.5167F,
                                -4.2167F,
                                8.0F,
                                0.0F,
                                8.0F,
                                new CubeDeformation(1.3F)
                        )
                        .m_171514_(32, 34)
                        .m_171488_(
                                -1.0F,
                                -5.9167F,
                                -6.2167F,
                                2.0F,
                                3.0F,
                                12.0F,
                                new CubeDeformation(0.5F)
                        )
                        .m_171514_(53, 24)
                        .m_171488_(
                                -0.5F,
                                -7.9167F,
                                1.7833F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(0.5F)
                        )
                        .m_171514_(53, 17)
                        .m_171488_(
                                -0.5F,
                                -10.9167F,
                                -3.2167F,
                                1.0F,
                                4.0F,
                                1.0F,
                                new CubeDeformation(0.5F)
                        )
                        .m_171514_(60, 34)
                        .m_171488_(
                                -0.5F,
                                -15.9167F,
                                -8.4167F,
                                1.0F,
                                4.0F,
                                12.0F,
                                new CubeDeformation(0.5F)
                        )
                        .m_171514_(52, 4)
                        .m_171488_(
                                -0.5F,
                                -10.9167F,
                                -0.8667F,
                                1.0F,
                                2.0F,
                                8.0F,
                                new CubeDeformation(0.5F)
                        ),
                PartPose.m_171423_(
                        0.0F,
                        -4.5833F,
                        0.2167F,
                        0.2182F,
                        0.0F,
                        0.1309F
                )
        );

        // A dense lattice of bars under helmet, placed by the three-value pose (0.5, -3.9167,
        // -5.7167), all using CubeDeformation(-0.45F) like the outline groups. Many cubes are
        // reflections of one another about -0.5 on the first axis: 2.25..4.05 matches
        // -5.05..-3.25, 0.4..2.7 matches -3.7..-1.4, and -2..-1 matches 0..1. With the 0.5 pose,
        // -0.5 becomes 0 in helmet's space. Each of the ten cubes added after m_171480_() reflects
        // an unflagged cube. Each is closed by m_171555_(false), so the setting covers just that
        // cube.
        helmet.m_171599_("bone",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(24, 0)
                        .m_171488_(
                                -6.5F,
                                -1.5F,
                                -0.5F,
                                12.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -6.5F,
                                -1.5F,
                                10.5F,
                                12.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(65, 3)
                        .m_171488_(
                                4.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(65, 3)
                        .m_171488_(
                                -6.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )

                        .m_171514_(63, 1)
                        .m_171488_(
                                -2.0F,
                                -13.0F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                14.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(70, 9)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                6.15F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 14)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                3.55F,
                                1.0F,
                                1.0F,
                                1.25F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(70, 9)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                6.15F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(71, 10)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                9.3F,
                                1.0F,
                                1.0F,
                                4.55F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 12)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                12.85F,
                                1.0F,
                                4.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(72, 11)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                3.85F,
                                1.0F,
                                1.0F,
                                3.65F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(71, 10)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                8.55F,
                                1.0F,
                                1.0F,
                                5.3F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 11)
                        .m_171488_(
                                -2.0F,
                                -9.25F,
                                4.95F,
                                1.0F,
                                3.75F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(67, 6)
                        .m_171488_(
                                -2.0F,
                                -9.25F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                9.65F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(67, 6)
                        .m_171488_(
                                -2.0F,
                                -6.5F,
                                4.95F,
                                1.0F,
                                1.0F,
                                8.9F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(67, 6)
                        .m_171488_(
                                0.0F,
                                -9.25F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                9.65F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 11)
                        .m_171488_(
                                0.0F,
                                -9.25F,
                                4.95F,
                                1.0F,
                                3.75F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(67, 6)
                        .m_171488_(
                                0.0F,
                                -6.5F,
                                4.95F,
                                1.0F,
                                1.0F,
                                8.9F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(72, 11)
                        .m_171488_(
                                0.0F,
                                -5.0F,
                                3.85F,
                                1.0F,
                                1.0F,
                                3.65F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(71, 10)
                        .m_171488_(
                                0.0F,
                                -5.0F,
                                8.55F,
                                1.0F,
                                1.0F,
                                5.3F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 12)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                12.85F,
                                1.0F,
                                4.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 12)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                3.85F,
                                1.0F,
                                4.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 12)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                3.85F,
                                1.0F,
                                4.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(71, 10)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                9.3F,
                                1.0F,
                                1.0F,
                                4.55F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 10)
                        .m_171488_(
                                0.0F,
                                -13.0F,
                                9.3F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 10)
                        .m_171488_(
                                -2.0F,
                                -13.0F,
                                9.3F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 10)
                        .m_171488_(
                                -2.0F,
                                -13.0F,
                                -3.7F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 10)
                        .m_171488_(
                                0.0F,
                                -13.0F,
                                -3.7F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 14)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                3.55F,
                                1.0F,
                                1.0F,
                                1.25F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(63, 1)
                        .m_171488_(
                                0.0F,
                                -13.0F,
                                -3.7F,
                                1.0F,
                                1.0F,
                                14.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -13.0F,
                                9.3F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -13.0F,
                                -3.7F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                -3.7F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -9.25F,
                                -3.7F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                3.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                3.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                -3.0F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )

                        .m_171514_(63, 1)
                        .m_171488_(
                                -2.5F,
                                -3.0F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                14.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(63, 1)
                        .m_171488_(
                                0.5F,
                                -3.0F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                14.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(65, 3)
                        .m_171488_(
                                0.5F,
                                -1.55F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(65, 3)
                        .m_171488_(
                                -2.5F,
                                -1.55F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 13)
                        .m_171488_(
                                0.5F,
                                1.0F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                2.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 13)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                2.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                -2.5F,
                                -3.0F,
                                -1.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                0.5F,
                                -3.0F,
                                -1.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                0.5F,
                                -3.0F,
                                11.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                0.5F,
                                -1.5F,
                                10.5F,
                                1.0F,
                                3.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                -2.5F,
                                -1.5F,
                                10.5F,
                                1.0F,
                                3.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                -2.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                3.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                0.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                3.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 9)
                        .m_171488_(
                                -2.5F,
                                -3.0F,
                                11.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 13)
                        .m_171488_(
                                0.5F,
                                1.0F,
                                10.5F,
                                1.0F,
                                1.0F,
                                2.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(75, 13)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                10.5F,
                                1.0F,
                                1.0F,
                                2.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                -3.0F,
                                11.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                11.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                10.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(37, 0)
                        .m_171488_(
                                -2.5F,
                                1.0F,
                                -0.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 5)
                        .m_171488_(
                                0.0F,
                                -3.0F,
                                1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 5)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 5)
                        .m_171488_(
                                0.0F,
                                -3.0F,
                                6.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 5)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                6.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                8.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                6.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                0.0F,
                                -5.0F,
                                6.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                0.0F,
                                -5.0F,
                                8.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                1.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                0.0F,
                                -8.0F,
                                3.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                3.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                1.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                3.85F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                3.85F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                6.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                8.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                8.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -3.0F,
                                6.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -5.0F,
                                12.85F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -6.5F,
                                12.85F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                12.85F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(38, 0)
                        .m_171488_(
                                -2.0F,
                                -8.0F,
                                9.3F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -6.5F,
                                -1.5F,
                                10.5F,
                                1.0F,
                                12.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -6.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                12.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                4.5F,
                                -1.5F,
                                -0.5F,
                                1.0F,
                                12.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                4.5F,
                                -1.5F,
                                10.5F,
                                1.0F,
                                12.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -6.5F,
                                9.5F,
                                10.5F,
                                12.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -5.2F,
                                9.5F,
                                9.1F,
                                9.4F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -6.5F,
                                9.5F,
                                -0.5F,
                                5.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(25, 0)
                        .m_171488_(
                                2.25F,
                                1.25F,
                                -0.5F,
                                1.8F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(25, 0)
                        .m_171488_(
                                -4.9F,
                                1.25F,
                                -0.5F,
                                8.8F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                0.5F,
                                9.5F,
                                -0.5F,
                                5.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                0.5F,
                                9.5F,
                                0.9F,
                                3.7F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -2.4F,
                                5.5F,
                                -0.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                0.4F,
                                5.5F,
                                -0.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6)
                        .m_171488_(
                                0.4F,
                                9.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                2.35F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 7)
                        .m_171488_(
                                0.4F,
                                9.5F,
                                0.35F,
                                1.0F,
                                1.0F,
                                1.55F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                1.7F,
                                5.45F,
                                -0.5F,
                                1.0F,
                                2.35F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.15F,
                                1.3F,
                                -0.5F,
                                1.0F,
                                6.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.15F,
                                1.25F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(36, 0)
                        .m_171488_(
                                0.4F,
                                5.4F,
                                -0.5F,
                                2.3F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(36, 0)
                        .m_171488_(
                                1.8F,
                                6.8F,
                                -0.5F,
                                2.3F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(25, 0).m_171480_()
                        .m_171488_(
                                -5.05F,
                                1.25F,
                                -0.5F,
                                1.8F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(36, 0).m_171480_()
                        .m_171488_(
                                -3.7F,
                                5.4F,
                                -0.5F,
                                2.3F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(36, 0).m_171480_()
                        .m_171488_(
                                -5.1F,
                                6.8F,
                                -0.5F,
                                2.3F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(45, 3).m_171480_()
                        .m_171488_(
                                -3.7F,
                                5.45F,
                                -0.5F,
                                1.0F,
                                2.35F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(45, 3).m_171480_()
                        .m_171488_(
                                -5.15F,
                                1.3F,
                                -0.5F,
                                1.0F,
                                6.5F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(45, 3).m_171480_()
                        .m_171488_(
                                -5.15F,
                                1.25F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(65, 3)
                        .m_171488_(
                                -6.5F,
                                9.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(65, 3)
                        .m_171488_(
                                4.5F,
                                9.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                12.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(68, 6)
                        .m_171488_(
                                3.2F,
                                9.5F,
                                1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6).m_171480_()
                        .m_171488_(
                                -2.4F,
                                9.5F,
                                -0.5F,
                                1.0F,
                                1.0F,
                                2.35F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(45, 7).m_171480_()
                        .m_171488_(
                                -2.4F,
                                9.5F,
                                0.35F,
                                1.0F,
                                1.0F,
                                1.55F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(24, 0).m_171480_()
                        .m_171488_(
                                -5.2F,
                                9.5F,
                                0.9F,
                                3.7F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false)
                        .m_171514_(68, 6).m_171480_()
                        .m_171488_(
                                -5.2F,
                                9.5F,
                                1.0F,
                                1.0F,
                                1.0F,
                                9.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171555_(false),
                PartPose.m_171419_(0.5F, -3.9167F, -5.7167F)
        );

        // The body cube spans -4..4, 0..12 and -2..2 at a zero pose, with the m_171514_ pair (16,
        // 16). Its first-axis sides at ±4 are where the arms begin: arm poses of ±5 with arm cubes
        // starting at -1 give 4..6 and -6..-4. The result is kept in a variable only so that
        // outline6 can be attached to it.
        PartDefinition body = partdefinition.m_171599_(
                "body",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 16)
                        .m_171488_(
                                -4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(
                                        0.0F
                                )
                        ),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F)
        );

        // A frame of 0.1-thick bars around the body, placed by pose (0, 4, 3). Bars starting at
        // -4.5 and 3.5 on the first axis cover -4.5..-3.5 and 3.5..4.5, just outside the body's
        // ±4. Second values -4.5 and 7.5 become -0.5 and 11.5, bracketing 0..12. Third values -5.5
        // and -1.5 become -2.5 and 1.5, one bar each side of -2..2. The 5-long bars starting at
        // -5.5 reach from -2.5 to 2.5. Nothing hangs under outline6, so its return value is
        // dropped.
        body.m_171599_("outline6",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(45, 0)
                        .m_171488_(
                                0.5F,
                                -1.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -1.5F,
                                -1.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                -0.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                0.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                5.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                -1.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                -2.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                0.5F,
                                -3.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                5.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                7.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6)
                        .m_171488_(
                                -3.5F,
                                7.5F,
                                -4.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6)
                        .m_171488_(
                                -1.5F,
                                7.5F,
                                -4.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6)
                        .m_171488_(
                                0.5F,
                                7.5F,
                                -4.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(43, 6)
                        .m_171488_(
                                2.5F,
                                7.5F,
                                -4.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                0.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                -1.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                -2.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                -4.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                -2.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                -1.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                0.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(41, 4)
                        .m_171488_(
                                3.5F,
                                7.5F,
                                -5.5F,
                                1.0F,
                                1.0F,
                                5.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                0.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -0.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -1.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -2.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -3.5F,
                                -1.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -4.5F,
                                -4.5F,
                                -1.5F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -4.5F,
                                7.5F,
                                -1.5F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(24, 0)
                        .m_171488_(
                                -4.5F,
                                7.5F,
                                -5.5F,
                                9.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(27, 0)
                        .m_171488_(
                                -1.5F,
                                6.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(27, 0)
                        .m_171488_(
                                -4.5F,
                                5.5F,
                                -5.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                5.5F,
                                -1.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                5.5F,
                                -1.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -0.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -0.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -2.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -2.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -2.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -2.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -4.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -4.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                3.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                2.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                0.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -1.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                0.5F,
                                0.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -1.5F,
                                0.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -3.5F,
                                -3.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                1.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -2.5F,
                                -0.5F,
                                -5.5F,
                                1.0F,
                                3.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -2.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                1.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                1.5F,
                                -4.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -4.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                -0.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                1.5F,
                                -0.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -4.5F,
                                0.5F,
                                -5.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                0.5F,
                                0.5F,
                                -5.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -3.5F,
                                2.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(30, 0)
                        .m_171488_(
                                -2.5F,
                                1.5F,
                                -5.5F,
                                5.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -1.5F,
                                -2.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                0.5F,
                                -3.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                -2.5F,
                                -3.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                -4.5F,
                                -2.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                2.5F,
                                -2.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                2.5F,
                                -3.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                -4.5F,
                                -3.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                2.5F,
                                -1.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(32, 0)
                        .m_171488_(
                                -4.5F,
                                -1.5F,
                                -5.5F,
                                2.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                0.5F,
                                2.5F,
                                -5.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -3.5F,
                                -1.5F,
                                -5.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                2.5F,
                                -1.5F,
                                -5.5F,
                                1.0F,
                                5.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 3)
                        .m_171488_(
                                -4.5F,
                                -4.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(27, 0)
                        .m_171488_(
                                0.5F,
                                5.5F,
                                -5.5F,
                                4.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 4)
                        .m_171488_(
                                -1.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 4)
                        .m_171488_(
                                0.5F,
                                5.5F,
                                -5.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                0.5F,
                                7.5F,
                                -4.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                0.5F,
                                7.5F,
                                -2.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                -3.5F,
                                7.5F,
                                -2.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(29, 0)
                        .m_171488_(
                                -3.5F,
                                7.5F,
                                -4.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -1.5F,
                                0.5F,
                                -1.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                0.5F,
                                0.5F,
                                -1.5F,
                                1.0F,
                                6.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -1.5F,
                                -3.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                0.5F,
                                -3.5F,
                                -1.5F,
                                1.0F,
                                2.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(0.0F, 4.0F, 3.0F)
        );

        // Same m_171514_ pair (40, 16) and same six numbers as right_arm's cube, but built with
        // m_171480_() active and posed at +5 rather than -5 on the first axis. Starting at -1 and
        // 2 wide, it spans 4..6, against the body's side at 4. The pose's 2 turns its -2..10 on
        // the second axis into 0..12, the body's full height.
        PartDefinition left_arm = partdefinition.m_171599_(
                "left_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 16).m_171480_()
                        .m_171488_(
                                -1.0F,
                                -2.0F,
                                -1.0F,
                                2.0F,
                                12.0F,
                                2.0F,
                                new CubeDeformation(0.0F)
                        )
                        .m_171555_(false),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F)
        );

        // Framing bars for the arm, in the arm's space after the pose (3, -6, 0). First values
        // -4.5 and -2.5 become -1.5 and 0.5, so the 1-wide bars sit at -1.5..-0.5 and 0.5..1.5
        // around the arm's -1..1. Second value 3.5 becomes -2.5, and the 13-long uprights reach
        // 10.5; 15.5 becomes 9.5 for end bars at 9.5..10.5, bracketing the arm's -2..10. The same
        // twelve cubes appear in outline2, outline4 and outline5, so editing one copy leaves the
        // other three unchanged.
        left_arm.m_171599_("outline3",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(3.0F, -6.0F, 0.0F)
        );

        // Same cube as left_arm but without m_171480_(); the -5 pose puts it at -6..-4 on the
        // first axis, opposite left_arm's 4..6 across the body's centre at 0.
        PartDefinition right_arm = partdefinition.m_171599_(
                "right_arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 16)
                        .m_171488_(
                                -1.0F,
                                -2.0F,
                                -1.0F,
                                2.0F,
                                12.0F,
                                2.0F,
                                new CubeDeformation(0.0F)
                        ),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F)
        );

        // Same twelve-cube list and same pose (3, -6, 0) as outline3. Those bars frame the arm
        // cube around its own centre (-1.5..1.5 against -1..1), so no sign change is needed even
        // though right_arm sits on the negative side.
        right_arm.m_171599_("outline2",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(3.0F, -6.0F, 0.0F)
        );

        // A -1..1, 0..12, -1.1..0.9 cube with m_171480_() active, posed at (2, 12, 0.1). The first
        // pose value 2 puts it at 1..3. The third values become -1.1 + 0.1 = -1.0 and 0.9 + 0.1 =
        // 1.0, matching the arms' -1..1. The 12 on the second axis starts it where the body's
        // 0..12 ends.
        PartDefinition left_leg = partdefinition.m_171599_(
                "left_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171480_()
                        .m_171488_(
                                -1.0F,
                                0.0F,
                                -1.1F,
                                2.0F,
                                12.0F,
                                2.0F,
                                new CubeDeformation(0.0F)
                        )
                        .m_171555_(false),
                PartPose.m_171419_(2.0F, 12.0F, 0.1F)
        );

        // The same twelve cubes as the arm outlines, posed at (3, -4, -0.1). First values again
        // become -1.5 and 0.5. Second value 3.5 becomes -0.5 and 15.5 becomes 11.5, so the bars
        // bracket the leg's 0..12 by half a unit at each end. Third value -1.5 becomes -1.6, so
        // the 3-long bars cover -1.6..1.4 around the leg's -1.1..0.9.
        left_leg.m_171599_("outline4",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(3.0F, -4.0F, -0.1F)
        );

        // Differs from left_leg only in lacking m_171480_() and in its -2 first pose value, giving
        // -3..-1; the two legs leave a 2-unit gap from -1 to 1 across the centre.
        PartDefinition right_leg = partdefinition.m_171599_(
                "right_leg",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16)
                        .m_171488_(
                                -1.0F,
                                0.0F,
                                -1.1F,
                                2.0F,
                                12.0F,
                                2.0F,
                                new CubeDeformation(0.0F)
                        ),
                PartPose.m_171419_(-2.0F, 12.0F, 0.1F)
        );

        // Copy of outline4 with the same pose; the two leg cubes share their numbers, so one frame
        // layout fits both legs.
        right_leg.m_171599_("outline5",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -2.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(42, 6)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                1.0F,
                                1.0F,
                                3.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                15.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                -1.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -2.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(45, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                1.0F,
                                13.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        )
                        .m_171514_(31, 0)
                        .m_171488_(
                                -4.5F,
                                3.5F,
                                0.5F,
                                3.0F,
                                1.0F,
                                1.0F,
                                new CubeDeformation(-0.45F)
                        ),
                PartPose.m_171419_(3.0F, -4.0F, -0.1F)
        );

        // Bundles the mesh with 128 and 64; every m_171514_ pair used above stays below these, the
        // largest first value being 75 and the largest second value 50.
        return LayerDefinition.m_171565_(meshdefinition, 128, 64);
    }

    /**
     * Each call writes the head's f_104204_ and f_104203_, every limb's f_104203_ and f_104204_,
     * and both arms' f_104205_, so none of these carries a value over from a previous call. The
     * order of steps matters: the m_5912_ block comes last, so its arm values replace the walk
     * swing computed above it.
     */
    @Override
    public void m_6973_(PlasticSkeletonEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The π/180 factor (about 0.017453) treats netHeadYaw as degrees, so 30 becomes about
        // 0.5236; there is no clamp, so any input range passes straight through.
        this.head.f_104204_ = netHeadYaw * (float) (Math.PI / 180.0);
        // headPitch gets the same π/180 scaling into the head's other field; -45 becomes about
        // -0.7854.
        this.head.f_104203_ = headPitch * (float) (Math.PI / 180.0);
        // Shared rate for all four limb arguments; every limb uses limbSwing × 0.6662F, so
        // changing it alters arm and leg timing together.
        float limbSwingFactor = 0.6662F;
        // The right arm's argument is limbSwing × 0.6662 + π, π larger than the left arm's. The
        // factors 2.0F × 0.5F multiply to 1.0, so the value is Mth.m_14089_ of that argument times
        // limbSwingAmount alone. With limbSwingAmount 0, the value is 0 whatever limbSwing is.
        this.rightArm.f_104203_ = Mth.m_14089_(limbSwing * limbSwingFactor + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        // The left arm uses the unshifted argument with the same net factor; at limbSwingAmount
        // 0.5, its value is half of Mth.m_14089_(limbSwing × 0.6662).
        this.leftArm.f_104203_ = Mth.m_14089_(limbSwing * limbSwingFactor) * 2.0F * limbSwingAmount * 0.5F;
        // Both arms' f_104205_ are set to 0 on each call; nothing else in the class writes them,
        // so this is their only value after any call.
        this.rightArm.f_104205_ = 0.0F;
        // Same for the left arm; the m_5912_ branch below writes only f_104204_ and f_104203_, so
        // both f_104205_ values stay 0 there too.
        this.leftArm.f_104205_ = 0.0F;
        // The arms' y-turn starts at 0 on every call and is changed only by the block below.
        this.rightArm.f_104204_ = 0.0F;
        this.leftArm.f_104204_ = 0.0F;
        // The right leg shares the left arm's unshifted argument, but with factor 1.4 ×
        // limbSwingAmount; at limbSwingAmount 0.5 it gets 0.7 × the function value where the left
        // arm gets 0.5 ×.
        this.rightLeg.f_104203_ = Mth.m_14089_(limbSwing * limbSwingFactor) * 1.4F * limbSwingAmount;
        // The left leg shares the right arm's π-shifted argument, so each leg is paired with the
        // opposite arm.
        this.leftLeg.f_104203_ = Mth.m_14089_(limbSwing * limbSwingFactor + (float) Math.PI) * 1.4F * limbSwingAmount;
        // The legs' f_104204_ values are zeroed here, and nothing later in the method changes
        // them.
        this.rightLeg.f_104204_ = 0.0F;
        this.leftLeg.f_104204_ = 0.0F;
        // When entity.m_5912_() is true, this block replaces the arm values set above; it has to
        // stay after them, or the walk swing would win. Legs keep their walk values in both cases.
        if (entity.m_5912_()) {
            // swingProgress is Mth.m_14031_ of the inherited f_102608_ times π; nothing in this
            // class writes f_102608_, so its value is whatever that field holds at this point.
            float swingProgress = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
            // The right arm's f_104204_ is -(0.1 − 0.6 s) for s = swingProgress: s = 0 gives -0.1,
            // s = 1 gives 0.5, and it crosses 0 at s = 1/6, about 0.167.
            this.rightArm.f_104204_ = -(0.1F - swingProgress * 0.6F);
            // The left arm gets exactly the negative of the right arm's value (s = 0 gives 0.1, s
            // = 1 gives -0.5), so the two f_104204_ values always move in opposite directions.
            this.leftArm.f_104204_ = (0.1F - swingProgress * 0.6F);
            // Both arms' f_104203_ are pinned to -π/2, about -1.5708, discarding the limbSwing
            // values from above, so while m_5912_() holds the arms do not follow the walk cycle.
            this.rightArm.f_104203_ = (float) (-Math.PI / 2);
            this.leftArm.f_104203_ = (float) (-Math.PI / 2);
        }
    }
    /**
     * Draws the six top-level parts in a fixed order (head, body, left arm, right arm, left leg,
     * right leg) with identical arguments. It changes no field, so the pose shown is whatever
     * m_6973_ last wrote; the nested groups get no calls of their own here.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // poseStack, vertexConsumer, packedLight, packedOverlay and the four colour values pass
        // through unchanged to every call, so any tint or light the caller picks applies alike to
        // all six parts.
        this.head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        this.body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        this.leftArm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        this.rightArm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        this.leftLeg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        // A new top-level part added in createBodyLayer would need a field, a constructor lookup
        // and a call here as well; otherwise it is built but never drawn by this method.
        this.rightLeg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
