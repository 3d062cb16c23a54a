/*
 * Fires a straight acid projectile with no inaccuracy from a living shooter, and decides what
 * happens when it lands or runs out of time. launch builds and spawns the bolt. Each later update
 * draws a mote trail on the client, or on the server pops the bolt once it has flown too long.
 * Impacts go through the hit handlers: a living player target takes damage, Poison and a coloured
 * smite strike, and every impact also sends a ground puff, with its position adjusted for block
 * hits. All gameplay effects run only on the server; the trail exists only on the client.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.skill.ability.effect.spi.AbstractSmiteAbility;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Acid Enforcer's ranged attack: a toxic bolt launched from the caster's eyes towards an aim point.
 * It deals damage + Poison to a living target, and on impact lands a green
 * {@link AbstractSmiteAbility.SmiteBolt SMITE bolt} ({@link #STRIKE_COLOR}) at the target and a pixel
 * puff. Its flight trail is drawn client-side ({@link #spawnTrailMotes}).
 */
public class AcidBoltEntity extends AcidOrbEntity {

    // Launch: straight towards the aim point, starting just in front of the shooter's eyes.
    private static final float LAUNCH_SPEED = 0.8F;
    /** How far in front of the caster the bolt spawns (clears the caster's own hitbox). */
    private static final double LAUNCH_FORWARD_OFFSET = 0.8D;
    /** A bolt that hits nothing pops after this many ticks. */
    private static final int MAX_FLIGHT_TICKS = 30;
    private static final float DAMAGE = 7.0F;
    /** Poison duration (3 s). */
    private static final int POISON_DURATION_TICKS = 60;
    /** Green colour of the smite strike. */
    private static final int STRIKE_COLOR = 0xFF00;
    /** Sound-only — the visuals are the pixels + SmiteBolt, never the vanilla Lightning entity. */
    private static final float STRIKE_SOUND_VOLUME = 1.0F;
    private static final float STRIKE_SOUND_PITCH = 1.0F;
    /** Puff size on impact and on timeout. */
    private static final int IMPACT_PUFF_PIXEL_COUNT = 16;
    private static final float IMPACT_PUFF_RADIUS = 1.0F;
    /** A block impact pops the puff just off the surface, not deep inside the block AABB. */
    private static final double BLOCK_IMPACT_PULLBACK_BLOCKS = 0.2D;
    private static final float TRAIL_MOTES_PER_SECOND = 20.0F;

    public AcidBoltEntity(EntityType<? extends AcidBoltEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Launches the bolt from just in front of the shooter's eyes along {@code target - origin} at
     * {@link #LAUNCH_SPEED}, without inaccuracy.
     */
    public static void launch(LivingEntity shooter, Vec3 target) {
        Vec3 eye = shooter.m_146892_();
        Vec3 forward = target.m_82546_(eye).m_82541_();
        // The origin moves forward only horizontally (the Y offset is 0), so the bolt starts at
        // eye height. Velocity is measured again from that origin, so the aim still passes through
        // the target. Example: eye (0, 1.6, 0) and target (10, 1.6, 0) give forward (1, 0, 0),
        // origin (0.8, 1.6, 0) and velocity (9.2, 0, 0).
        Vec3 originPos = eye.m_82520_(forward.f_82479_ * LAUNCH_FORWARD_OFFSET, 0.0D, forward.f_82481_ * LAUNCH_FORWARD_OFFSET);
        Vec3 velocity = target.m_82546_(originPos);

        AcidBoltEntity bolt = new AcidBoltEntity(ModEntities.ACID_BOLT, shooter.f_19853_);
        // The owner is set before spawning so that hitDamageSource can credit the damage to the
        // shooter.
        bolt.m_5602_(shooter);
        bolt.m_146884_(originPos);
        // Only the direction of velocity is used here. The shot is scaled to LAUNCH_SPEED, so the
        // example above leaves along +X at 0.8 blocks per tick, with inaccuracy 0.
        bolt.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, LAUNCH_SPEED, 0.0F);
        shooter.f_19853_.m_7967_(bolt);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When m_146910_ reports true, nothing else runs, so neither a trail nor a timeout pop
        // follows.
        if (this.m_146910_()) {
            return;
        }
        // The client only draws the trail. The timeout is decided on the server alone, so the pop
        // message is sent once.
        if (this.f_19853_.f_46443_) {
            this.spawnTrailMotes();
        } else if (this.f_19797_ > MAX_FLIGHT_TICKS) {
            // Timeout (a miss): pop like an impact, rooted where the bolt is, then remove the bolt.
            this.popAt(this.m_20182_());
            // The check is strictly greater than MAX_FLIGHT_TICKS, so with 30 the pop and removal
            // happen once the tick count reaches 31.
            this.m_146870_();
        }
    }

    /** Only players can be hit. */
    @Override
    protected boolean m_5603_(Entity entity) {
        // The player test is combined with the parent's own rule, so a player the parent rejects
        // is still skipped, and every non-player is never hittable.
        return entity instanceof Player && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Effects apply only on the server and only to living targets; any other entity result
        // does nothing here.
        if (!this.f_19853_.f_46443_ && result.m_82443_() instanceof LivingEntity livingTarget) {
            livingTarget.m_6469_(this.hitDamageSource(), DAMAGE);
            // Poison at amplifier 0 for POISON_DURATION_TICKS, applied after the damage.
            livingTarget.m_7292_(new MobEffectInstance(ModEffects.POISON, POISON_DURATION_TICKS, 0, false, false, true));
            this.strikeAt(livingTarget);
            return;
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The parent's handling runs first. After that, every impact of any kind pops a puff on
        // the server, so a player hit gets both the smite strike and the puff.
        super.m_6532_(result);
        if (!this.f_19853_.f_46443_) {
            this.popAt(impactPopPosition(result));
        }
    }

    private DamageSource hitDamageSource() {
        // Attributed to the living owner when there is one.
        return this.m_37282_() instanceof LivingEntity owner
                ? DamageSource.m_19370_(owner) : DamageSource.f_19318_;
    }

    /** Green SMITE bolt at the target plus the smite sound. */
    private void strikeAt(LivingEntity target) {
        AbstractSmiteAbility.SmiteBolt bolt = ModEntities.SMITE_ABILITY_BOLT.m_20615_(this.f_19853_);
        // Entity creation can return null. In that case only the sound below plays.
        if (bolt != null) {
            bolt.setColor(STRIKE_COLOR);
            bolt.m_20219_(target.m_20182_());
            this.f_19853_.m_7967_(bolt);
        }
        // With null as the player argument, the sound is played for nearby listeners at the
        // target's position, not the bolt's.
        this.f_19853_.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.SMITE_BOLT, SoundSource.HOSTILE, STRIKE_SOUND_VOLUME, STRIKE_SOUND_PITCH);
    }

    /** Non-block hits pop at the hit point; block impacts pop just OFF the surface (the hit pos is
     *  inside the block AABB) so the puff reads as a splash, not a buried explosion. */
    private Vec3 impactPopPosition(HitResult result) {
        // Entity hits and misses use the raw hit location unchanged.
        if (result.m_6662_() != HitResult.Type.BLOCK) {
            return result.m_82450_();
        }
        // Steps back against the flight direction. Example: a bolt falling straight down hits a
        // floor at y = 64.0 with normalized motion (0, -1, 0); subtracting 0.2 times that gives y
        // = 64.2, just above the surface.
        Vec3 inward = this.m_20184_().m_82541_().m_82490_(BLOCK_IMPACT_PULLBACK_BLOCKS);
        return result.m_82450_().m_82546_(inward);
    }

    private void popAt(Vec3 pos) {
        // Only a server level can send the puff, so a call on the client does nothing.
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            GreedPixelBurstMessage.sendGroundPuff(
                    serverLevel, pos, true, IMPACT_PUFF_PIXEL_COUNT, IMPACT_PUFF_RADIUS);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void spawnTrailMotes() {
        if (!(this.f_19853_ instanceof ClientLevel clientLevel)) {
            return;
        }
        // Seeded from the clock on each call, so the rolls differ between ticks and the level's
        // own random is left untouched.
        JavaRandom random = JavaRandom.ofNanoTime();
        // The number of motes for this tick is rolled from the per-second rate, so it can change
        // from tick to tick.
        int count = GreedDripParticle.rollPixelsThisTick(random, TRAIL_MOTES_PER_SECOND);
        // Motes start at the bolt's vertical midpoint rather than its base.
        double height = this.m_20186_() + this.m_20206_() * 0.5D;
        for (int i = 0; i < count; i++) {
            GreedDripParticle.spawnRisingMote(clientLevel, this.m_20185_(), height, this.m_20189_(), true);
        }
    }
}
