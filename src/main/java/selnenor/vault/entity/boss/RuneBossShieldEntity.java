/*
 * Keeps a shield entity on a circular orbit around a VaultBossEntity. On the server, each m_8119_
 * call finds the boss through a cached reference or its UUID. It discards the shield when the boss
 * is missing, fails m_6084_, or no longer accepts this shield's UUID in isRuneShieldActive, and
 * otherwise recomputes position, facing and roll from game time. Orbit angle, radius, height
 * offset and roll are synced data, while clients only slide toward positions received through
 * m_6453_. The constructor that takes a boss places the shield on its orbit immediately.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class RuneBossShieldEntity extends Entity {

    /**
     * Written by the server through the setters; roll is recomputed on each server update while
     * the boss is valid.
     */
    private static final EntityDataAccessor<Float> BASE_ANGLE = SynchedEntityData.m_135353_(RuneBossShieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ORBIT_RADIUS = SynchedEntityData.m_135353_(RuneBossShieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HEIGHT_OFFSET = SynchedEntityData.m_135353_(RuneBossShieldEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(RuneBossShieldEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Fallbacks used by m_8097_, by the setters for values at or below zero, and by m_7378_ for
     * missing keys.
     */
    private static final float DEFAULT_RADIUS = 3.0F;
    private static final float DEFAULT_HEIGHT_OFFSET = 1.5F;
    /**
     * updatePosition clamps the radius into [0.75, 12] when placing the shield; the synced value
     * is not changed.
     */
    private static final float MIN_RADIUS = 0.75F;
    private static final float MAX_RADIUS = 12.0F;
    /**
     * Radians added per unit of game time, so one lap takes about 2π / 0.045 ≈ 140 units.
     */
    private static final float ORBIT_SPEED = 0.045F;
    /**
     * Scale the cosine and sine of wobble: up to 0.45 in and out, up to 0.35 up and down.
     */
    private static final float DISTANCE_WOBBLE = 0.45F;
    private static final float HEIGHT_SWAY = 0.35F;

    /**
     * Only the UUID is saved; resolveBoss refreshes the cache and m_7378_ clears it.
     */
    private @Nullable UUID bossUuid;
    private @Nullable VaultBossEntity cachedBoss;
    /**
     * Client interpolation target and remaining steps, set by m_6453_ and used by m_8119_.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    /**
     * Roll at the start of the current update, the low end of the blend in getRoll(float).
     */
    private float previousRoll;

    public RuneBossShieldEntity(EntityType<? extends RuneBossShieldEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Setters run before snapToOrbit, so the first placement already uses the given angle, radius
     * and offset.
     */
    public RuneBossShieldEntity(Level level, VaultBossEntity boss, float baseAngle, float radius, float heightOffset) {
        this(ModEntities.RUNE_BOSS_SHIELD, level);
        this.setBoss(boss);
        this.setBaseAngle(baseAngle);
        this.setOrbitRadius(radius);
        this.setHeightOffset(heightOffset);
        this.snapToOrbit(boss);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(BASE_ANGLE, 0.0F);
        this.f_19804_.m_135372_(ORBIT_RADIUS, DEFAULT_RADIUS);
        this.f_19804_.m_135372_(HEIGHT_OFFSET, DEFAULT_HEIGHT_OFFSET);
        this.f_19804_.m_135372_(ROLL, 0.0F);
    }

    @Override
    public void m_8119_() {
        // Captured before this update can change roll, so getRoll(float) blends from the previous
        // update's value.
        this.previousRoll = this.getRoll();
        super.m_8119_();

        // Client side only interpolates towards the position sent by the server
        if (this.f_19853_.f_46443_) {
            // Moves 1/lerpSteps of the remaining gap: with 3 steps and 3 blocks it moves 1, then 1
            // of 2, then the last 1.
            if (this.lerpSteps > 0) {
                double x = this.m_20185_() + (this.lerpX - this.m_20185_()) / (double)this.lerpSteps;
                double y = this.m_20186_() + (this.lerpY - this.m_20186_()) / (double)this.lerpSteps;
                double z = this.m_20189_() + (this.lerpZ - this.m_20189_()) / (double)this.lerpSteps;
                this.lerpSteps--;
                this.m_6034_(x, y, z);
            }
            // Clients never look up the boss or discard the shield; the server does both.
            return;
        }

        VaultBossEntity boss = this.resolveBoss();
        if (boss == null || !boss.m_6084_() || !boss.isRuneShieldActive(this.m_142081_())) {
            this.m_146870_();
            return;
        }

        this.updatePosition(boss);
    }

    private void updatePosition(VaultBossEntity boss) {
        // Example: radius 3, base angle 0, game time 0 give angle 0, wobble 0 and horizontal 3.45,
        // so the shield sits 3.45 along +x at center height, 1.5 above the boss by default.
        float radius = Mth.m_14036_(this.getOrbitRadius(), MIN_RADIUS, MAX_RADIUS);
        double angle = this.getBaseAngle() + this.f_19853_.m_46467_() * ORBIT_SPEED;
        double wobble = angle * 3.5D;
        double horizontal = radius + Math.cos(wobble) * DISTANCE_WOBBLE;

        Vec3 center = boss.m_20182_().m_82520_(0.0D, this.getHeightOffset(), 0.0D);
        double x = center.f_82479_ + horizontal * Math.cos(angle);
        double z = center.f_82481_ + horizontal * Math.sin(angle);
        double y = center.f_82480_ + Math.sin(wobble) * HEIGHT_SWAY;
        this.m_6034_(x, y, z);

        // Face the boss
        Vec3 toCenter = center.m_82546_(this.m_20182_());
        // Measured from the position just set, so facing matches this update's placement.
        double dx = toCenter.f_82479_;
        double dy = toCenter.f_82480_;
        double dz = toCenter.f_82481_;
        float prevYaw = this.m_146908_();
        float prevPitch = this.m_146909_();

        // Yaw adds 90 degrees to the angle toward the center; pitch is negated, so a center above
        // the shield gives negative pitch.
        float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) + 90.0D);
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

        // Yaw and pitch from before this update go into f_19859_ and f_19860_ before the new
        // values are set.
        this.f_19859_ = prevYaw;
        this.f_19860_ = prevPitch;
        this.m_146922_(targetYaw);
        this.m_146926_(targetPitch);

        // Roll swings between -12 and 12 in step with the vertical sway, since both use
        // sin(wobble).
        float roll = (float) (Math.sin(wobble) * 12.0F);
        this.setRoll(roll);
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Sets previousRoll to the fresh roll so getRoll(float) does not blend up from 0 at first.
     */
    private void snapToOrbit(VaultBossEntity boss) {
        if (boss == null) {
            return;
        }

        this.updatePosition(boss);
        this.previousRoll = this.getRoll();
    }

    /**
     * Stores the target and step count for the client interpolation in m_8119_.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean hasPosition) {
        super.m_6453_(x, y, z, yaw, pitch, steps, hasPosition);
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpSteps = steps;
    }

    /**
     * A cached boss that passes m_6084_ is reused; otherwise the UUID lookup runs only on a
     * ServerLevel, so clients otherwise get null.
     */
    private @Nullable VaultBossEntity resolveBoss() {
        if (this.cachedBoss != null && this.cachedBoss.m_6084_()) {
            return this.cachedBoss;
        }

        if (this.bossUuid == null) {
            return null;
        }

        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(this.bossUuid);
            if (entity instanceof VaultBossEntity boss) {
                this.cachedBoss = boss;
                return boss;
            }
        }
        return null;
    }

    public void setBoss(VaultBossEntity boss) {
        this.cachedBoss = boss;
        this.bossUuid = boss.m_142081_();
    }

    public void setBaseAngle(float angle) {
        this.f_19804_.m_135381_(BASE_ANGLE, angle);
    }

    public float getBaseAngle() {
        return this.f_19804_.m_135370_(BASE_ANGLE);
    }

    public void setOrbitRadius(float radius) {
        this.f_19804_.m_135381_(ORBIT_RADIUS, radius <= 0 ? DEFAULT_RADIUS : radius);
    }

    public float getOrbitRadius() {
        return this.f_19804_.m_135370_(ORBIT_RADIUS);
    }

    public void setHeightOffset(float offset) {
        this.f_19804_.m_135381_(HEIGHT_OFFSET, offset <= 0 ? DEFAULT_HEIGHT_OFFSET : offset);
    }

    public float getHeightOffset() {
        return this.f_19804_.m_135370_(HEIGHT_OFFSET);
    }

    public void setRoll(float roll) {
        this.f_19804_.m_135381_(ROLL, roll);
    }

    public float getRoll() {
        return this.f_19804_.m_135370_(ROLL);
    }

    /**
     * Blends from previousRoll to the current roll by partialTicks through Mth.m_14179_.
     */
    public float getRoll(float partialTicks) {
        return Mth.m_14179_(partialTicks, this.previousRoll, this.getRoll());
    }

    /**
     * Boss is written only when known; the four orbit values are always written.
     */
    @Override
    protected void m_7380_(CompoundTag compound) {
        if (this.bossUuid != null) {
            compound.m_128362_("Boss", this.bossUuid);
        }
        compound.m_128350_("BaseAngle", this.getBaseAngle());
        compound.m_128350_("OrbitRadius", this.getOrbitRadius());
        compound.m_128350_("HeightOffset", this.getHeightOffset());
        compound.m_128350_("Roll", this.getRoll());
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        // Missing keys use defaults and values go through the setters, so a stored radius or
        // offset at or below zero also becomes the default; the cleared cache makes resolveBoss
        // look the boss up by UUID.
        this.bossUuid = compound.m_128403_("Boss") ? compound.m_128342_("Boss") : null;
        this.cachedBoss = null;
        this.setBaseAngle(compound.m_128441_("BaseAngle") ? compound.m_128457_("BaseAngle") : 0.0F);
        this.setOrbitRadius(compound.m_128441_("OrbitRadius") ? compound.m_128457_("OrbitRadius") : DEFAULT_RADIUS);
        this.setHeightOffset(compound.m_128441_("HeightOffset") ? compound.m_128457_("HeightOffset") : DEFAULT_HEIGHT_OFFSET);
        this.setRoll(compound.m_128441_("Roll") ? compound.m_128457_("Roll") : 0.0F);
        this.previousRoll = this.getRoll();
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Forge's spawning packet lets clients create this modded entity type.
     */
    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Every damage attempt is ignored and reported as not applied.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }
}
