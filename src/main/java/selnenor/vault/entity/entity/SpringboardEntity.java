/*
 * A temporary launch pad that a player summons where they stand. It falls until it rests on
 * ground, then on each server tick it flings upward the owner and the owner's party members who
 * stand on it. summon folds the owner's other pads nearby first, so a fresh pad replaces older
 * ones. Per-player launch ticks enforce a short relaunch wait, and each launch broadcasts
 * BOING_EVENT so that clients record lastBoingTick. The pad folds when its synced lifetime runs
 * out.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.gear.etching.MegaJumpEtchings;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.LaunchGravity;
import selnenor.vault.skill.ability.PlayerLaunch;
import selnenor.vault.skill.ability.effect.spi.AbstractMegaJumpAbility;
import selnenor.vault.world.data.VaultPartyData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class SpringboardEntity extends Entity {
    public static final byte BOING_EVENT = 71;
    public static final int NEVER_BOINGED = Integer.MIN_VALUE;

    /**
     * Lifetime is synced data, so clients read the same value through getLifetimeTicks. It
     * defaults to 200 ticks, and summon overwrites it.
     */
    private static final EntityDataAccessor<Integer> LIFETIME_TICKS = SynchedEntityData.m_135353_(SpringboardEntity.class, EntityDataSerializers.f_135028_);

    private static final double GRAVITY_PER_TICK = 0.08D;
    private static final double AIR_DRAG = 0.98D;

    private static final double LAUNCH_ZONE_HALF_WIDTH = 0.7D;
    private static final double LAUNCH_ZONE_HEIGHT = 0.6D;
    private static final double LAUNCH_ZONE_BELOW_PAD = 0.1D;
    private static final int RELAUNCH_WAIT_TICKS = 10;

    private static final double SPRINT_CARRY = 1.3D;
    private static final float LAUNCH_SHOCKWAVE_RADIUS = 1.75F;
    private static final double OWN_PAD_SEARCH_RADIUS = 96.0D;

    private static final float BOING_VOLUME = 0.9F;
    private static final float BOING_LOWEST_PITCH = 0.92F;
    private static final float BOING_PITCH_SPREAD = 0.16F;
    private static final float FOLD_VOLUME = 0.5F;
    private static final float FOLD_PITCH = 1.4F;

    private UUID ownerId;
    private double launchSpeed;
    /**
     * Maps a player UUID to the pad's tickCount at that player's last launch. Entries are never
     * removed, so the map gains one entry for each distinct player launched during the pad's life.
     */
    private final Map<UUID, Integer> lastLaunchTickByPlayer = new HashMap<>();
    private int lastBoingTick = NEVER_BOINGED;

    public SpringboardEntity(EntityType<? extends SpringboardEntity> type, Level level) {
        super(type, level);
    }

    public static void summon(ServerPlayer owner, double launchSpeed, int lifetimeTicks) {
        foldOwnPads(owner);

        SpringboardEntity pad = new SpringboardEntity(ModEntities.SPRINGBOARD, owner.f_19853_);
        pad.ownerId = owner.m_142081_();
        pad.launchSpeed = launchSpeed;
        pad.f_19804_.m_135381_(LIFETIME_TICKS, lifetimeTicks);
        pad.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        // The owner standing on the fresh pad waits out the relaunch delay before it launches them.
        pad.lastLaunchTickByPlayer.put(owner.m_142081_(), 0);
        owner.f_19853_.m_7967_(pad);
    }

    private static void foldOwnPads(ServerPlayer owner) {
        // Searches a box grown by 96 blocks on every side of the owner's bounding box. Pads
        // farther away stay, and the filter skips dead ones.
        AABB searchBox = owner.m_142469_().m_82400_(OWN_PAD_SEARCH_RADIUS);
        for (SpringboardEntity pad : owner.f_19853_.m_6443_(SpringboardEntity.class, searchBox,
                candidate -> candidate.m_6084_() && owner.m_142081_().equals(candidate.ownerId))) {
            pad.fold();
        }
    }

    public int getLifetimeTicks() {
        return this.f_19804_.m_135370_(LIFETIME_TICKS);
    }

    // -2147483648 means nobody has launched off this pad yet.
    public int getLastBoingTick() {
        return this.lastBoingTick;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(LIFETIME_TICKS, 200);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Falling runs on both sides before the client returns, so clients move the pad the same
        // way. The lifetime, void and launch checks are server only.
        this.fallUntilSettled();
        if (this.f_19853_.f_46443_) return;

        // tickCount counts from the pad's own creation, so with the default of 200 the pad folds
        // on its 200th tick.
        if (this.f_19797_ >= this.getLifetimeTicks()) {
            this.fold();
            return;
        }

        if (this.m_20186_() < this.f_19853_.m_141937_()) {
            this.m_146870_();
            return;
        }

        if (this.m_20096_()) {
            this.launchPlayersOnTop();
        }
    }

    // Falls ballistically until it touches ground, then stays put.
    private void fallUntilSettled() {
        if (this.m_20096_()) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // Gravity is added before drag. From rest, the first step gives a vertical speed of (0 -
        // 0.08) * 0.98 = -0.0784, and the second gives (-0.0784 - 0.08) * 0.98 ≈ -0.155.
        var motion = this.m_20184_().m_82520_(0.0D, -GRAVITY_PER_TICK, 0.0D).m_82490_(AIR_DRAG);
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, motion);
    }

    private void launchPlayersOnTop() {
        // The zone is 1.4 blocks square, centred on the pad, and runs from 0.1 below its feet to
        // 0.6 above. For a pad at y 64 that is y 63.9 to 64.6.
        AABB launchZone = new AABB(this.m_20185_() - LAUNCH_ZONE_HALF_WIDTH, this.m_20186_() - LAUNCH_ZONE_BELOW_PAD, this.m_20189_() - LAUNCH_ZONE_HALF_WIDTH,
                                   this.m_20185_() + LAUNCH_ZONE_HALF_WIDTH, this.m_20186_() + LAUNCH_ZONE_HEIGHT, this.m_20189_() + LAUNCH_ZONE_HALF_WIDTH);
        for (ServerPlayer player : this.f_19853_.m_6443_(ServerPlayer.class, launchZone, this::launches)) {
            this.launch(player);
        }
    }

    private boolean launches(ServerPlayer player) {
        // Dead players, spectators and players holding sneak are never launched, and a pad with no
        // owner launches nobody.
        if (!player.m_6084_() || player.m_5833_() || player.m_6144_() || this.ownerId == null) return false;

        Integer lastLaunchTick = this.lastLaunchTickByPlayer.get(player.m_142081_());
        // A player launched at tick 30 is refused through tick 39 and can launch again at tick 40,
        // since 40 - 30 is not below 10.
        if (lastLaunchTick != null && this.f_19797_ - lastLaunchTick.intValue() < RELAUNCH_WAIT_TICKS) return false;

        return VaultPartyData.get(player.m_183503_()).isSelfOrPartyMember(this.ownerId, player.m_142081_());
    }

    private void launch(ServerPlayer player) {
        this.lastLaunchTickByPlayer.put(player.m_142081_(), this.f_19797_);

        LaunchGravity.grantFloatyApex(player, this.launchSpeed);
        PlayerLaunch.launch(player, this.launchSpeed, SPRINT_CARRY);
        // Only the owner's launches count as a mega jump for etchings; party members get the
        // launch without it.
        if (player.m_142081_().equals(this.ownerId)) {
            MegaJumpEtchings.onMegaJump(player);
        }

        // Every launched player triggers the event, the takeoff effect and the sound, so two
        // players launched in one tick cause two of each.
        this.f_19853_.m_7605_(this, BOING_EVENT);
        AbstractMegaJumpAbility.sendTakeoffLook(this, this.m_20182_(), LAUNCH_SHOCKWAVE_RADIUS);
        // Pitch is drawn uniformly from 0.92 up to 0.92 + 0.16 = 1.08.
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.SPRINGBOARD_BOING, SoundSource.PLAYERS, BOING_VOLUME, BOING_LOWEST_PITCH + this.f_19796_.nextFloat() * BOING_PITCH_SPREAD);
    }

    private void fold() {
        if (this.f_19853_ instanceof ServerLevel) {
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.SPRINGBOARD_FOLD, SoundSource.PLAYERS, FOLD_VOLUME, FOLD_PITCH);
        }

        this.m_146870_();
    }

    @Override
    public void m_7822_(byte eventId) {
        // The broadcast event is handled on clients, so lastBoingTick advances there from the
        // client's own tickCount. Other event ids fall through to the default handling.
        if (eventId == BOING_EVENT) {
            this.lastBoingTick = this.f_19797_;
        } else {
            super.m_7822_(eventId);
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
