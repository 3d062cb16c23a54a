/*
 * Finds the strikeable mobs near a point or inside a box, and hits each one through
 * DamageUtil.shotgunAttack. The immediate path collects its targets first, then hits them only
 * while neither the AP nor the AoE flag is set, so a hit raised inside another attack of those
 * kinds does not start a second burst. The scheduled path captures the centre's id and point now,
 * resolves one tick later, and passes hitUnboosted to the caller's aroundHits. It then reports the
 * point and the struck list to afterBurst. Both paths filter targets with isStrikeable.
 */
package selnenor.vault.util.damage;

import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.util.AABBHelper;
import selnenor.vault.util.ServerScheduler;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Area burst damage: gathers the mobs within a sphere or box and applies damage to each,
 * either directly or on the next tick under the unboosted damage flags.
 */
public final class AreaBurstDamage {

	/**
	 * Delay, in ticks, before a scheduled burst resolves.
	 */
	private static final int NEXT_TICK = 1;
	/**
	 * Fraction of the source entity's height where the burst originates.
	 */
	public static final double CHEST_HEIGHT_SHARE = 0.55D;

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private AreaBurstDamage() {
	}

	/**
	 * Applies {@code damage} as player attack damage from {@code owner} to the mobs within a
	 * {@code radius} sphere around {@code center}.
	 */
	public static void damageMobsAround(ServerPlayer owner, Level level, Vec3 center, float radius, float damage) {
		DamageSource damageSource = DamageSource.m_19344_(owner);
		// One source instance serves both the immunity filter and the hits, so the mobs filtered
		// out are exactly those immune to the damage applied.
		damageMobsAround(level, center, radius, damageSource, mob -> mob.m_6469_(damageSource, damage));
	}

	/**
	 * Applies {@code hit} to the strikeable mobs within a {@code radius} sphere around
	 * {@code center}, only when neither an AP nor an AoE attack is already in progress.
	 */
	public static void damageMobsAround(Level level, Vec3 center, float radius, DamageSource damageSource, Consumer<Mob> hit) {
		// Targets are gathered even when a flag is set, in which case nothing is hit.
		List<Mob> targets = mobsAround(level, center, radius, damageSource);
		ActiveFlags.IS_AP_ATTACKING.runIfNotSet(
				() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(
						() -> targets.forEach(target -> DamageUtil.shotgunAttack(target, hit))));
	}

	/**
	 * Schedules an unboosted burst for the next tick, centred on {@code centre}, and passes
	 * the burst point and the struck mobs to {@code afterBurst}.
	 */
	public static void unboostedBurstNextTick(ServerPlayer owner, Entity centre, double heightShare, float radius,
			float damage, BiConsumer<Vec3, List<Mob>> afterBurst) {
		// Runnable::run runs the hits directly, with nothing around them.
		unboostedBurstNextTick(owner, centre, heightShare, radius, damage, Runnable::run, afterBurst);
	}

	/**
	 * aroundHits must run the Runnable it is given, or no damage is applied. afterBurst still
	 * receives the struck list either way, once aroundHits returns.
	 */
	public static void unboostedBurstNextTick(ServerPlayer owner, Entity centre, double heightShare, float radius,
			float damage, Consumer<Runnable> aroundHits, BiConsumer<Vec3, List<Mob>> afterBurst) {
		// Only the id is kept, so the entity is looked up again in the level when the task runs.
		UUID centreId = centre.m_142081_();
		Vec3 pointWhenScheduled = pointOn(centre, heightShare);
		ServerScheduler.INSTANCE.scheduleForPlayer(owner, NEXT_TICK, () -> {
			// use the centre entity's current position if it is still alive, else where it was when scheduled
			Entity centreNow = owner.m_183503_().m_8791_(centreId);
			Vec3 point = centreNow != null && centreNow.m_6084_() ? pointOn(centreNow, heightShare) : pointWhenScheduled;
			// Targets are chosen when the task runs, not when it is scheduled.
			List<Mob> struck = mobsAround(owner.m_183503_(), point, radius, DamageSource.m_19344_(owner));
			aroundHits.accept(() -> hitUnboosted(owner, struck, damage));
			afterBurst.accept(point, struck);
		});
	}

	public static Vec3 pointOn(Entity entity, double heightShare) {
		// For example, a height of 2.0 with CHEST_HEIGHT_SHARE gives a point 1.1 above the
		// entity's position.
		return entity.m_20182_().m_82520_(0, entity.m_20206_() * heightShare, 0);
	}

	/**
	 * Strikeable mobs whose position lies within {@code radius} of {@code center}.
	 */
	public static List<Mob> mobsAround(Level level, Vec3 center, float radius, DamageSource damageSource) {
		// Computed in float and then widened to double.
		double radiusSquared = radius * radius;
		// The box returned by AABBHelper only narrows the search. The squared-distance test then
		// trims its corners to a sphere.
		return level.m_6443_(Mob.class, AABBHelper.create(center, radius),
				mob -> mob.m_20238_(center) <= radiusSquared && isStrikeable(mob, damageSource));
	}

	/**
	 * Strikeable mobs inside {@code box}.
	 */
	public static List<Mob> mobsIn(Level level, AABB box, DamageSource damageSource) {
		return level.m_6443_(Mob.class, box, mob -> isStrikeable(mob, damageSource));
	}

	private static boolean isStrikeable(Mob mob, DamageSource damageSource) {
		return mob.m_6084_()
				&& !(mob instanceof PetEntity)
				&& !IPlayerAttackIgnore.isIgnoredByPlayerAttack(damageSource, mob)
				&& !mob.m_6673_(damageSource);
	}

	/**
	 * Applies {@code damage} as player attack damage from {@code owner} to each of
	 * {@code struck} with the AoE and unboosted extra attack flags set.
	 */
	public static void hitUnboosted(ServerPlayer owner, List<Mob> struck, float damage) {
		DamageSource damageSource = DamageSource.m_19344_(owner);
		// Flags are popped in reverse order in the finally block, so they are restored even if a
		// hit throws.
		ActiveFlags.IS_AOE_ATTACKING.push();
		ActiveFlags.IS_UNBOOSTED_EXTRA_ATTACKING.push();
		try {
			struck.forEach(mob -> DamageUtil.shotgunAttack(mob, target -> target.m_6469_(damageSource, damage)));
		} finally {
			ActiveFlags.IS_UNBOOSTED_EXTRA_ATTACKING.pop();
			ActiveFlags.IS_AOE_ATTACKING.pop();
		}
	}
}
