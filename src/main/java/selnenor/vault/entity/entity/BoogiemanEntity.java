/*
 * A Zombie subclass that acts as a vault boss, with a reaction to damage that can teleport it, a
 * regeneration helper and a purple progress boss bar. The constructor builds the teleport and
 * regeneration helpers, and m_6878_ adds the combat goals and player targeting. m_6469_ filters
 * which damage sources count, lets teleportTask absorb a hit first, and only then calls
 * regenAfterAWhile.onDamageTaken. m_8119_ ticks that same helper on the server and updates bar
 * progress.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.entity.VaultBoss;
import selnenor.vault.entity.ai.AOEGoal;
import selnenor.vault.entity.ai.RegenAfterAWhile;
import selnenor.vault.entity.ai.TeleportGoal;
import selnenor.vault.entity.ai.TeleportRandomly;
import selnenor.vault.entity.ai.ThrowProjectilesGoal;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BoogiemanEntity extends Zombie implements VaultBoss {
    public TeleportRandomly<BoogiemanEntity> teleportTask;
    public final ServerBossEvent bossInfo;
    public RegenAfterAWhile<BoogiemanEntity> regenAfterAWhile;
    /**
     * Rolled once per instance, with bounds 1.0 and 2.0, from a random seeded with the nano time.
     */
    public final float randomScale = FloatRoll.ofUniform(1.0F, 2.0F).get(JavaRandom.ofNanoTime());

    public BoogiemanEntity(EntityType<? extends Zombie> type, Level worldIn) {
        super(type, worldIn);
        // The single condition returns 0.2 when the source's m_7639_ is not a LivingEntity and 0.0
        // when it is. teleportTask consults it from m_6469_.
        this.teleportTask = new TeleportRandomly<BoogiemanEntity>(this, new TeleportRandomly.Condition[]{(entity, damageSource, amount) -> {
            if (!(damageSource.m_7639_() instanceof LivingEntity)) {
                return 0.2d;
            } else {
                return 0.0d;
            }
        }});
        this.bossInfo = new ServerBossEvent(m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        this.regenAfterAWhile = new RegenAfterAWhile<>(this);
    }

    /**
     * The empty body keeps the superclass version from running.
     */
    protected void m_7625_(DamageSource source, boolean recentlyHit) {
    }

    protected void m_7595_() {
    }

    @Override
    protected void m_6878_() {
        super.m_6878_();
        // Starts only with a non-null m_5448_ and when f_19797_ is a multiple of 60. The
        // destination offsets the target's position by [-4, 4) on x and z and by an integer from
        // -8 to 7 on y, so nextInt returning 3 gives a y offset of -5.
        this.f_21345_.m_25352_(1, TeleportGoal.builder(this)
                .start(boogie -> boogie.m_5448_() != null && boogie.f_19797_ % 60 == 0)
                .to(boogie -> boogie.m_5448_().m_20182_().m_82520_((boogie.f_19796_.nextDouble() - .5) * 8, boogie.f_19796_.nextInt(16) - 8, (boogie.f_19796_.nextDouble() - .5) * 8))
                .then(boogie -> boogie.m_5496_(ModSounds.BOSS_TP_SFX, 1.0F, 1.0F))
                .build());
        this.f_21345_.m_25352_(1, new ThrowProjectilesGoal<>(this, 96, 10, FighterEntity.SNOWBALLS));
        // The filter keeps area attacks from hitting any VaultBoss, this one included.
        this.f_21345_.m_25352_(1, new AOEGoal<>(this, entity -> !(entity instanceof VaultBoss)));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
        this.m_21051_(Attributes.f_22277_).m_22100_(100d);
    }

    @Override
    protected boolean m_5884_() {
        return false;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // A hit whose m_7639_ is neither a Player nor an EternalEntity returns false before
        // anything else runs, unless the source is exactly DamageSource.f_19317_.
        if (!(source.m_7639_() instanceof Player) && !(source.m_7639_() instanceof EternalEntity) && source != DamageSource.f_19317_)
            return false;
        if (this.m_6673_(source) || source == DamageSource.f_19315_) {
            return false;
        }
        // When the teleport reaction handles the hit, true is returned early. Neither
        // regenAfterAWhile nor the superclass sees the damage.
        if (this.teleportTask.attackEntityFrom(source, amount)) {
            return true;
        }
        this.regenAfterAWhile.onDamageTaken();
        return super.m_6469_(source, amount);
    }

    @Override
    public ServerBossEvent getServerBossInfo() {
        return bossInfo;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Regeneration is timed, and the boss bar follows health, on the server only.
        if (!this.f_19853_.f_46443_) {
            this.regenAfterAWhile.tick();
            // For example, m_21223_ of 50 against m_21233_ of 200 sets progress to 0.25.
            this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
        }
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }

    protected SoundEvent m_7515_() {
        return ModSounds.BOOGIE_AMBIENT;
    }

    public SoundEvent m_7975_(DamageSource damageSourceIn) {
        return ModSounds.BOOGIE_HURT;
    }

    public SoundEvent m_5592_() {
        return ModSounds.BOOGIE_DEATH;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean m_7301_(MobEffectInstance potionEffect) {
        // These three ModEffects are refused. Any other effect is left to the superclass to
        // decide.
        if (potionEffect.m_19544_() == ModEffects.CHILLED
                || potionEffect.m_19544_() == ModEffects.GLACIAL_SHATTER
                || potionEffect.m_19544_() == ModEffects.NO_AI) {
            return false;
        }
        return super.m_7301_(potionEffect);
    }
}
