/*
 * Monster that flees from players until a player first damages it on the server; that hit starts a
 * countdown and gives it an effect lasting the same number of ticks. When the countdown ends, the
 * tick loop removes the goblin and tells that player it escaped. The damage handler and tick loop
 * share the first attacker, the tick count and the disappear flag. useAttackGoals can swap the
 * passive goals for melee and targeting goals, and the class supplies its own idle, hurt and death
 * sounds.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModSounds;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TreasureGoblinEntity extends Monster {
    /**
     * Ticks left before escaping; it is set once from calcDisappearTicks on the first player hit,
     * and from 200 the goblin vanishes on the 201st tick after that hit.
     */
    protected int disappearTick = 0;

    protected boolean shouldDisappear = false;
    /**
     * First player to damage the goblin on the server; being non-null also means the countdown has
     * started, and later hits never replace it.
     */
    protected Player lastAttackedPlayer = null;

    public TreasureGoblinEntity(EntityType<? extends Monster> type, Level worldIn) {
        super(type, worldIn);
    }

    @Override
    protected void m_8099_() {
        // Passive default: flee players within 6 blocks (speed factors 1.7 walking, 2.0 sprinting)
        // and look at players up to 20 blocks away.
        this.f_21345_.m_25352_(3, new AvoidEntityGoal<>(this, Player.class, 6F, 1.7F, 2.0D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 20F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    /**
     * Empties both goal selectors, then installs melee, closing in on targets within 32 blocks,
     * retaliation against attackers and targeting of the nearest player; lower numbers run first.
     */
    public void useAttackGoals() {
        this.f_21345_.m_148096_();
        this.f_21346_.m_148096_();
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 0.9D, 32F));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean isHitByPlayer() {
        return lastAttackedPlayer != null;
    }

    /**
     * Countdown length in ticks, 200 (ten seconds at 20 ticks per second) for every player;
     * subclasses may override it.
     */
    protected int calcDisappearTicks(Player player) {
        return 400 / 2;
    }

    /**
     * Only the first player-caused hit on the server starts the countdown; every hit, including
     * that one, still goes on to the superclass.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        final Entity entity = source.m_7639_();
        if ((entity instanceof Player player)) {
            if (!entity.f_19853_.f_46443_ && !isHitByPlayer()) {
                this.lastAttackedPlayer = player;
                this.disappearTick = this.calcDisappearTicks(player);
                this.m_7292_(new MobEffectInstance(MobEffects.f_19619_, this.disappearTick));
            }
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The countdown runs only while the goblin is alive and has been hit by a player.
        if (m_6084_()) {
            if (isHitByPlayer()) {
                // Once the count reaches 0, the flag is set and the count drops to -1; the removal
                // below then happens in the same tick.
                if (disappearTick <= 0) {
                    shouldDisappear = true;
                }
                disappearTick--;
            }

            // Removal and its messages happen only on the server.
            if (f_19853_ instanceof ServerLevel serverWorld) {
                if (shouldDisappear) {
                    disappear(serverWorld);
                }
            }
        }
    }

    /**
     * Removes the goblin as discarded, then shows the escape text to the attacker as an overlay
     * message and plays the bail sound to them, with a world sound for other nearby players; with
     * no attacker, only the world sound plays.
     */
    public void disappear(ServerLevel world) {
        this.m_142467_(Entity.RemovalReason.DISCARDED);
        if (lastAttackedPlayer != null) {
            TranslatableComponent bailText = (TranslatableComponent) new TranslatableComponent("message.the_vault.goblin_escaped")
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x7AB983)));
            lastAttackedPlayer.m_5661_(bailText, true);
            lastAttackedPlayer.m_6330_(ModSounds.GOBLIN_BAIL, SoundSource.MASTER, 0.7f, 1);
            world.m_6263_(lastAttackedPlayer, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.GOBLIN_BAIL, SoundSource.MASTER, 0.7f, 1);
        } else {
            world.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.GOBLIN_BAIL, SoundSource.MASTER, 0.7f, 1);
        }
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.GOBLIN_IDLE;
    }

    @Override
    public SoundEvent m_5592_() {
        return ModSounds.GOBLIN_DEATH;
    }

    @Override
    public SoundEvent m_7975_(@Nonnull DamageSource damageSourceIn) {
        return ModSounds.GOBLIN_HURT;
    }
}
