package selnenor.vault.entity.boss;

import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModEntities;
import selnenor.vault.skill.ability.effect.spi.AbstractSmiteAbility;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Gathers a storm cloud above the target, then 16 colored lightning bolts
 * strike around them.
 */
public class VesselLightningStormHandler extends SpecialAttackHandler {
    private static final int SPELL_CAST_DURATION = 130;
    private static final int FIRST_STRIKE_TICK = 35; // 1.75s into cast
    private static final int STRIKE_INTERVAL = 5; // 0.25s between strikes
    /**
     * Strike n falls at tick 35 + 5n, so the sixteenth (n = 15) lands at tick 110, before the
     * 130-tick cast ends.
     */
    private static final int TOTAL_STRIKES = 16;
    private static final float BASE_STRIKE_DAMAGE = 10.0f; // per bolt (when player standing in one)
    private static final double STRIKE_SCATTER = 4.0;
    // Horizontal radius around a bolt in which players are hit
    private static final double STRIKE_HIT_RADIUS = 2.5;
    private static final int COOLDOWN_TICKS = 180; // 9s

    // Bolt colors taken from each god's chat color (white if none)
    private static final int[] GOD_COLORS;

    private int cooldown;
    private int strikesLanded;
    @Nullable
    private Player target;

    static {
        // Built once when the class loads, with one entry per VaultGod in values() order. A god
        // whose m_126665_() is null gets the fallback value.
        VaultGod[] gods = VaultGod.values();
        GOD_COLORS = new int[gods.length];
        for (int i = 0; i < gods.length; i++) {
            ChatFormatting format = gods[i].getChatColor();
            GOD_COLORS[i] = format.m_126665_() != null ? format.m_126665_().intValue() : 16777215;
        }
    }

    public VesselLightningStormHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return SPELL_CAST_DURATION;
    }

    @Override
    public boolean canTrigger() {
        if (this.cooldown > 0) return false;
        if (!(this.vessel.m_5448_() instanceof Player player)) return false;
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    public void tickCooldown() {
        if (this.cooldown > 0) this.cooldown--;
    }

    /** Force start regardless of cooldown. */
    public boolean forceStart() {
        // Skips the cooldown and the m_6084_, m_7500_ and m_5833_ checks of canTrigger(); only the
        // Player type is required. The cooldown is still armed when the cast finishes.
        if (!(this.vessel.m_5448_() instanceof Player player)) return false;
        this.target = player;
        this.strikesLanded = 0;
        this.active = true;
        this.elapsedTicks = 0;
        this.onStart();
        return true;
    }

    @Override
    public boolean start() {
        if (!this.canTrigger()) return false;
        this.target = (Player) this.vessel.m_5448_();

        this.strikesLanded = 0;
        this.active = true;
        this.elapsedTicks = 0;

        this.onStart();
        return true;
    }

    @Override
    protected void onStart() {
        this.vessel.setCurrentAttack("spell_lightning_storm");
        this.vessel.m_21573_().m_26573_();
        this.vessel.faceTarget(this.target);

        if (this.vessel.f_19853_ instanceof ServerLevel) {
            this.vessel.f_19853_.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(),
                    SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5f, 1.8f);
        }
    }

    @Override
    protected void onTick() {
        if (this.target == null || !this.target.m_6084_()) {
            this.finish();
            return;
        }

        this.vessel.faceTarget(this.target);

        // Spawn lightning storm cloud above the player to telegraph the attack
        if (this.vessel.f_19853_ instanceof ServerLevel sl) {
            // The cloud shows from tick 21. The crackle below first appears at tick 40, the first
            // multiple of 10 after the first strike at tick 35.
            if (this.elapsedTicks > 20) { // starts forming mid-cast
                double cx = this.target.m_20185_();
                double cy = this.target.m_20186_() + 7.0; // high in the sky - clearly above the player
                double cz = this.target.m_20189_();

                // Main body of the storm cloud
                float cloudRadius = 5.0f;
                sl.m_8767_(ParticleTypes.f_123755_,
                        cx, cy, cz,
                        8, cloudRadius, 0.4, cloudRadius, 0.005);

                // Thinner layer on top of the cloud
                sl.m_8767_(ParticleTypes.f_123777_,
                        cx, cy + 0.5, cz,
                        4, cloudRadius * 0.8, 0.2, cloudRadius * 0.8, 0.003);

                // Occasional lightning dart through the cloud
                if (this.elapsedTicks % 4 == 0) {
                    sl.m_8767_(ParticleTypes.f_123762_,
                            cx, cy - 0.5, cz,
                            6, cloudRadius * 0.6, 0.3, cloudRadius * 0.6, 0.008);
                }

                // Crackling once the strikes begin
                if (this.elapsedTicks >= FIRST_STRIKE_TICK && this.elapsedTicks % 10 == 0) {
                    sl.m_8767_(ParticleTypes.f_123796_,
                            cx, cy, cz,
                            10, cloudRadius * 0.5, 0.3, cloudRadius * 0.5, 0.01);
                }
            }
        }

        // Spawn lightning strikes on schedule
        if (this.strikesLanded < TOTAL_STRIKES) {
            // At most one strike per tick, so missed ticks are caught up one at a time.
            int strikeTick = FIRST_STRIKE_TICK + this.strikesLanded * STRIKE_INTERVAL;
            if (this.elapsedTicks >= strikeTick) {
                this.spawnStrike();
                this.strikesLanded++;
            }
        }
    }

    private void spawnStrike() {
        if (!(this.vessel.f_19853_ instanceof ServerLevel sl)) return;

        // Random position around the player
        double offsetX = (this.vessel.m_21187_().nextDouble() - 0.5) * STRIKE_SCATTER * 2;
        double offsetZ = (this.vessel.m_21187_().nextDouble() - 0.5) * STRIKE_SCATTER * 2;
        double strikeX = this.target.m_20185_() + offsetX;
        double strikeZ = this.target.m_20189_() + offsetZ;
        // Use player's Y level directly - same-floor strikes, not sky bolts
        double groundY = this.target.m_20186_();

        // Pick a God color for this bolt
        int colorIndex = this.vessel.m_21187_().nextInt(GOD_COLORS.length);
        int boltColor = GOD_COLORS[colorIndex];

        // Spawn colored smite bolt entity
        AbstractSmiteAbility.SmiteBolt bolt = ModEntities.SMITE_ABILITY_BOLT.m_20615_(sl);
        if (bolt != null) {
            bolt.setColor(boltColor);
            bolt.m_6027_(strikeX, groundY, strikeZ);
            sl.m_7967_(bolt);
        }

        // Damage players in the strike zone, bypassing invulnerability frames
        AABB strikeZone = new AABB(
                strikeX - STRIKE_HIT_RADIUS, groundY - 1.0, strikeZ - STRIKE_HIT_RADIUS,
                strikeX + STRIKE_HIT_RADIUS, groundY + 3.0, strikeZ + STRIKE_HIT_RADIUS);
        // The box is 5×4×5 blocks (±2.5 across, from 1 below to 3 above groundY). It hits every
        // player that passes the m_5833_/m_7500_ filter, not only the target. Damage applies even
        // when no bolt entity was created.
        for (Player player : sl.m_6443_(Player.class, strikeZone,
                p -> !p.m_5833_() && !p.m_7500_())) {
            player.f_19802_ = 0;
            player.m_6469_(DamageSource.m_19370_(this.vessel),
                    this.vessel.getScaledDamage(BASE_STRIKE_DAMAGE));
        }

        // Impact sound on ground
        this.vessel.f_19853_.m_6263_(null,
                strikeX, groundY, strikeZ,
                SoundEvents.f_12090_, SoundSource.HOSTILE, 0.8f,
                1.0f + this.vessel.m_21187_().nextFloat() * 0.5f);

        // Ground impact spark burst
        sl.m_8767_(ParticleTypes.f_175830_,
                strikeX, groundY + 0.5, strikeZ,
                12, 0.3, 0.5, 0.3, 0.15);
    }

    @Override
    protected void onFinish() {
        // The cooldown is armed only when the cast ends, including after forceStart(). onReset
        // leaves it unchanged.
        this.cooldown = COOLDOWN_TICKS;
        this.target = null;
    }

    @Override
    protected void onReset() {
        this.strikesLanded = 0;
        this.target = null;
    }
}
