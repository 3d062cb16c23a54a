/*
 * Runs a companion mob tied to a player UUID. Its goals make it float, melee its target, follow
 * the owner player and target monsters that hurt it or are nearby. Overrides of targeting, damage
 * taken and attacks keep players, other eternals and pets out of its fights. The owner UUID is
 * saved and loaded with the entity, and the stay flag is read from persistent data on every follow
 * check.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.ai.FollowEntityGoal;
import selnenor.vault.network.message.EternalInteractionMessage;

import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A player's eternal: a companion fighter that follows its owner and attacks the monsters around
 * it. It never hurts players and is not hurt by them. While the stay flag (set through
 * EternalInteractionMessage) is on, it holds its place instead of following.
 */
public class EternalEntity extends PathfinderMob {

    private static final String OWNER_TAG = "Owner";

    @Nullable
    private UUID owner;

    public EternalEntity(EntityType<? extends EternalEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2D, true));
        // Both the start check and the continue check consult isStaying, so turning stay on also
        // halts a follow already under way.
        this.f_21345_.m_25352_(2, new FollowEntityGoal<EternalEntity, Player>(this, 1.1D, 4.0F, 12.0F, false, this::getOwnerPlayer) {
            @Override
            public boolean m_8036_() {
                return !EternalEntity.this.isStaying() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !EternalEntity.this.isStaying() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The 10 makes the search run on average one tick in ten, and the predicate keeps only
        // monsters that are also Enemy.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, entity -> entity instanceof Enemy));
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public Optional<Player> getOwnerPlayer() {
        // Empty when no owner is set or the owner is not found in this level, for example when
        // offline.
        return this.owner == null ? Optional.empty() : Optional.ofNullable(this.f_19853_.m_46003_(this.owner));
    }

    public boolean isStaying() {
        // A missing key reads as false, so an eternal without the flag follows.
        return this.getPersistentData().m_128471_(EternalInteractionMessage.STAY_KEY);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage attributed to a player is refused; for projectiles the attributed entity is the
        // shooter.
        if (source.m_7639_() instanceof Player) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Every target assignment passes through here, so even HurtByTargetGoal cannot aim it at a
        // player, an eternal or a pet.
        if (target instanceof Player || target instanceof EternalEntity || target instanceof PetEntity) {
            return;
        }
        super.m_6710_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        if (target instanceof Player) {
            return false;
        }
        return super.m_7327_(target);
    }

    @Override
    public boolean m_6785_(double distance) {
        // Never despawned for being far from players.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.owner != null) {
            tag.m_128362_(OWNER_TAG, this.owner);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag with no owner clears the field to null rather than keeping an earlier value.
        this.owner = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
    }
}
