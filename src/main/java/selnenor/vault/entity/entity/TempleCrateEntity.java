/*
 * A temple challenge crate modelled as a four-state machine held in synced data. ALTAR pins it
 * above its home block, CARRIED lasts while it rides a player, DOWN lets it fall under its own
 * gravity and friction, and RETURNING flies it back to the altar along an arc. setMode keeps the
 * physics flags and motion in step with each state, and the server tick drives the movement.
 * Clicks go to the TempleChallengeManager that ChallengeData finds by managerId, and all synced
 * values round-trip through NBT.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.vault.challenge.temple.TempleChallengeManager;
import selnenor.vault.world.data.ChallengeData;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class TempleCrateEntity extends Entity {

    /**
     * KIND value for a crate that belongs to no kind; isUniqueCrate tests for it, and it is the
     * synced default.
     */
    public static final int NO_KIND = -1;

    public enum Mode {
        ALTAR, CARRIED, DOWN, RETURNING
    }

    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> GLOW = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> CARRY_SPEED = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> HALL_FLOOR_Y = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<BlockPos> HOME = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135038_);
    /**
     * All of these values are synced data, so clients read the same home, kind, count, glow and
     * destination that the server sets.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DESTINATION = SynchedEntityData.m_135353_(TempleCrateEntity.class, EntityDataSerializers.f_135039_);

    private static final double ALTAR_HOVER_HEIGHT = 2.9D;
    private static final double RIDING_OFFSET = 0.6D;
    private static final double RETURN_BLOCKS_PER_TICK = 0.9D;
    private static final double RETURN_ARC_HEIGHT = 4.0D;
    private static final double ARRIVED_DISTANCE = 0.35D;
    private static final double GRAVITY = 0.04D;
    private static final double GROUND_FRICTION = 0.6D;
    private static final double AIR_DRAG = 0.98D;

    /**
     * Server-side link to the owning challenge. It stays null until configure or a saved tag sets
     * it, and while null, clicks do nothing.
     */
    @Nullable
    private UUID managerId;
    /**
     * Where the current return flight began and how many of its ticks have run. Both reset
     * whenever RETURNING is entered.
     */
    private Vec3 returnStart = Vec3.f_82478_;
    private int returnTicks;
    private int destinationSeenTick;

    public TempleCrateEntity(EntityType<? extends TempleCrateEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    /**
     * HOME must be set before altarHover runs, because the spawn position is read from it. The
     * home is stored as an immutable copy, and glow is reset to full.
     */
    public void configure(UUID managerId, BlockPos home, int hallFloorY, int kind, int count, float carrySpeedShare) {
        this.managerId = managerId;
        this.f_19804_.m_135381_(HOME, home.m_7949_());
        this.f_19804_.m_135381_(HALL_FLOOR_Y, Integer.valueOf(hallFloorY));
        this.f_19804_.m_135381_(KIND, Integer.valueOf(kind));
        this.f_19804_.m_135381_(COUNT, Integer.valueOf(count));
        this.f_19804_.m_135381_(CARRY_SPEED, Float.valueOf(carrySpeedShare));
        this.f_19804_.m_135381_(GLOW, Float.valueOf(1.0F));

        this.setMode(Mode.ALTAR);
        Vec3 hover = this.altarHover();
        this.m_6034_(hover.f_82479_, hover.f_82480_, hover.f_82481_);
    }

    public Mode getMode() {
        Mode[] modes = Mode.values();
        // floorMod keeps any synced int a valid index: 5 maps to CARRIED and -1 maps to RETURNING.
        return modes[Math.floorMod(this.f_19804_.m_135370_(MODE).intValue(), modes.length)];
    }

    public void setMode(Mode mode) {
        this.f_19804_.m_135381_(MODE, Integer.valueOf(mode.ordinal()));
        // ALTAR and RETURNING pass through blocks, while CARRIED and DOWN collide; only DOWN has
        // gravity.
        this.f_19794_ = mode == Mode.RETURNING || mode == Mode.ALTAR;
        this.m_20242_(mode != Mode.DOWN);
        if (mode == Mode.RETURNING) {
            this.returnStart = this.m_20182_();
            this.returnTicks = 0;
        }
        // Clearing motion keeps leftover fall or carry speed from moving a pinned or flying crate.
        if (mode == Mode.ALTAR || mode == Mode.RETURNING) {
            this.m_20256_(Vec3.f_82478_);
        }
    }

    public int getKind() {
        return this.f_19804_.m_135370_(KIND).intValue();
    }

    public boolean isUniqueCrate() {
        return this.getKind() == NO_KIND;
    }

    public int getCount() {
        return this.f_19804_.m_135370_(COUNT).intValue();
    }

    public int getTintRgb() {
        return TempleChallengeManager.crateRgb(this.getKind());
    }

    public float getGlowShare() {
        return this.f_19804_.m_135370_(GLOW).floatValue();
    }

    public void setGlowShare(float share) {
        this.f_19804_.m_135381_(GLOW, Float.valueOf(share));
    }

    public float getCarrySpeedShare() {
        return this.f_19804_.m_135370_(CARRY_SPEED).floatValue();
    }

    public int getHallFloorY() {
        return this.f_19804_.m_135370_(HALL_FLOOR_Y).intValue();
    }

    public BlockPos getHome() {
        return this.f_19804_.m_135370_(HOME);
    }

    public Optional<BlockPos> getDestination() {
        return this.f_19804_.m_135370_(DESTINATION);
    }

    public int ticksSinceDestinationSet() {
        return this.f_19797_ - this.destinationSeenTick;
    }

    /**
     * The destination is set through synced data, so onSyncedDataUpdated stamps
     * destinationSeenTick on both server and client. Setting the position it already holds changes
     * nothing and does not restart the count.
     */
    public void setDestination(BlockPos destination) {
        this.f_19804_.m_135381_(DESTINATION, Optional.of(destination.m_7949_()));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Each side stamps its own tickCount, so ticksSinceDestinationSet counts from when this
        // side saw the change.
        if (DESTINATION.equals(key)) {
            this.destinationSeenTick = this.f_19797_;
        }
    }

    public Vec3 altarHover() {
        BlockPos home = this.getHome();
        // Centre of the home block, 2.9 blocks above its base.
        return new Vec3(home.m_123341_() + 0.5D, home.m_123342_() + ALTAR_HOVER_HEIGHT, home.m_123343_() + 0.5D);
    }

    public boolean isHome() {
        return this.getMode() == Mode.ALTAR;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // While the crate rides a player, its vehicle moves it.
        if (this.f_19853_.f_46443_ || this.m_20159_()) return;

        switch (this.getMode()) {
            case ALTAR -> {
                Vec3 hover = this.altarHover();
                this.m_6034_(hover.f_82479_, hover.f_82480_, hover.f_82481_);
            }
            case DOWN -> this.fall();
            case RETURNING -> this.flyHome();
            // A CARRIED crate that is no longer a passenger drops: it switches to DOWN and falls
            // from the next tick on.
            case CARRIED -> this.setMode(Mode.DOWN);
        }
    }

    private void fall() {
        // Gravity is added before the move. Afterwards horizontal speed is scaled by 0.6 on ground
        // or 0.98 in air, and vertical speed always by 0.98. From rest, the first tick moves 0.04
        // down and leaves -0.0392.
        Vec3 motion = this.m_20184_().m_82520_(0.0D, -GRAVITY, 0.0D);
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, motion);
        double friction = this.f_19861_ ? GROUND_FRICTION : AIR_DRAG;
        this.m_20256_(this.m_20184_().m_82542_(friction, AIR_DRAG, friction));
    }

    private void flyHome() {
        Vec3 target = this.altarHover();
        double distance = this.returnStart.m_82554_(target);
        // Flight length scales with distance at 0.9 blocks per tick, with a minimum of one tick. 9
        // blocks take 10 ticks, and 20 blocks take ceil(22.2) = 23.
        int totalTicks = Math.max(1, (int) Math.ceil(distance / RETURN_BLOCKS_PER_TICK));
        this.returnTicks++;

        double share = Math.min(1.0D, (double) this.returnTicks / totalTicks);
        Vec3 along = this.returnStart.m_165921_(target, share);
        // The arc rises as the sine of progress and peaks halfway, at a quarter of the distance
        // capped at 4. For 9 blocks it adds 2.25 at tick 5; for 20 blocks it adds 4.
        double arc = Math.sin(share * Math.PI) * Math.min(RETURN_ARC_HEIGHT, distance * 0.25D);
        this.m_6034_(along.f_82479_, along.f_82480_ + arc, along.f_82481_);

        // The crate arrives either when the schedule finishes or when it comes within 0.35 blocks
        // of the target.
        if (share >= 1.0D || this.m_20182_().m_82554_(target) < ARRIVED_DISTANCE) {
            this.setMode(Mode.ALTAR);
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Off-hand clicks, crates being carried and returning crates are ignored.
        if (hand != InteractionHand.MAIN_HAND || this.m_20159_() || this.getMode() == Mode.RETURNING) {
            return InteractionResult.PASS;
        }
        // The client reports success without acting, so the hand swings; the server does the work.
        if (this.f_19853_.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer
                && this.f_19853_ instanceof ServerLevel world
                && this.managerId != null) {
            ChallengeData.get(world.m_142572_()).get(this.managerId, TempleChallengeManager.class)
                    .ifPresent(manager -> manager.onCrateInteract(world, serverPlayer, this));
        }

        // Consumed on the server even when no manager is found.
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6087_() {
        // Not targetable while riding or flying home, matching the cases that interact passes on.
        return !this.m_20159_() && this.getMode() != Mode.RETURNING;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Crates never take damage.
        return false;
    }

    @Override
    public double m_6049_() {
        return RIDING_OFFSET;
    }

    @Override
    public boolean m_6783_(double distanceSquared) {
        return true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(MODE, Integer.valueOf(Mode.ALTAR.ordinal()));
        // An unconfigured crate reads as unique, with a count of 0 and its home at the origin.
        this.f_19804_.m_135372_(KIND, Integer.valueOf(NO_KIND));
        this.f_19804_.m_135372_(COUNT, Integer.valueOf(0));
        this.f_19804_.m_135372_(GLOW, Float.valueOf(1.0F));
        this.f_19804_.m_135372_(CARRY_SPEED, Float.valueOf(1.0F));
        this.f_19804_.m_135372_(HALL_FLOOR_Y, Integer.valueOf(0));
        this.f_19804_.m_135372_(HOME, BlockPos.f_121853_);
        this.f_19804_.m_135372_(DESTINATION, Optional.empty());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing int and float keys read as 0, so a tag without glow loads with a glow of 0.
        if (tag.m_128403_("manager")) {
            this.managerId = tag.m_128342_("manager");
        }
        this.f_19804_.m_135381_(HOME, new BlockPos(tag.m_128451_("homeX"), tag.m_128451_("homeY"), tag.m_128451_("homeZ")));
        this.f_19804_.m_135381_(HALL_FLOOR_Y, Integer.valueOf(tag.m_128451_("hallFloorY")));
        this.f_19804_.m_135381_(KIND, Integer.valueOf(tag.m_128451_("kind")));
        this.f_19804_.m_135381_(COUNT, Integer.valueOf(tag.m_128451_("count")));
        this.f_19804_.m_135381_(GLOW, Float.valueOf(tag.m_128457_("glow")));
        this.f_19804_.m_135381_(CARRY_SPEED, Float.valueOf(tag.m_128457_("carrySpeed")));
        if (tag.m_128441_("destinationX")) {
            // Going through setDestination restamps destinationSeenTick at load time.
            this.setDestination(new BlockPos(tag.m_128451_("destinationX"), tag.m_128451_("destinationY"), tag.m_128451_("destinationZ")));
        }

        // A crate saved while carried has no carrier after loading, so it comes back as DOWN.
        Mode mode = Mode.valueOf(tag.m_128461_("mode"));
        // setMode runs last, so a RETURNING crate restarts its flight from its current position
        // with returnTicks at zero.
        this.setMode(mode == Mode.CARRIED ? Mode.DOWN : mode);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.managerId != null) {
            tag.m_128362_("manager", this.managerId);
        }
        BlockPos home = this.getHome();
        tag.m_128405_("homeX", home.m_123341_());
        tag.m_128405_("homeY", home.m_123342_());
        tag.m_128405_("homeZ", home.m_123343_());
        tag.m_128405_("hallFloorY", this.getHallFloorY());
        tag.m_128405_("kind", this.getKind());
        tag.m_128405_("count", this.getCount());
        tag.m_128350_("glow", this.getGlowShare());
        tag.m_128350_("carrySpeed", this.getCarrySpeedShare());
        // The destination is written as three ints only when one is set; reading checks for
        // destinationX alone.
        this.getDestination().ifPresent(destination -> {
            tag.m_128405_("destinationX", destination.m_123341_());
            tag.m_128405_("destinationY", destination.m_123342_());
            tag.m_128405_("destinationZ", destination.m_123343_());
        });
        tag.m_128359_("mode", this.getMode().name());
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge's spawn packet, so clients can create this modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
