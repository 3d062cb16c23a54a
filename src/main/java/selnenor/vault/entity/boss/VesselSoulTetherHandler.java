/*
 * Runs a soul-tether spell for the vessel. start takes the Player returned by vessel.m_5448_(),
 * and onTick keeps facing it; from elapsed tick 30 it sets tethered and passes the player's
 * m_142049_ id to vessel.setTetherTargetId. After that, the public tickPassive, separate from
 * onTick, drains the player: damage every 20 ticks that rises by 0.15 each time, slowness every 30
 * ticks, and a particle beam every 5 ticks. The tether and target are state shared by the cast and
 * the passive phase; breakTether, or onReset while tethered, clears the tether id and starts a
 * 240-tick cooldown that tickCooldown counts down.
 */
package selnenor.vault.entity.boss;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class VesselSoulTetherHandler extends SpecialAttackHandler {
    private static final int CAST_DURATION = 40;
    private static final int TETHER_CONNECT_TICK = 30;
    private static final int COOLDOWN_TICKS = 240;
    private static final float BASE_DAMAGE = 1.5F;
    private static final float DAMAGE_ESCALATION = 0.15F;
    private static final int DAMAGE_INTERVAL_TICKS = 20;
    private static final int SLOWNESS_INTERVAL = 30;
    /**
     * Counts passive ticks only; tickPassive breaks the tether on tick 601, so a tether lasts at
     * most 600 ticks.
     */
    private static final int MAX_PASSIVE_TICKS = 600;

    private int cooldown;
    private boolean tethered;
    private int passiveTetherTicks;
    @Nullable private Player target;

    public VesselSoulTetherHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return CAST_DURATION;
    }

    @Override
    public boolean canTrigger() {
        // A live tether also blocks a new cast, so one handler holds at most one tether at a time.
        if (cooldown > 0 || tethered) return false;
        if (!(vessel.m_5448_() instanceof Player player)) return false;
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    public void tickCooldown() {
        if (cooldown > 0) cooldown--;
    }

    public boolean isTethered() {
        return tethered;
    }

    public void recordDamageDealt(float amount) {
        // Any positive amount while tethered breaks the tether; zero or negative amounts, and
        // calls while untethered, do nothing.
        if (tethered && amount > 0) {
            breakTether();
        }
    }

    @Override
    public boolean start() {
        if (!canTrigger()) return false;
        target = (Player) vessel.m_5448_();
        // tethered stays false until onTick reaches TETHER_CONNECT_TICK, so tickPassive does
        // nothing during the wind-up.
        tethered = false;
        passiveTetherTicks = 0;
        active = true;
        elapsedTicks = 0;
        onStart();
        return true;
    }

    @Override
    protected void onStart() {
        vessel.setCurrentAttack("spell_soul_tether");
        vessel.m_21573_().m_26573_();
        vessel.faceTarget(target);
        if (vessel.f_19853_ instanceof ServerLevel) {
            vessel.f_19853_.m_6263_(null, vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                SoundEvents.f_11867_, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
    }

    @Override
    protected void onTick() {
        // If the target is null or fails m_6084_ before tick 30, the cast ends without ever
        // tethering.
        if (target == null || !target.m_6084_()) {
            finish();
            return;
        }

        vessel.faceTarget(target);

        if (!tethered && elapsedTicks >= TETHER_CONNECT_TICK) {
            tethered = true;
            passiveTetherTicks = 0;
            vessel.setTetherTargetId(target.m_142049_());

            if (vessel.f_19853_ instanceof ServerLevel serverLevel) {
                serverLevel.m_6263_(null, vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                    SoundEvents.f_11880_, SoundSource.HOSTILE, 1.2F, 1.0F);
            }
        }
    }

    @Override
    protected void onFinish() {
    }

    @Override
    protected void onReset() {
        // Cooldown is set here only when a tether had formed, and onFinish sets nothing, so this
        // path skips the cooldown if the cast ends before tick 30.
        if (tethered) {
            tethered = false;
            vessel.setTetherTargetId(0);
            cooldown = COOLDOWN_TICKS;
        }
        target = null;
        passiveTetherTicks = 0;
    }

    public void tickPassive() {
        if (!tethered || target == null) return;

        if (!target.m_6084_() || target.m_5833_()) {
            breakTether();
            return;
        }

        passiveTetherTicks++;

        if (passiveTetherTicks > MAX_PASSIVE_TICKS) {
            breakTether();
            return;
        }

        // Example: at passiveTetherTicks 20, damageTick is 1 and damage is 1.5 + 0.15 = 1.65; at
        // 600, damageTick is 30 and damage is 6.0.
        int damageTick = passiveTetherTicks / DAMAGE_INTERVAL_TICKS;
        if (passiveTetherTicks % DAMAGE_INTERVAL_TICKS == 0) {
            float damage = BASE_DAMAGE + damageTick * DAMAGE_ESCALATION;
            target.f_19802_ = 0;
            target.m_6469_(DamageSource.f_19319_, damage);
        }

        // Level rises by one every 60 ticks and caps at 4: tick 30 gives 0, tick 120 gives 2, tick
        // 240 and later give 4. Each application lasts 35 ticks, 5 more than the 30-tick refresh,
        // so there is no gap between applications.
        int slowLevel = Math.min(passiveTetherTicks / 60, 4);
        if (passiveTetherTicks % SLOWNESS_INTERVAL == 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                SLOWNESS_INTERVAL + 5, slowLevel, false, false));
        }

        if (vessel.f_19853_ instanceof ServerLevel serverLevel) {
            if (passiveTetherTicks % 5 == 0) {
                Vec3 vesselPos = vessel.m_20182_().m_82520_(0, vessel.m_20206_() * 0.6, 0);
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                Vec3 direction = targetPos.m_82546_(vesselPos);
                double length = direction.m_82553_();
                Vec3 step = direction.m_82541_();
                // Spacing shrinks from 0.8 blocks and reaches the 0.4 floor at 200 ticks (0.8 -
                // 200 * 0.002), so the beam gets denser as the tether ages.
                double spacing = Math.max(0.4, 0.8 - passiveTetherTicks * 0.002);
                for (double d = 0; d < length; d += spacing) {
                    double px = vesselPos.f_82479_ + step.f_82479_ * d;
                    double py = vesselPos.f_82480_ + step.f_82480_ * d;
                    double pz = vesselPos.f_82481_ + step.f_82481_ * d;
                    serverLevel.m_8767_(ParticleTypes.f_123799_, px, py, pz,
                        1, 0.05, 0.05, 0.05, 0.005);
                }

                if (passiveTetherTicks > 60) {
                    serverLevel.m_8767_(ParticleTypes.f_123745_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        2, 0.3, 0.3, 0.3, 0.02);
                }
            }

            if (passiveTetherTicks % 40 == 0 && passiveTetherTicks > 0) {
                // Pitch climbs from 0.7 at tick 40 (0.5 + 40 / 200) to a cap of 1.3, reached at
                // tick 160.
                float pitch = 0.5F + Math.min(passiveTetherTicks / 200.0F, 0.8F);
                vessel.f_19853_.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_11737_, SoundSource.HOSTILE, 1.0F, pitch);
            }
        }
    }

    /**
     * Shared exit for damage taken, a target that fails m_6084_ or passes m_5833_, and the
     * 600-tick limit. finish() runs only while the cast is still active, and target is cleared
     * last because the particles above read its position.
     */
    private void breakTether() {
        tethered = false;
        vessel.setTetherTargetId(0);
        cooldown = COOLDOWN_TICKS;

        if (vessel.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                SoundEvents.f_11794_, SoundSource.HOSTILE, 1.5F, 0.7F);
            serverLevel.m_8767_(ParticleTypes.f_123759_,
                vessel.m_20185_(), vessel.m_20186_() + 1.5, vessel.m_20189_(),
                10, 0.5, 0.5, 0.5, 0.05);
            if (target != null) {
                serverLevel.m_8767_(ParticleTypes.f_123759_,
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.05);
            }
        }

        if (active) {
            finish();
        }

        target = null;
        passiveTetherTicks = 0;
    }
}
