package selnenor.vault.entity.champion;

import com.google.common.collect.MapMaker;

import selnenor.vault.config.ChampionsConfig;
import selnenor.vault.config.EntityGroupsConfig;
import selnenor.vault.core.world.data.entity.LiveEntityView;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.ClientboundChampionReflectMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.VaultDamageHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side logic of the champion auras and on-hit effects:
 * <ul>
 *   <li>every few ticks the champion checks who is in its radius — buff auras apply the
 *       aura effect to eligible nearby mobs, hostile auras apply theirs to nearby players,</li>
 *   <li>the per-aura behaviours run on a periodic loop,</li>
 *   <li>on-hit effects, the Reflect response, the Ethereal shield and the damage/aegis
 *       modifiers are handled by event hooks.</li>
 * </ul>
 */
@Mod.EventBusSubscriber
public final class ChampionAuraMechanics {

	/** Aura effects last this many ticks past the next presence check. */
	private static final int EFFECT_TICKS_PAST_NEXT_CHECK = 2;
	private static final float BLAST_SOUND_VOLUME = 0.7F;
	private static final float BLAST_SOUND_PITCH = 1.4F;

	/** Memoised buff-target answer. Keyed weakly so despawned mobs fall out on their own. */
	private static volatile BuffTargetCache buffTargetCache = BuffTargetCache.forConfigs(null, null);

	private ChampionAuraMechanics() {
	}

	// ---- The server-side tick ------------------------------------------------

	static void tick(LivingEntity champion, ChampionLogic logic) {
		// Runs only on the server and only for a champion that has an aura.
		if (!(champion.f_19853_ instanceof ServerLevel level) || logic.getAura() == null)
			return;

		ChampionAura aura = logic.getAura();
		ChampionsConfig config = ModConfigs.CHAMPIONS;
		ChampionsConfig.AuraSettings settings = config.aura(aura);
		long time = level.m_46467_();

		// The aura clock starts on the first server tick; the start time is synced to trackers.
		if (logic.getAuraStartGameTime() < 0L) {
			logic.startAura(time);
			logic.syncToTrackers(champion);
		}

		long age = time - logic.getAuraStartGameTime();

		// Age 0 passes this test, so the first presence check runs on the start tick itself. A
		// zero interval would throw ArithmeticException.
		if (age % config.getCheckIntervalTicks() == 0L)
			checkWhoIsInside(level, champion, logic, aura, settings, config);

		// The periodic behaviours skip the start tick and any tick before it, so none of them
		// fires the moment the aura starts.
		if (age <= 0L)
			return;

		switch (aura) {
			case HEALING -> { // mends itself and every buffed mob a share of their max health
				if (age % settings.getIntervalTicks() == 0L)
					healItselfAndBuffedMobs(champion, logic, settings);
			}
			case POISONOUS -> { // hurts players inside that carry the poisonous effect
				if (age % settings.getIntervalTicks() == 0L)
					hurtPlayersInside(level, champion, settings, config, ActiveFlags.IS_DOT_ATTACKING, ModEffects.CHAMPION_POISONOUS);
			}
			case MANA_STEAL -> { // drains a share of each player's max mana
				if (age % settings.getIntervalTicks() == 0L)
					stealManaFromPlayersInside(level, champion, settings, config);
			}
			case BLAST_WAVE -> { // the shockwave: a sound and a damage burst around the champion
				// Blast wave is timed by its period, not by the interval that the other auras use.
				if (age % settings.getPeriodTicks() == 0L) {
					level.m_6263_(null, champion.m_20185_(), champion.m_20186_(), champion.m_20189_(), SoundEvents.f_11913_,
							SoundSource.HOSTILE, BLAST_SOUND_VOLUME, BLAST_SOUND_PITCH);
					hurtPlayersInside(level, champion, settings, config, ActiveFlags.IS_EFFECT_ATTACKING, null);
				}
			}
		}
	}

	/**
	 * Every effect is applied for a little longer than the next check, so a target keeps it
	 * as long as it stays inside the aura.
	 */
	private static void checkWhoIsInside(ServerLevel level, LivingEntity champion, ChampionLogic logic, ChampionAura aura, ChampionsConfig.AuraSettings settings, ChampionsConfig config) {
		// With a 10-tick check interval the effect lasts 12 ticks. It overlaps the next check by 2
		// ticks, so a target that stays inside never loses it between checks.
		int duration = config.getCheckIntervalTicks() + EFFECT_TICKS_PAST_NEXT_CHECK;
		float radius = settings.getRadius();
		float cylinderHeight = config.getHeightLimitBlocks();
		Vec3 center = champion.m_20182_();

		if (aura.isBuff()) {
			// The box spans the full diameter and twice the height limit, so it encloses the
			// cylinder. The predicate then trims it to the circle.
			AABB box = AABB.m_165882_(center, radius * 2.0D, cylinderHeight * 2.0D, radius * 2.0D);
			List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
					entity -> isInside(center, entity.m_20182_(), radius, cylinderHeight) && isBuffTarget(champion, entity, config));
			MobEffect buff = buffEffectOf(aura);

			if (buff != null) { // HEALING has no effect of its own
				// Buffs on mobs get no particles or icon. Hostile effects on players below show
				// the icon.
				targets.forEach(target -> target.m_7292_(new MobEffectInstance(buff, duration, 0, false, false, false)));
				if (aura.buffsItself())
					champion.m_7292_(new MobEffectInstance(buff, duration, 0, false, false, false));
			}

			// Targets are recorded even for HEALING, which has no effect of its own. That list is
			// what healing mends later, so it must be kept for every buff aura.
			if (logic.updateBuffedTargets(targets))
				logic.syncToTrackers(champion);

			return;
		}

		// Only non-buff auras reach here, so the lookup below never hits its throwing branch.
		MobEffect hostile = debuffEffectOf(aura);

		for (ServerPlayer player : level.m_6907_())
			if (isAffectedPlayer(player) && isInside(center, player.m_20182_(), radius, cylinderHeight))
				player.m_7292_(new MobEffectInstance(hostile, duration, 0, false, false, true));
	}

	private static boolean isInside(Vec3 center, Vec3 position, float radius, float cylinderHeight) {
		double dx = position.f_82479_ - center.f_82479_;
		double dz = position.f_82481_ - center.f_82481_;

		// Comparing squared distances avoids a square root. With radius 8 and height 4, a target
		// counts if it is within 8 blocks horizontally and 4 blocks above or below.
		return dx * dx + dz * dz <= radius * radius && Math.abs(position.f_82480_ - center.f_82480_) <= cylinderHeight;
	}

	private static boolean isAffectedPlayer(Player player) {
		return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
	}

	private static boolean isBuffTarget(LivingEntity champion, LivingEntity entity, ChampionsConfig config) {
		// The champion itself is excluded, so buffsItself alone decides whether it gets the
		// effect.
		if (entity == champion || !entity.m_6084_())
			return false;
		if (entity instanceof Player || ChampionLogic.isChampion(entity) || EntityHelper.isBossOrElite(entity))
			return false;
		// Owned mobs belong to someone — the aura doesn't buff another player's pet.
		if (entity instanceof OwnableEntity ownable && ownable.m_142504_() != null)
			return false;

		return isInBuffTargetGroup(entity, config);
	}

	/** Resolves the config's group list against the entity, memoised per entity. */
	private static boolean isInBuffTargetGroup(LivingEntity entity, ChampionsConfig config) {
		EntityGroupsConfig groups = ModConfigs.ENTITY_GROUPS;
		BuffTargetCache cache = buffTargetCache;

		// This is a reference comparison. When either config object is replaced, every memoised
		// answer is thrown away and rebuilt lazily.
		if (cache.groupsSource() != groups || cache.championsSource() != config) {
			cache = BuffTargetCache.forConfigs(groups, config);
			buffTargetCache = cache;
		}

		// Each entity is resolved once per config pair. Later changes to that entity don't re-run
		// the group test until a config is replaced.
		return cache.isBuffTargetByEntity().computeIfAbsent(entity, mob -> {
			LiveEntityView view = new LiveEntityView(mob);

			for (ResourceLocation groupId : config.getBuffTargetGroups())
				if (groups.isInGroup(groupId, view))
					return true;

			return false;
		});
	}

	// ---- The effect catalogue ------------------------------------------------

	/** The effect a buff aura applies to allies, or null for buff auras without one (healing). */
	@Nullable
	private static MobEffect buffEffectOf(ChampionAura aura) {
		return switch (aura) {
			case ETHEREAL -> ModEffects.CHAMPION_ETHEREAL;
			case SPEED -> ModEffects.CHAMPION_SPEED;
			case DAMAGE -> ModEffects.CHAMPION_DAMAGE;
			case AEGIS -> ModEffects.CHAMPION_AEGIS;
			default -> null;
		};
	}

	/** The effect a hostile aura applies to the players inside it. */
	private static MobEffect debuffEffectOf(ChampionAura aura) {
		return switch (aura) {
			case POISONOUS -> ModEffects.CHAMPION_POISONOUS;
			case MANA_STEAL -> ModEffects.CHAMPION_MANA_STEAL;
			case BLAST_WAVE -> ModEffects.CHAMPION_BLAST_WAVE;
			case CHILLING -> ModEffects.CHAMPION_CHILLING;
			case REFLECT -> ModEffects.CHAMPION_REFLECT;
			default -> throw new IllegalArgumentException(aura + " is not a damage aura");
		};
	}

	// ---- Healing -------------------------------------------------------------

	private static void healItselfAndBuffedMobs(LivingEntity champion, ChampionLogic logic, ChampionsConfig.AuraSettings settings) {
		float share = settings.getShare();

		// Healing is a share of each mob's own max health. With 40 max health and a share of 0.05,
		// that is 2 health per interval.
		healAndShow(champion, champion.m_21233_() * share);

		// Recorded targets may have died or changed dimension since the last check, so both
		// conditions are tested again here.
		for (LivingEntity target : logic.getBuffedTargets())
			if (target.m_6084_() && target.f_19853_ == champion.f_19853_)
				healAndShow(target, target.m_21233_() * share);
	}

	/** Shows only the health actually restored — healing a full mob shows no number. */
	private static void healAndShow(LivingEntity target, float amount) {
		float before = target.m_21223_();
		target.m_5634_(amount);

		// Healing stops at max health, so the amount restored can be less than the amount
		// requested.
		float restored = target.m_21223_() - before;
		if (restored > 0F)
			VaultDamageHelper.recordHealNumber(target, restored);
	}

	// ---- Hostile aura damage -------------------------------------------------

	/** The champion's attack damage, the base for its damaging auras and reflect. */
	private static float championHit(LivingEntity champion) {
		// A mob without the attack-damage attribute counts as 0. The damaging auras and reflect
		// then do nothing, because they stop when damage is 0 or less.
		return champion.m_21051_(Attributes.f_22281_) == null ? 0F
				: (float) champion.m_21133_(Attributes.f_22281_);
	}

	/**
	 * Hurts every player in the radius under the given damage flag. A null
	 * {@code onlyPlayersWith} hurts everyone inside regardless of their effects.
	 */
	private static void hurtPlayersInside(ServerLevel level, LivingEntity champion, ChampionsConfig.AuraSettings settings, ChampionsConfig config, ActiveFlags damageFlag, @Nullable MobEffect onlyPlayersWith) {
		// With a hit of 10 and a share of 0.3, each player inside takes 3.
		float damage = championHit(champion) * settings.getShare();
		if (damage <= 0F)
			return;

		Vec3 center = champion.m_20182_();

		// This iterates over a snapshot, so damage that alters the player list mid-loop can't
		// disturb the iteration.
		for (ServerPlayer player : List.copyOf(level.m_6907_()))
			if (isAffectedPlayer(player) && carries(player, onlyPlayersWith)
					&& isInside(center, player.m_20182_(), settings.getRadius(), config.getHeightLimitBlocks()))
				hurtUnderFlag(champion, player, damage, damageFlag);
	}

	private static boolean carries(Player player, @Nullable MobEffect effect) {
		return effect == null || player.m_21023_(effect);
	}

	private static void hurtUnderFlag(LivingEntity champion, Player player, float damage, ActiveFlags damageFlag) {
		// The flag stays pushed for the whole attack so other handlers can see how the damage came
		// about. Popping it in finally keeps it from staying set if the attack throws.
		damageFlag.push();

		try {
			DamageUtil.shotgunAttack(player, target -> target.m_6469_(DamageSource.m_19370_(champion), damage));
		} finally {
			damageFlag.pop();
		}
	}

	private static void stealManaFromPlayersInside(ServerLevel level, LivingEntity champion, ChampionsConfig.AuraSettings settings, ChampionsConfig config) {
		Vec3 center = champion.m_20182_();

		for (ServerPlayer player : level.m_6907_())
			if (isAffectedPlayer(player) && isInside(center, player.m_20182_(), settings.getRadius(), config.getHeightLimitBlocks()))
				Mana.decrease(player, ManaAction.NEGATIVE_GAME_MECHANIC, Mana.getMax(player) * settings.getShare());
	}

	// ---- On-hit effects ------------------------------------------------------

	static void applyOnHit(LivingEntity champion, ServerPlayer player, ChampionOnHit onHit) {
		ChampionsConfig.OnHitSettings settings = ModConfigs.CHAMPIONS.onHit(onHit);

		switch (onHit) {
			case LEECH -> healAndShow(champion, champion.m_21233_() * settings.getShare());
			case VULNERABLE -> { // adds a stack to the victim's vulnerable effect, up to the cap
				MobEffectInstance current = player.m_21124_(ModEffects.VULNERABLE);
				// The current amplifier is read as the stack count. With no effect the count
				// starts at 0, so the first hit gives 1.
				int stacks = current == null ? 0 : current.m_19564_();

				// Once at the cap, the count stays the same but the effect is still reapplied,
				// which refreshes its duration.
				if (stacks < settings.getMaxStacks())
					stacks++;

				player.m_7292_(VulnerableEffect.withStacks(stacks, settings.getDurationTicks()));
			}
			case GRIEVOUS -> player.m_7292_(new MobEffectInstance(ModEffects.CHAMPION_GRIEVOUS,
					settings.getDurationTicks(), 0, false, false, true));
		}
	}

	/** The healing-loss fraction configured for the Grievous on-hit effect. */
	public static float grievousHealingLoss() {
		return ModConfigs.CHAMPIONS.onHit(ChampionOnHit.GRIEVOUS).getShare();
	}

	/** An entity with Grievous wounds heals less by that fraction. */
	@SubscribeEvent
	public static void cutGrievousHealing(LivingHealEvent event) {
		if (event.getEntityLiving().m_21023_(ModEffects.CHAMPION_GRIEVOUS))
			event.setAmount(event.getAmount() * (1F - grievousHealingLoss()));
	}

	// ---- Ethereal: the shield ------------------------------------------------

	/** Attacks on an ethereal mob are cancelled unless the source bypasses invulnerability. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void shieldEtherealMobs(LivingAttackEvent event) {
		LivingEntity entity = event.getEntityLiving();

		if (!entity.f_19853_.m_5776_()
				&& !event.getSource().m_19378_()
				&& entity.m_21023_(ModEffects.CHAMPION_ETHEREAL))
			event.setCanceled(true);
	}

	// ---- Aegis and Damage: damage modifiers ----------------------------------

	/** Damage dealt by an affected mob climbs; damage dealt to one falls unless it bypasses invulnerability. */
	@SubscribeEvent
	public static void applyDamageAndAegisAuras(LivingHurtEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (entity.f_19853_.m_5776_())
			return;

		float amount = event.getAmount();

		// The responsible entity is checked, not the direct one, so an affected mob's projectiles
		// are boosted too. A share of 0.25 multiplies damage by 1.25.
		if (event.getSource().m_7639_() instanceof LivingEntity attacker && attacker.m_21023_(ModEffects.CHAMPION_DAMAGE))
			amount *= (1F + ModConfigs.CHAMPIONS.aura(ChampionAura.DAMAGE).getShare());

		// The clamp means a share above 1 reduces the damage to 0 rather than making it negative.
		// A share of 0.3 leaves 70%.
		if (!event.getSource().m_19378_() && entity.m_21023_(ModEffects.CHAMPION_AEGIS))
			amount *= Math.max(0F, 1F - ModConfigs.CHAMPIONS.aura(ChampionAura.AEGIS).getShare());

		event.setAmount(amount);
	}

	// ---- Reflect: a hit from inside the aura comes back to the striker -------

	/**
	 * A player striking a reflect-aura champion from inside its radius is hurt back —
	 * excluding damage-over-time ticks and reflected damage.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void reflectHitsFromInside(LivingDamageEvent event) {
		LivingEntity champion = event.getEntityLiving();

		if (event.isCanceled() || event.getAmount() <= 0F || !(champion.f_19853_ instanceof ServerLevel level))
			return;
		if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker))
			return;
		if (!(champion instanceof ChampionLogic.IChampionLogicHolder holder) || !ChampionLogic.isChampion(champion))
			return;

		ChampionLogic logic = holder.getChampionLogic();
		// A pacified champion doesn't reflect.
		if (logic.getAura() != ChampionAura.REFLECT || logic.isPacified())
			return;
		// Skipping damage-over-time ticks and reflected hits keeps a reflect from triggering on
		// every poison tick or bouncing back and forth.
		if (GreedTreeMechanics.isDamageOverTimeTickOrReflect(event.getSource(), champion))
			return;

		ChampionsConfig config = ModConfigs.CHAMPIONS;
		ChampionsConfig.AuraSettings settings = config.aura(ChampionAura.REFLECT);
		if (!isAffectedPlayer(attacker) || !isInside(champion.m_20182_(), attacker.m_20182_(), settings.getRadius(), config.getHeightLimitBlocks()))
			return;

		float damage = championHit(champion) * settings.getShare();
		if (damage <= 0F)
			return;

		// Per-attacker cooldown between reflects.
		if (!logic.claimReflect(attacker.m_142081_(), level.m_46467_(), settings.getCooldownTicks()))
			return;

		hurtUnderFlag(champion, attacker, damage, ActiveFlags.IS_REFLECT_ATTACKING);
		// Every client tracking the champion is told about the reflect, not just the attacker.
		ModNetwork.sendTracking(new ClientboundChampionReflectMessage(champion.m_142049_(), attacker.m_142049_()), champion);
	}

	/**
	 * Memoisation state: which configs the cached answers were resolved against, and the
	 * answers themselves. A config change replaces the object, and the next lookup notices.
	 */
	private record BuffTargetCache(@Nullable selnenor.vault.config.EntityGroupsConfig groupsSource, @Nullable ChampionsConfig championsSource, java.util.Map<Entity, Boolean> isBuffTargetByEntity) {

		private static BuffTargetCache forConfigs(@Nullable selnenor.vault.config.EntityGroupsConfig groups, @Nullable ChampionsConfig champions) {
			// Weak keys compare entities by identity and drop an entry once its entity is
			// garbage-collected.
			return new BuffTargetCache(groups, champions, new MapMaker().weakKeys().makeMap());
		}
	}
}
