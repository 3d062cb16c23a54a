/*
 * Turns the mob_spawn actions named for a raid wave into live mobs and tunes them for the
 * HordeWave that hosts them. createMob looks the action up in the challenge actions config, builds
 * the entity from its registry type and applies the configured subtree and spawn flags. onMobAdded
 * then multiplies health, damage and speed by the wave's power and the bought bane stacks,
 * onMobEnraged adds a Bloodrage boost on top, and targets picks who the horde hunts. Every
 * multiplier goes through multiply, which replaces any modifier under the same fixed UUID, so
 * scaling a mob again overwrites rather than compounds. An action that is not a mob_spawn entry,
 * or that names an unregistered entity, throws instead of quietly spawning nothing.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.config.raid.RaidVaultConfig;
import selnenor.vault.core.vault.ArenaEntry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.AddMobsChallengeAction;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.wave.HordeWave;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.MobAttackSpeed;
import selnenor.vault.entity.RisenMobs;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.entity.entity.HealerEntity;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.raid.Raid;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds, scales and targets the mobs of a raid horde wave. Each mob comes from a {@code mob_spawn}
 * entry in the challenge actions config.
 */
public final class RaidMobs implements HordeWave.Host {

	// Fixed attribute-modifier ids so re-applying never stacks duplicates.
	private static final UUID POWER_HEALTH = UUID.fromString("4f6d2a1e-0c43-4b8e-9a2f-6c1d5e7b8a01");
	private static final UUID POWER_DAMAGE = UUID.fromString("4f6d2a1e-0c43-4b8e-9a2f-6c1d5e7b8a02");
	private static final UUID POWER_SPEED = UUID.fromString("4f6d2a1e-0c43-4b8e-9a2f-6c1d5e7b8a03");
	private static final UUID ENRAGE_DAMAGE = UUID.fromString("4f6d2a1e-0c43-4b8e-9a2f-6c1d5e7b8a04");
	private static final UUID ENRAGE_SPEED = UUID.fromString("4f6d2a1e-0c43-4b8e-9a2f-6c1d5e7b8a05");

	private static final String NO_DROPS_TAG = "no_drops";

	/**
	 * Set as the base value of Attributes.f_22277_ on every horde mob in onMobAdded, overwriting
	 * whatever the entity type or the configured subtree gave it.
	 */
	private static final double FOLLOW_RANGE = 64.0;
	/** Heal range given to healer mobs. */
	private static final double ARENA_HEAL_RANGE = 96.0;

	/** Size scale of a small mob. */
	private static final float SMALL_SIZE = 0.6f;
	/** Health multiplier on a small mob. */
	private static final float SMALL_HEALTH = 0.50f;

	/** Particles burst when a mob enrages. */
	private static final int ENRAGE_PARTICLES = 12;

	/**
	 * Key of the string list that isChampion searches inside the configured entity subtree.
	 */
	private static final String ENTITY_TAGS = "Tags";

	/** A mob's entity id and whether it is a champion. */
	record HordeLook(ResourceLocation entityId, boolean champion) {}

	/** Reads a mob's look straight from its {@code mob_spawn} entity subtree. */
	static HordeLook lookOf(String action) {
		// mobEntryOf throws for an action that is not a mob_spawn entry, so a misconfigured group
		// already fails when its card is displayed, not only when its mobs spawn.
		PartialEntity entity = mobEntryOf(action);
		return new HordeLook(entity.getId(), isChampion(entity));
	}

	/**
	 * Whether a mob's own subtree marks it as a champion - the {@code vault_champion} tag under
	 * {@code Tags} in its {@code PartialEntity}.
	 */
	public static boolean isChampion(PartialEntity entity) {
		// 8 is the string tag type
		return entity.getNbt().asWhole().map(tag -> tag.m_128437_(ENTITY_TAGS, 8).stream()
				.anyMatch(entry -> "vault_champion".equals(entry.m_7916_())))
				.orElse(false);
	}

	/**
	 * Resolves an action name to the entity subtree of its AddMobsChallengeAction; any other
	 * action type, or a name that yields null (instanceof is false on null), lands on the throw.
	 */
	private static PartialEntity mobEntryOf(String action) {
		ChallengeAction<?> challengeAction = ModConfigs.CHALLENGE_ACTIONS.values.get(action);
		if (challengeAction instanceof AddMobsChallengeAction mobs) {
			return mobs.getConfig().getEntity();
		}
		throw new IllegalStateException("raid_vault.json mob " + action
				+ " is not a mob_spawn entry in challenge/actions.json");
	}

	private final Vault vault;
	private final VirtualWorld world;
	/**
	 * Supplies the wave power, pact stacks and party scale that onMobAdded reads; it is also told
	 * when the warlord spawns.
	 */
	private final RaidVaultObjective raid;
	/**
	 * Fixed for the host's life, so every mob this host scales uses the same powerOf(wave).
	 */
	private final int wave;

	RaidMobs(Vault vault, VirtualWorld world, RaidVaultObjective raid, int wave) {
		this.vault = vault;
		this.world = world;
		this.raid = raid;
		this.wave = wave;
	}

	@Override
	public Optional<Mob> createMob(ServerLevel level, HordeWave.Spawn spawn) {
		// A bad action throws here rather than returning empty, so config mistakes surface on the
		// first spawn of that mob.
		PartialEntity entry = mobEntryOf(spawn.action());
		ResourceLocation id = entry.getId();
		// A null id skips the registry lookup and reaches the same throw as an unregistered id.
		EntityType<?> mobType = id != null ? ForgeRegistries.ENTITIES.getValue(id) : null;
		if (mobType == null) {
			throw new IllegalStateException(
					"raid_vault.json mob " + spawn.action() + " names an unknown entity " + entry.getId());
		}

		Entity entity = mobType.m_20615_(level);
		// A built entity that is not a Mob, including a null result, skips this spawn with empty
		// instead of throwing, unlike an unknown id.
		if (!(entity instanceof Mob mob)) {
			return Optional.empty();
		}

		// Apply the configured entity subtree to the fresh mob.
		entry.getNbt().asWhole().ifPresent(mob::m_20258_);
		mob.m_20049_("raid_vault_mob");
		mob.m_20049_(NO_DROPS_TAG);
		mob.m_20049_("soul_shards");
		// Champion flag
		if (spawn.is(2)) {
			mob.m_20049_("vault_champion");
		}
		// Risen flag
		if (spawn.is(16)) {
			RisenMobs.markRisen(mob);
		}
		// Asked last, after the subtree and the spawn flags have been applied, so its answer sees
		// the mob as configured for this spawn.
		if (!ChampionLogic.isChampion(mob)) {
			mob.m_20049_("no_champion");
		}

		return Optional.of(mob);
	}

	/**
	 * Scales a freshly added horde mob by the wave's power and the bought pacts, and dresses the
	 * warlord or shrinks a small mob.
	 */
	@Override
	public void onMobAdded(ServerLevel level, Mob mob, HordeWave.Spawn spawn) {
		// EntityScaler runs first; the raid factors below are MULTIPLY_TOTAL modifiers, so they
		// multiply the attribute total, including whatever that step produced.
		EntityScaler.scale(vault, mob);

		RaidVaultConfig cfg = ModConfigs.RAID_VAULT;
		float power = raid.powerOf(wave);
		// Health and damage grow with both wave power and their bane stacks, e.g. power 1.5 with a
		// Brutes value of 0.25 at 2 stacks gives 1.5 × (1 + 0.5) = 2.25.
		float health = power * (1.0f + cfg.getRow(RaidPactKind.BRUTES).value * raid.stackOf(RaidPactKind.BRUTES));
		float damage = power * (1.0f + cfg.getRow(RaidPactKind.BLOODTHIRSTY).value * raid.stackOf(RaidPactKind.BLOODTHIRSTY));
		// Speed ignores wave power; with no Quickened stacks it is exactly 1, which multiply then
		// skips.
		float speed = 1.0f + cfg.getRow(RaidPactKind.QUICKENED).value * raid.stackOf(RaidPactKind.QUICKENED);

		// Warlord flag
		if (spawn.is(1)) {
			RaidVaultConfig.Warlord warlord = cfg.getWarlord();
			// The warlord's health scales with the party.
			health *= warlord.healthMultiplier * raid.partyScale();
			// Only health takes the party scale; damage gets the warlord multiplier alone, on top
			// of power and Bloodthirsty.
			damage *= warlord.damageMultiplier;
			// Size is set as a base value, not a multiplier, so it replaces any size the subtree
			// gave.
			setBase(mob, ModAttributes.SIZE_SCALE, warlord.sizeScale);
			mob.m_6593_(new TextComponent(warlord.name));
			mob.m_20340_(true);
			mob.m_8061_(EquipmentSlot.HEAD, Raid.m_37779_());
			mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
			// Called once the warlord's name and gear are set but before the health and damage
			// modifiers below are attached, so the raid receives the mob before its final stats.
			raid.onWarlordSpawned(level, mob);
		} else if (spawn.is(4)) {
			// Small flag: shrunk and with reduced health.
			health *= SMALL_HEALTH;
			setBase(mob, ModAttributes.SIZE_SCALE, SMALL_SIZE);
		}

		// Each factor becomes a modifier of factor − 1, e.g. 2.25 becomes +1.25, which multiplies
		// the final max health by 2.25.
		multiply(mob, Attributes.f_22276_, POWER_HEALTH, health);
		multiply(mob, Attributes.f_22281_, POWER_DAMAGE, damage);
		multiply(mob, Attributes.f_22279_, POWER_SPEED, speed);
		setBase(mob, Attributes.f_22277_, FOLLOW_RANGE);
		// Only HealerEntity mobs get the wider heal range; setBase does nothing if the mob lacks
		// the attribute.
		if (mob instanceof HealerEntity) {
			setBase(mob, ModAttributes.HEAL_RANGE, ARENA_HEAL_RANGE);
		}
		// Frantic speeds up the mob's attacks.
		MobAttackSpeed.set(mob, 1.0f + cfg.getRow(RaidPactKind.FRANTIC).value * raid.stackOf(RaidPactKind.FRANTIC));
		// Start at full health once every multiplier is applied.
		mob.m_21153_(mob.m_21233_());
		// Any Glowing stack above zero triggers this; more stacks add nothing.
		if (raid.stackOf(RaidPactKind.GLOWING) > 0) {
			mob.m_146915_(true);
		}
	}

	@Override
	public void onMobEnraged(ServerLevel level, Mob mob) {
		// The Bloodrage value is used as-is, not multiplied by a stack count, e.g. 0.3 gives ×1.3
		// damage and speed. Separate ENRAGE_ ids let it stack with the POWER_ modifiers, while
		// enraging the same mob twice replaces the boost instead of compounding it.
		float boost = ModConfigs.RAID_VAULT.getRow(RaidPactKind.BLOODRAGE).value;
		multiply(mob, Attributes.f_22281_, ENRAGE_DAMAGE, 1.0f + boost);
		multiply(mob, Attributes.f_22279_, ENRAGE_SPEED, 1.0f + boost);
		level.m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.8,
				mob.m_20189_(), ENRAGE_PARTICLES, 0.4, 0.3, 0.4, 0.0);
	}

	/** Living, non-spectating runners inside the arena. */
	@Override
	public List<ServerPlayer> targets() {
		// A fresh list is built on each call from the runners inside the arena at that moment; an
		// empty arena gives an empty list.
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer player : ArenaEntry.runnersInside(world, vault)) {
			if (player.m_6084_() && !player.m_5833_()) {
				out.add(player);
			}
		}
		return out;
	}

	private static void multiply(Mob mob, Attribute attribute,
			UUID modifier, float factor) {
		AttributeInstance instance = mob.m_21051_(attribute);
		// A null instance means the mob has no such attribute; a factor within 1e-4 of 1 is
		// treated as neutral and attaches no modifier.
		if (instance == null || Math.abs(factor - 1.0f) < 1.0e-4f) {
			return;
		}
		// Removing by the same UUID first keeps a single modifier per id, so re-applying replaces
		// the earlier factor instead of layering a second one.
		instance.m_22120_(modifier);
		instance.m_22125_(new AttributeModifier(modifier, "raid_vault", factor - 1.0f,
				AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	/**
	 * Unlike multiply, overwrites the base value outright; a mob without the attribute is left
	 * unchanged.
	 */
	private static void setBase(Mob mob, Attribute attribute, double value) {
		AttributeInstance instance = mob.m_21051_(attribute);
		if (instance != null) {
			instance.m_22100_(value);
		}
	}
}
