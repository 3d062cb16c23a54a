/*
 * Tracks a per-player stack count for Glass Cannon, stored as the level of a mob effect, and turns
 * it into area and mana regeneration bonuses. A server player-tick handler grows one stack per
 * interval, timed by a next-stack tick kept in the player's persistent data. A damage handler
 * drops a stack and pushes that tick back. setStacks is the one place the effect is replaced, and
 * the nested StacksEffect keeps the mana regeneration modifier in step with the effect's level.
 * areaOfEffectBonus and damageTakenIncrease are read by outside code, and both give 0 unless
 * strongestRoll finds an equipped copy.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Glass Cannon</b>.
 * <blockquote>While unhit, gain a stack every 2 seconds (max 5). Each stack adds area of effect and
 * mana regeneration from the strongest rolled copy; each hit from a non-player attacker drains a stack,
 * shatters shards at crystal height, and delays the next stack by 2 seconds.</blockquote>
 *
 * <p>Wearers take 25% more damage. The stacks are held by the {@link StacksEffect}.
 */
@Mod.EventBusSubscriber
public final class GlassCannon
{
	/**
	 * Seconds between stack growths while unhit; TICKS_PER_STACK derives from it.
	 */
	public static final int SECONDS_PER_STACK = 2;

	/**
	 * Cap on stacks, enforced both when growing and when reading the effect level back.
	 */
	public static final int MAX_STACKS = 5;

	/**
	 * Percent extra damage taken by any server player carrying a copy, whatever the roll.
	 */
	public static final int DAMAGE_TAKEN_PERCENT = 25;

	/**
	 * Fraction of the wearer's height where the shatter sound and particles play, passed to
	 * AreaBurstDamage.pointOn.
	 */
	public static final double CRYSTAL_HEIGHT_SHARE = 0.4D;

	/**
	 * 2 seconds at 20 ticks a second gives 40 ticks.
	 */
	private static final int TICKS_PER_STACK = SECONDS_PER_STACK * 20;

	/**
	 * 25 / 100 gives 0.25, the fraction added to a hit's damage.
	 */
	private static final float DAMAGE_TAKEN_INCREASE = DAMAGE_TAKEN_PERCENT / 100F;

	/** How long granted stacks last: 10 minutes, in ticks. */
	private static final int STACKS_HOLD_TICKS = 12000;

	/**
	 * Persistent-data key holding the server tick at which the next stack may grow.
	 */
	private static final String NEXT_STACK_TICK_KEY = "the_vault:glass_cannon_next_stack_tick";

	private static final float GROW_SOUND_VOLUME = 0.6F;

	private static final float GROW_SOUND_BASE_PITCH = 0.9F;

	/**
	 * Pitch rises with the stack just reached: the third stack plays at 0.9 + 0.15 × 3 = 1.35 and
	 * the fifth at 1.65.
	 */
	private static final float GROW_SOUND_PITCH_PER_STACK = 0.15F;

	private static final float SHATTER_SOUND_VOLUME = 0.7F;

	private static final float SHATTER_SOUND_PITCH = 1.4F;

	/** Radius of the shatter particle burst. */
	private static final float SHATTER_LOOK_RADIUS = 0.8F;

	/**
	 * Display name of the mana regeneration modifier; the modifier is found and removed by
	 * StacksEffect's fixed UUID, not by this name.
	 */
	private static final String MANA_REGEN_MODIFIER_NAME = "glass_cannon";

	private GlassCannon() {}

	/**
	 * A Glass Cannon copy's two rolled values: the area bonus gained per stack and the mana
	 * regeneration each stack adds to the wearer.
	 *
	 * @param areaShare      The fractional area of effect gained per stack.
	 * @param manaRegenShare The fractional mana regeneration added by each stack.
	 */
	public record Roll(float areaShare, float manaRegenShare) {}

	/**
	 * The area of effect bonus the wearer's Glass Cannon stacks grant.
	 *
	 * @param wearer The entity whose bonus is measured.
	 * @return The fractional area bonus, {@code 0} unless a player carrying a copy holds stacks.
	 */
	public static float areaOfEffectBonus(LivingEntity wearer) {
		// Stacks are read first, so a wearer with no effect returns 0 without looking up gear.
		int stacks = stacksOf(wearer);
		if (stacks == 0 || !(wearer instanceof Player player)) {
			return 0.0F;
		}

		// Example: areaShare 0.1 with 3 stacks gives 0.3. With no copy equipped the bonus is 0,
		// even if stacks still linger.
		return strongestRoll(player).map(roll -> roll.areaShare() * stacks).orElse(0.0F);
	}

	/**
	 * The live number of Glass Cannon stacks carried, {@code 0} when none are held.
	 *
	 * @param wearer The mob whose stacks are measured.
	 * @return The live number of Glass Cannon stacks carried.
	 */
	public static int stacksOf(LivingEntity wearer) {
		MobEffectInstance effect = wearer.m_21124_(ModEffects.GLASS_CANNON);
		// The effect level holds stacks minus one, so level 2 reads as 3. The min keeps any higher
		// level from counting as more than MAX_STACKS.
		return effect == null ? 0 : Math.min(MAX_STACKS, effect.m_19564_() + 1);
	}

	/**
	 * The increased damage a Glass Cannon copy makes players take.
	 *
	 * @param victim The mob about to take the damage.
	 * @return The fraction to add to the hit's damage, {@code 0} unless the victim is a player carrying a copy.
	 */
	public static float damageTakenIncrease(LivingEntity victim) {
		// Only server players count, and the increase is the flat 0.25 whatever the copy rolled.
		return victim instanceof ServerPlayer player && strongestRoll(player).isPresent() ? DAMAGE_TAKEN_INCREASE : 0.0F;
	}

	/**
	 * Every 2 seconds while unhit and the cannon is equipped, grows the stack count; clears the stacks
	 * once no copy is equipped.
	 *
	 * @param event The tick event of the player the cannon is equipped on.
	 */
	@SubscribeEvent
	public static void buildStacksWhileUnhit(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, in the end phase, and only for server players.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		// Without a copy, both the stacks and the stored timer are dropped, so re-equipping starts
		// from zero with a fresh interval.
		if (strongestRoll(player).isEmpty()) {
			if (player.m_21023_(ModEffects.GLASS_CANNON)) {
				player.m_21195_(ModEffects.GLASS_CANNON);
			}
			if (playerData.m_128441_(GlassCannon.NEXT_STACK_TICK_KEY)) {
				playerData.m_128473_(GlassCannon.NEXT_STACK_TICK_KEY);
			}
			return;
		}

		long now = player.f_8924_.m_129921_();
		// A missing stamp, or one more than one interval ahead of now, is reset to one interval
		// from now, and no stack grows this tick. This way a stored stamp never waits longer than
		// TICKS_PER_STACK.
		if (!playerData.m_128441_(GlassCannon.NEXT_STACK_TICK_KEY)
				|| playerData.m_128454_(GlassCannon.NEXT_STACK_TICK_KEY) > now + TICKS_PER_STACK) {
			playerData.m_128356_(GlassCannon.NEXT_STACK_TICK_KEY, now + TICKS_PER_STACK);
			return;
		}
		// Still waiting. Because loseStackOnHit pushes this stamp back, repeated hits keep growth
		// from ever reaching this point.
		if (now < playerData.m_128454_(GlassCannon.NEXT_STACK_TICK_KEY)) {
			return;
		}
		// The following stack is scheduled before stacks change: at tick 1000, the next is due at
		// 1040.
		playerData.m_128356_(GlassCannon.NEXT_STACK_TICK_KEY, now + TICKS_PER_STACK);

		int stacks = stacksOf(player);
		if (stacks < MAX_STACKS) {
			setStacks(player, stacks + 1);
			player.f_19853_.m_6269_(null, player, ModSounds.GLASS_CANNON_GROW, SoundSource.PLAYERS,
					GROW_SOUND_VOLUME, GROW_SOUND_BASE_PITCH + GROW_SOUND_PITCH_PER_STACK * (stacks + 1));
		} else {
			// At the cap no sound plays; keepFullStacks stops the full stacks from running out.
			keepFullStacks(player);
		}
	}

	/**
	 * Renews full stacks once less than half their hold remains; otherwise only refreshes the mana
	 * regeneration modifier.
	 */
	private static void keepFullStacks(ServerPlayer player) {
		MobEffectInstance effect = player.m_21124_(ModEffects.GLASS_CANNON);
		// STACKS_HOLD_TICKS / 2 is 6000 ticks. Below that, a full-length instance is re-added;
		// otherwise only the mana modifier is rebuilt.
		if (effect != null && effect.m_19557_() < STACKS_HOLD_TICKS / 2) {
			setStacks(player, MAX_STACKS);
		} else {
			refreshManaRegen(player, MAX_STACKS);
		}
	}

	/**
	 * Drops one stack when hit by a non-player attacker and delays the next stack.
	 *
	 * @param event The confirmed hit.
	 */
	@SubscribeEvent
	public static void loseStackOnHit(LivingDamageEvent event) {
		if (!(event.getEntityLiving() instanceof ServerPlayer player)) {
			return;
		}

		// Hits of zero or less, sources without a living source entity, and player attackers all
		// leave stacks untouched.
		if (event.getAmount() <= 0.0F) {
			return;
		}

		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
			return;
		}

		if (attacker instanceof Player) {
			return;
		}

		// Hits that GreedTreeMechanics reports as tick or reflected damage for this player do not
		// count.
		if (GreedTreeMechanics.isTickOrReflected(event.getSource(), player)) {
			return;
		}

		if (strongestRoll(player).isEmpty()) {
			return;
		}

		// The timer is pushed back even at zero stacks, so every qualifying hit restarts the
		// two-second wait.
		player.getPersistentData().m_128356_(GlassCannon.NEXT_STACK_TICK_KEY, player.f_8924_.m_129921_() + TICKS_PER_STACK);
		int stacks = stacksOf(player);
		if (stacks == 0) {
			return;
		}

		setStacks(player, stacks - 1);

		// The sound and shard particles play 40% up the player's height and are sent to the player
		// and everyone tracking them.
		Vec3 crystals = AreaBurstDamage.pointOn(player, CRYSTAL_HEIGHT_SHARE);
		player.f_19853_.m_6263_(null, crystals.f_82479_, crystals.f_82480_, crystals.f_82481_, ModSounds.GLASS_CANNON_SHATTER,
				SoundSource.PLAYERS, SHATTER_SOUND_VOLUME, SHATTER_SOUND_PITCH);
		ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.GLASS_CANNON_SHATTER,
				crystals, SHATTER_LOOK_RADIUS), player);
	}

	/**
	 * Replaces the stacks effect with the given stack count, or clears it at {@code 0}.
	 */
	private static void setStacks(ServerPlayer player, int stacks) {
		// Removing first and then re-adding restarts the hold at 12000 ticks. At 0 nothing is
		// re-added, which clears the stacks. The new instance stores level stacks - 1, with
		// ambient and particles off and the icon shown.
		player.m_21195_(ModEffects.GLASS_CANNON);
		if (stacks > 0) {
			player.m_7292_(new MobEffectInstance(ModEffects.GLASS_CANNON, STACKS_HOLD_TICKS, stacks - 1, false, false, true));
		}
	}

	/**
	 * Replaces the mana regeneration modifier to match the given stack count, scaled by the strongest
	 * copy's roll.
	 */
	private static void refreshManaRegen(ServerPlayer player, int stacks) {
		AttributeInstance manaRegen = player.m_21051_(ModAttributes.MANA_REGEN);
		// Without a mana regeneration attribute, nothing changes.
		if (manaRegen == null) {
			return;
		}

		// The old modifier is removed by its fixed id before a new one is added, so repeated calls
		// never pile up modifiers.
		manaRegen.m_22120_(StacksEffect.MANA_REGEN_MODIFIER_ID);
		if (stacks > 0) {
			// MULTIPLY_BASE: manaRegenShare 0.05 at 5 stacks adds 0.25, a quarter of the base
			// value. With no copy equipped, only the removal happens.
			strongestRoll(player).ifPresent(roll -> manaRegen.m_22118_(new AttributeModifier(
					StacksEffect.MANA_REGEN_MODIFIER_ID, MANA_REGEN_MODIFIER_NAME,
					roll.manaRegenShare() * Math.min(MAX_STACKS, stacks),
					AttributeModifier.Operation.MULTIPLY_BASE)));
		}
	}

	/** The strongest Glass Cannon copy rolled across the player's equipped gear, as its roll. */
	private static Optional<Roll> strongestRoll(Player player) {
		// The first rolled value becomes areaShare and the second becomes manaRegenShare.
		return StrongestCopy.pairOf(player, ModGearAttributes.GLASS_CANNON)
				.map(pair -> new Roll(pair.getFirst(), pair.getSecond()));
	}

	/**
	 * The Glass Cannon stacks effect: its amplifier is the stack count minus one, and it keeps the
	 * wearer's mana regeneration modifier in step with the stacks.
	 */
	public static final class StacksEffect extends MobEffect {

		/** Fixed id so the modifier is replaced instead of added a second time. */
		private static final UUID MANA_REGEN_MODIFIER_ID = UUID.fromString("1017ba75-cee9-4d72-8491-1c8788285c49");

		/**
		 * Registered as a beneficial effect under the given id and colour.
		 */
		public StacksEffect(int color, ResourceLocation id) {
			super(MobEffectCategory.BENEFICIAL, color);
			setRegistryName(id);
		}

		/**
		 * Rebuilds the mana modifier for amplifier + 1 stacks, so amplifier 2 gives 3. Wearers
		 * that are not server players get nothing.
		 */
		@Override
		public void m_6385_(LivingEntity wearer, AttributeMap attributes, int amplifier) {
			if (wearer instanceof ServerPlayer player) {
				refreshManaRegen(player, amplifier + 1);
			}
		}

		/**
		 * Strips the modifier by its fixed id from the given attribute map, for any wearer.
		 */
		@Override
		public void m_6386_(LivingEntity wearer, AttributeMap attributes, int amplifier) {
			AttributeInstance manaRegen = attributes.m_22146_(ModAttributes.MANA_REGEN);
			if (manaRegen != null) {
				manaRegen.m_22120_(MANA_REGEN_MODIFIER_ID);
			}
		}
	}

}
