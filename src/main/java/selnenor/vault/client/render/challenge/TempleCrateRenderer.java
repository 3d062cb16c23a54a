/*
 * Renders a temple crate entity, plus the route it is being sent along. When the crate has a
 * destination, a tinted cable is laid on the hall floor from home to the destination. A breathing
 * landing pad is drawn at the destination, and a loot beam rises there for non-unique crates. The
 * crate body is then posed by mode (carried, on the altar, returning, or free) and shakes as its
 * glow share runs low. It is scaled and drawn through TempleCrateLook. A floating count-and-kind
 * label follows, except over a crate the local player carries. One tick value from AnimationTicks
 * drives the cable, shake and pad animations.
 */
package selnenor.vault.client.render.challenge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.block.render.PedestalFloat;
import selnenor.vault.client.render.PowerCable;
import selnenor.vault.client.render.lootbeam.LootBeamLook;
import selnenor.vault.client.render.lootbeam.LootBeamRenderer;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.entity.entity.TempleCrateEntity;
import selnenor.vault.util.AnimationTicks;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TempleCrateRenderer extends EntityRenderer<TempleCrateEntity> {

    /** Uniform scale of the crate model. */
    private static final float CRATE_SCALE = 0.8f;

    // Shake once the glow share drops below this.
    private static final float SHAKE_FROM_GLOW = 0.25f;
    private static final float SHAKE_DEGREES = 7f;
    private static final float SHAKE_TICKS_PER_RADIAN = 0.6f;

    // Spin while returning, radians per tick.
    private static final float RETURN_SPIN_PER_TICK = 0.6f;

    private static final double LABEL_HEIGHT = 1.15d;
    private static final float LABEL_SCALE = 0.025f;
    // Translucent black behind the label.
    private static final int LABEL_BACKGROUND = 0x40000000;

    private static final float PAD_RADIUS = 2f;
    private static final float PAD_ALPHA = 0.55f;
    // The pad breathes between this share and full alpha.
    private static final float PAD_BREATH_LOW = 0.6f;
    private static final float PAD_BREATH_TICKS_PER_RADIAN = 6f;
    // A second ring contracts toward the centre once per this many ticks.
    private static final float PAD_PULL_TICKS = 30f;
    private static final float PAD_PULL_ALPHA = 0.45f;

    // Loot beam drawn over the destination.
    private static final float BEAM_WIDTH_SCALE = 6.0f;
    private static final LootBeamLook BEAM_LOOK = new LootBeamLook(9.0f, 0.0f, 0.85f, 0.0f, false, false);

    private static final String UNIQUE_CRATE_LABEL = "Unique Crate";

    public TempleCrateRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.35f;
    }

    // A crate with a destination is never culled, so its cable stays visible.
    @Override
    public boolean m_5523_(TempleCrateEntity crate, Frustum frustum, double camX, double camY, double camZ) {
        return crate.getDestination().isPresent() || super.m_5523_(crate, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(TempleCrateEntity crate, float yaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        // This single animation clock is shared by the cable, the shake and the pad, so their
        // motion stays in step within a frame.
        float ticks = AnimationTicks.of(crate.f_19853_.m_46467_(), partialTicks);

        // The cable is drawn in world space, before the crate's own transforms.
        drawCable(crate, partialTicks, ticks, poseStack, buffers);

        // Everything up to the matching pop applies only to the crate body. Popping before
        // drawLabel keeps the label free of the crate's spin, shake and scale.
        poseStack.m_85836_();

        Entity vehicle = crate.m_20202_();
        TempleCrateEntity.Mode mode = crate.getMode();

        // A carried crate turns with its carrier's interpolated body angle instead of its own yaw.
        // This branch is checked first, so it wins over any mode.
        if (vehicle instanceof LivingEntity carrier) {
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(
                    -Mth.m_14189_(partialTicks, carrier.f_20884_, carrier.f_20883_)));
        } else if (mode == TempleCrateEntity.Mode.ALTAR) {
            // Bobs and spins on the altar like a pedestal item.
            float altarTicks = PedestalFloat.animationTicks(partialTicks);
            // The bob height is m_14031_ of altarTicks/10 times 0.08. That factor bounds the
            // offset to 0.08 blocks whenever m_14031_ stays within -1..1.
            poseStack.m_85837_(0.0, Mth.m_14031_(altarTicks / 10.0f) * 0.08f, 0.0);
            PedestalFloat.spin(poseStack, altarTicks);
        } else if (mode == TempleCrateEntity.Mode.RETURNING) {
            // Spins while returning home.
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_(
                    (crate.f_19797_ + partialTicks) * RETURN_SPIN_PER_TICK));
        } else {
            // Faces its own interpolated yaw.
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(
                    -Mth.m_14179_(partialTicks, crate.f_19859_, crate.m_146908_())));
        }

        // This runs after the mode rotation, so the shake tilts the crate in its already-turned
        // frame.
        shakeWhenAlmostOut(crate, mode, ticks, poseStack);

        // Scaling comes before the -0.5 offset, so the offset is in scaled units (0.4 blocks).
        // That centres the unit block model on the rotation axis.
        poseStack.m_85841_(CRATE_SCALE, CRATE_SCALE, CRATE_SCALE);
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        TempleCrateLook.draw(poseStack, buffers, crate.getKind(), light);

        poseStack.m_85849_();

        // No label over a crate the local player is carrying.
        if (vehicle != Minecraft.m_91087_().f_91074_) {
            drawLabel(crate, poseStack, buffers);
        }
    }

    /**
     * Shakes the crate harder the further its glow share has run down,
     * except on the altar or while returning.
     */
    private void shakeWhenAlmostOut(TempleCrateEntity crate, TempleCrateEntity.Mode mode,
            float ticks, PoseStack poseStack) {
        // Early return keeps the altar bob and the returning spin free of any extra tilt.
        if (mode == TempleCrateEntity.Mode.ALTAR || mode == TempleCrateEntity.Mode.RETURNING) {
            return;
        }
        float glow = crate.getGlowShare();
        if (glow >= SHAKE_FROM_GLOW) {
            return;
        }
        // Urgency is 0 at the threshold and 1 at an empty glow share. For example, glow 0.1 gives
        // 1 - 0.4 = 0.6, so the swing peaks at 7 × 0.6 = 4.2 degrees. At glow 0 it peaks at 7
        // degrees.
        float urgency = 1f - (glow / SHAKE_FROM_GLOW);
        float degrees = SHAKE_DEGREES * urgency * Mth.m_14031_(ticks / SHAKE_TICKS_PER_RADIAN);
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(degrees));
    }

    private void drawCable(TempleCrateEntity crate, float partialTicks, float ticks,
            PoseStack poseStack, MultiBufferSource buffers) {
        Optional<BlockPos> dropPoint = crate.getDestination();
        // Without a destination, neither the cable, the pad nor the beam is drawn.
        if (dropPoint.isEmpty()) {
            return;
        }

        Vec3 cratePosition = crate.m_20318_(partialTicks);
        BlockPos origin = crate.getHome();
        BlockPos end = dropPoint.get();
        double hallFloor = crate.getHallFloorY();

        // The pad sits on the hall floor when the destination is below it.
        boolean lowGround = end.m_123342_() < hallFloor;
        // For example, with the hall floor at 64, a destination at y 60 gets its pad at 64, while
        // one at y 70 gets its pad at 70.
        double deskHeight = lowGround ? hallFloor : end.m_123342_();

        PowerCable.Look look = PowerCable.Look.of(crate.getTintRgb());
        // This is passed to drawOnFloor as time since the route was set, so the cable can be timed
        // from that moment rather than from world time.
        double laidAt = crate.ticksSinceDestinationSet() + partialTicks;

        // The cable runs along the hall floor from home to the destination.
        poseStack.m_85836_();
        // The stack is centred on the crate, so subtracting its interpolated position returns to
        // world coordinates. The absolute block centres (+0.5) below then land where they belong.
        // Both cable ends use the hall floor height, whatever the destination's own y is.
        poseStack.m_85837_(-cratePosition.f_82479_, -cratePosition.f_82480_, -cratePosition.f_82481_);
        PowerCable.drawOnFloor(poseStack, buffers, new Vec3(origin.m_123341_() + 0.5d, hallFloor, origin.m_123343_() + 0.5d),
                new Vec3(end.m_123341_() + 0.5d, hallFloor, end.m_123343_() + 0.5d),
                laidAt, ticks, look);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The translation places the origin at the destination's block centre at pad height, so
        // the pad and beam are drawn around (0, 0, 0).
        poseStack.m_85837_(end.m_123341_() + 0.5d - cratePosition.f_82479_,
                deskHeight - cratePosition.f_82480_,
                end.m_123343_() + 0.5d - cratePosition.f_82481_);
        drawLandingPad(poseStack, buffers, crate.getTintRgb(), ticks);

        // Unique crates get only the pad, no beam.
        if (!crate.isUniqueCrate()) {
            drawDestinationBeam(poseStack, buffers, crate.getTintRgb(),
                    crate.f_19853_.m_46467_(), partialTicks);
        }
        // This pop closes the destination translation, so nothing leaks into the crate body
        // transforms that follow.
        poseStack.m_85849_();
    }

    /** Breathing ground glow at the destination, plus a contracting ring. */
    private static void drawLandingPad(
            PoseStack poseStack, MultiBufferSource buffers, int rgb, float ticks) {
        // Breathing is 0.6 + 0.4 × 0.5 × (1 + m_14031_(ticks / 6)). At m_14031_ values of 1 and -1
        // it gives 1.0 and 0.6, so the pad alpha runs between 0.55 and 0.33.
        float breathing = PAD_BREATH_LOW + (1f - PAD_BREATH_LOW)
                * 0.5f * (1f + Mth.m_14031_(ticks / PAD_BREATH_TICKS_PER_RADIAN));
        LootBeamRenderer.renderGroundGlow(poseStack, buffers, rgb,
                PAD_ALPHA * breathing, PAD_RADIUS);

        // The radius shrinks as pull grows while the alpha grows with it. For example, pull 0.25
        // gives radius 1.5 at alpha about 0.11, and pull 0.75 gives radius 0.5 at alpha about
        // 0.34.
        float pull = Mth.m_14187_(ticks / PAD_PULL_TICKS);
        LootBeamRenderer.renderGroundGlow(poseStack, buffers, rgb,
                PAD_PULL_ALPHA * pull, PAD_RADIUS * (1f - pull));
    }

    /** Loot beam rising over the destination. */
    private static void drawDestinationBeam(PoseStack poseStack, MultiBufferSource buffers,
            int rgb, long gameTime, float partialTicks) {
        // The push and pop keep the beam's lift and 6× width scale from affecting anything drawn
        // after it at the same destination.
        poseStack.m_85836_();
        // The beam base is offset by the look's fade height minus one block and its raise, both
        // read from BEAM_LOOK.
        poseStack.m_85837_(0.0d, BEAM_LOOK.fadeHeight() - 1.0d - BEAM_LOOK.raise(), 0.0d);
        poseStack.m_85841_(BEAM_WIDTH_SCALE, 1.0f, BEAM_WIDTH_SCALE);
        LootBeamRenderer.renderBeam(poseStack, buffers, rgb, BEAM_LOOK.alpha(), 1.0f,
                LootBeamRenderer.spinTicks(gameTime, partialTicks), BEAM_LOOK);
        poseStack.m_85849_();
    }

    private void drawLabel(TempleCrateEntity crate, PoseStack poseStack, MultiBufferSource buffers) {
        Component text = labelOf(crate);
        Font font = this.m_114481_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0d, LABEL_HEIGHT, 0.0d);
        poseStack.m_85845_(this.f_114476_.m_114470_());
        // Negative X and Y scale flip the font's pixel coordinates for drawing in the world. At
        // 0.025 per pixel, a 40-pixel-wide label spans one block.
        poseStack.m_85841_(-LABEL_SCALE, -LABEL_SCALE, LABEL_SCALE);

        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        // Starting at minus half the text width centres the label. For example, a 60-pixel label
        // starts at x = -30.
        float x = -font.m_92852_(text) / 2.0f;
        // Tinted, no shadow, full-bright.
        font.m_92841_(text, x, 0.0f, crate.getTintRgb() | 0xFF000000, false, matrix, buffers,
                false, LABEL_BACKGROUND, 15728880);
        poseStack.m_85849_();
    }

    private static Component labelOf(TempleCrateEntity crate) {
        // A unique crate always shows the fixed text, ignoring kind and count.
        if (crate.isUniqueCrate()) {
            return new TextComponent(UNIQUE_CRATE_LABEL);
        }
        RaidHoardKind[] kinds = RaidHoardKind.values();
        // Unlike TempleCrateLook, this passes the kind through m_14045_ with 0 and kinds.length -
        // 1 before indexing, rather than falling back to a default.
        RaidHoardKind kind = kinds[Mth.m_14045_(crate.getKind(), 0, kinds.length - 1)];
        // For example, a count of 3 gives "3 " followed by the kind's display name.
        return new TextComponent(crate.getCount() + " " + kind.getDisplayName());
    }

    @Override
    public ResourceLocation m_5478_(TempleCrateEntity entity) {
        // The same location is returned for every crate. The crate's appearance comes from the
        // block drawn by TempleCrateLook.
        return InventoryMenu.f_39692_;
    }
}
