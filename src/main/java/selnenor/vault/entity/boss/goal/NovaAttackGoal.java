/*
 * Boss AI goal and trait that releases a radial shockwave around the boss once it has been hurt
 * and has then gone a while without an active attack move. Each tick, a running attack move
 * refreshes the idle timer and clears the hurt flag; then the cooldown and idle time are checked
 * before striking. A Forge hurt listener registered on start sets the shared hurt flag. The nova
 * damages and knocks back nearby living entities with distance falloff, plays a sound and sends a
 * particle packet to tracking clients.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.ModifierType;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

public class NovaAttackGoal extends Goal implements ITrait {

	public static final String TYPE = "nova_attack";

	protected final VaultBossBaseEntity boss;
	private int attackDelay = 100; // 5 seconds of inactivity
	private float mobImpactRadius = 5.0F;
	private float mobImpactDamageMultiplier = 1.5F;
	private float mobImpactMobKnockbackStrength = 0.4F;
	private int cooldownAfterNova = 400; // 20 seconds cooldown after performing the nova
	private long lastSuccessfulAttackTime = 0;
	/**
	 * Set by the hurt listener and cleared both during attack moves and after each nova, so only
	 * damage taken while idle can trigger a nova.
	 */
	private boolean hasTakenDamage = false;
	/**
	 * Starts at 0, so the first nova is not held back by the cooldown once game time exceeds it.
	 */
	private long lastNovaTime = 0;
	private Consumer<LivingHurtEvent> onHurtListener;
	private int stackSize = 1;

	public NovaAttackGoal(VaultBossBaseEntity boss) {
		this.boss = boss;
		// Set this goal to occupy both MOVE and LOOK
		this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void apply(VaultBossEntity boss) {
		boss.addTraitGoal(this);
	}

	@Override
	public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
		// Stacking grows the radius by a fifth of the other goal's radius and divides that goal's
		// cooldown by the new count, using integer division: from defaults, stack 2 gives radius 6
		// and cooldown 200, and stack 3 gives 7 and 133.
		if (modifierType == ModifierType.ABILITY_HASTE && trait instanceof NovaAttackGoal novaGoal) {
			stackSize++;
			mobImpactRadius += novaGoal.mobImpactRadius * 0.2f;
			cooldownAfterNova = novaGoal.cooldownAfterNova / stackSize;
		}
	}

	@Override
	public void m_8037_() {
		// Runs before the check, so no nova can fire while an attack move is in progress.
		if (this.boss.getActiveAttackMove().isPresent()) {
			this.lastSuccessfulAttackTime = this.boss.m_183503_().m_46467_();
			this.hasTakenDamage = false;
		}

		if (this.canNovaAttack()) {
			this.performNovaAttack();
		}
	}

	private boolean canNovaAttack() {
		long currentTime = this.boss.m_183503_().m_46467_();
		if (currentTime - this.lastNovaTime < this.cooldownAfterNova) {
			return false;
		}
		boolean hasntAttackedRecently = currentTime - this.lastSuccessfulAttackTime > this.attackDelay;
		return hasntAttackedRecently && this.hasTakenDamage;
	}

	private void performNovaAttack() {
		Vec3 pos = this.boss.m_20182_();

		AABB aabb = new AABB(pos.f_82479_ - this.mobImpactRadius, pos.f_82480_ - this.mobImpactRadius,
				pos.f_82481_ - this.mobImpactRadius, pos.f_82479_ + this.mobImpactRadius,
				pos.f_82480_ + this.mobImpactRadius, pos.f_82481_ + this.mobImpactRadius);
		// The box is a coarse prefilter; the distance test trims it to a sphere and excludes the
		// boss itself.
		List<LivingEntity> targetEntities = this.boss.m_183503_().m_6443_(LivingEntity.class, aabb,
				entity -> entity != this.boss && entity.m_20270_(this.boss) <= this.mobImpactRadius);

		float attackDamage = (float) this.boss.m_21133_(Attributes.f_22281_);
		DamageSource damageSource = DamageSource.m_19370_(this.boss);
		for (LivingEntity entity : targetEntities) {
			if (entity.m_6673_(damageSource)) {
				continue;
			}

			float distance = entity.m_20270_(this.boss);
			float multiplier = this.getDamageModifier(this.mobImpactRadius, distance);
			// For example, attack damage 10 at distance 2 in radius 5 falls in the third band
			// (0.6), giving 10 × 1.5 × 0.6 = 9. Knockback applies only when the hurt call reports
			// that damage landed.
			if (entity.m_6469_(damageSource, attackDamage * this.mobImpactDamageMultiplier * multiplier)) {
				if (!Mth.m_14033_(this.mobImpactMobKnockbackStrength, 0.0F)) {
					// Vector from the entity toward the boss, which the knockback call uses to
					// push the entity away from the boss.
					double dx = pos.f_82479_ - entity.m_20185_();
					double dz = pos.f_82481_ - entity.m_20189_();
					// An entity standing on the boss's column would give a near-zero direction, so
					// a tiny random one is used instead.
					if (dx * dx + dz * dz < 0.0001D) {
						dx = (Math.random() - Math.random()) * 0.01D;
						dz = (Math.random() - Math.random()) * 0.01D;
					}
					entity.m_147240_(this.mobImpactMobKnockbackStrength, dx, dz);
				}
			}
		}

		this.boss.m_183503_().m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_,
				SoundSource.HOSTILE, 1.0F, 1.0F);

		// Particles are client-side, so the packet is sent only from the server to players
		// tracking the boss.
		if (this.boss.m_183503_() instanceof ServerLevel) {
			ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this.boss),
					new NovaParticleMessage(new Vec3(pos.f_82479_, pos.f_82480_ + 0.15000000596046448D, pos.f_82481_),
							this.mobImpactRadius));
		}

		this.lastNovaTime = this.boss.m_183503_().m_46467_(); // Update the last nova time
		this.hasTakenDamage = false; // Reset the damage flag after the nova
	}

	protected float getDamageModifier(float radius, float dist) {
		// Splits the radius into five equal bands falling from 1.0 to 0.2; with radius 5, distance
		// 3.5 lands in the fourth band and returns 0.4.
		float segmentSize = radius / 5.0F;

		if (dist >= 0 && dist < segmentSize * 1) {
			return 1.0F; // High dmg 0 - 1/5 radius
		} else if (dist >= segmentSize * 1 && dist < segmentSize * 2) {
			return 0.8F; // Medium dmg 1/5 - 2/5 radius
		} else if (dist >= segmentSize * 2 && dist < segmentSize * 3) {
			return 0.6F; // Low dmg 2/5 - 3/5 radius
		} else if (dist >= segmentSize * 3 && dist < segmentSize * 4) {
			return 0.4F; // Very low dmg 3/5 - 4/5 radius
		} else if (dist >= segmentSize * 4) {
			return 0.2F; // Min dmg 4/5+ radius
		}

		// Reached only when dist is negative or NaN.
		return 0.2F; // Default to min if out of further ranges
	}

	@Override
	public void m_8056_() {
		// The reference is kept so the same listener object can be passed to the bus when the goal
		// stops.
		this.onHurtListener = this::onBossHurt;
		MinecraftForge.EVENT_BUS.addListener(this.onHurtListener);
		this.lastSuccessfulAttackTime = this.boss.m_183503_().m_46467_();
	}

	private void onBossHurt(LivingHurtEvent event) {
		// Matches by entity id, since the listener receives hurt events for every living entity.
		if (event.getEntity().m_142049_() == this.boss.m_142049_()) {
			this.hasTakenDamage = true;
		}
	}

	@Override
	public void m_8041_() {
		if (this.onHurtListener != null) {
			MinecraftForge.EVENT_BUS.unregister(this.onHurtListener);
		}
	}

	@Override
	public boolean m_8036_() {
		return true; // Always active
	}

	@Override
	public CompoundTag serializeNBT() {
		CompoundTag nbt = new CompoundTag();
		// Only the tunable values are written; stack count, timers and the hurt flag are not
		// saved.
		nbt.m_128405_("AttackDelay", this.attackDelay);
		nbt.m_128350_("Radius", this.mobImpactRadius);
		nbt.m_128350_("DamageMultiplier", this.mobImpactDamageMultiplier);
		nbt.m_128350_("KnockbackStrength", this.mobImpactMobKnockbackStrength);
		nbt.m_128405_("CooldownAfterNova", this.cooldownAfterNova);
		return nbt;
	}

	@Override
	public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
		// Missing keys read as zero, which would give a zero radius and zero delay and cooldown.
		this.setAttributes(nbt.m_128451_("AttackDelay"), nbt.m_128457_("Radius"),
				nbt.m_128457_("DamageMultiplier"), nbt.m_128457_("KnockbackStrength"),
				nbt.m_128451_("CooldownAfterNova"));
	}

	public NovaAttackGoal setAttributes(int attackDelay, float mobImpactRadius,
			float mobImpactDamageMultiplier, float mobImpactMobKnockbackStrength, int cooldownAfterNova) {
		this.attackDelay = attackDelay;
		this.mobImpactRadius = mobImpactRadius;
		this.mobImpactDamageMultiplier = mobImpactDamageMultiplier;
		this.mobImpactMobKnockbackStrength = mobImpactMobKnockbackStrength;
		this.cooldownAfterNova = cooldownAfterNova;
		return this;
	}
}
