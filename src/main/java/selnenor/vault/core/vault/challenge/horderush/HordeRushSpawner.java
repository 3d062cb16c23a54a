/*
 * Spawns and runs a horde of mobs for a vault challenge where some mobs are secret "imposters"
 * with a texture override, high health and real attack damage, while the rest have 20 health and
 * zero base damage. Callers invoke spawnOne repeatedly; each call adds at most one mob, tags it
 * "horderush", tracks its id and gives it a WanderGoal around center. onAttach hooks drop and hurt
 * events: a player's kill of a tracked mob passes a configured shard amount to that player's
 * capability, and hurting a mob turns it aggressive. The challenge completes once every mob is
 * spawned and tracking is empty, and writeNbt/readNbt persist all counters.
 */
package selnenor.vault.core.vault.challenge.horderush;

import selnenor.vault.config.challenge.HordeRushChallengeConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.base.ChallengeSpawner;
import selnenor.vault.entity.Targeting;
import selnenor.vault.entity.TextureOverrideHelper;
import selnenor.vault.entity.TextureOverrideHolder;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public class HordeRushSpawner extends ChallengeSpawner {
	static {
		// Registered once when the class loads. For a Player target, a mob tagged "horderush" is
		// ignored (true) unless it also has "horderush_aggressive"; every other pair yields false.
		// Horde mobs therefore leave players alone until the hurt handler in onAttach adds the
		// aggressive tag.
		Targeting.addIgnoredTargetOverride((attacker, target) -> target instanceof Player player && attacker.m_19880_().contains("horderush") ?
			!attacker.m_19880_().contains("horderush_aggressive") : false);
	}

	/**
	 * Setter replaces the contents and getter returns a copy, so callers cannot change this list
	 * in place; persisted by registry name.
	 */
	protected final List<EntityType<?>> mobTypes = new ArrayList<>();

	/**
	 * spawnOne reads this list only as a gate: when it is empty nothing spawns, but actual
	 * positions come from getRandomSpawnPos.
	 */
	protected final List<BlockPos> spawnPositions = new ArrayList<>();

	@Getter
	protected int spawnCount = 20;

	@Getter
	protected int spawnRadius = 10;

	/**
	 * Counts only spawns that produced a Mob and reached tracking; compared against spawnCount in
	 * spawnOne and isCompleted.
	 */
	@Getter
	@Setter
	protected int spawnedCount = 0;

	@Getter
	private BlockPos center;

	@Getter
	@Setter
	private UUID managerId;

	/**
	 * Imposter quota rolled in setSpawnCount; spawnedImposters is raised by spawnOne,
	 * impostersKilled by the drop handler.
	 */
	@Getter
	@Setter
	private int imposterCount;

	@Getter
	@Setter
	private int spawnedImposters;

	@Getter
	@Setter
	private int impostersKilled;

	/**
	 * Clamped so a kill count above the quota, for example from restored NBT, reports 0 rather
	 * than a negative number.
	 */
	public int getImpostersRemaining() {
		return Math.max(0, imposterCount - impostersKilled);
	}

	public HordeRushSpawner(UUID managerId, BlockPos center) {
		this.managerId = managerId;
		this.center = center;
	}

	public void setMobTypes(List<EntityType<?>> mobTypes) {
		this.mobTypes.clear();
		this.mobTypes.addAll(mobTypes);
	}

	public List<EntityType<?>> getMobTypes() {
		return new ArrayList<>(mobTypes);
	}

	public void setSpawnPositions(List<BlockPos> spawnPositions) {
		this.spawnPositions.clear();
		this.spawnPositions.addAll(spawnPositions);
	}

	public List<BlockPos> getSpawnPositions() {
		return new ArrayList<>(spawnPositions);
	}

	/**
	 * Each call rerolls imposterCount from the raw argument. Example: 20 gives min 6 and max
	 * ceil(10)=10, so 6 to 10 imposters. An input of 0 or below gives min 1 and max 1, so nextInt
	 * always gets a bound of at least 1.
	 */
	public void setSpawnCount(int spawnCount) {
		this.spawnCount = Math.max(1, spawnCount);
		RandomSource rand = JavaRandom.ofInternal(ThreadLocalRandom.current().nextLong());
		int min = Math.max(1, spawnCount / 3);
		int max = Math.max(min, (int) Math.ceil(spawnCount / 2.0));
		this.imposterCount = min + rand.nextInt(max - min + 1);
	}

	public void setSpawnRadius(int spawnRadius) {
		this.spawnRadius = Math.max(1, spawnRadius);
	}

	/**
	 * No bound check; spawnOne stops on its own once this reaches spawnCount.
	 */
	public void incrementSpawnedCount(int amount) {
		this.spawnedCount += amount;
	}

	/**
	 * Adds one mob per call and silently returns on any failed step (quota reached, no positions,
	 * no vault, no config entry, unknown entity id, no free spot, non-Mob result, missing
	 * manager).
	 */
	public void spawnOne(ServerLevel world) {
		if (this.getSpawnedCount() >= this.getSpawnCount()) {
			return;
		} else if (this.getSpawnPositions().isEmpty()) {
			return;
		}

		// The vault supplies the level used for damage and health scaling below.
		Vault vault = VaultUtils.getVault(world).orElse(null);
		if (vault == null)
			return;
		RandomSource random = JavaRandom.ofInternal(ThreadLocalRandom.current().nextLong());

		Optional<HordeRushChallengeConfig.ImposterTextureEntry> entry = ModConfigs.HORDE_RUSH_CHALLENGE.getImposterTextures()
			.getRandom(random);
		if (entry.isEmpty())
			return;

		ResourceLocation entityId = entry.get().getEntityId();
		// Entries with no textures can never hold an imposter, so drawing them can leave the
		// imposter quota unmet.
		boolean canBeImposter = !entry.get().getTextures().isEmpty();

		EntityType<?> entity = ForgeRegistries.ENTITIES.getValue(entityId);
		if (entity == null)
			return;

		// Ring 5 to 16 blocks from center, same height as center, with collision checks.
		BlockPos spawnPos = getRandomSpawnPos(world, 5, 16, 0, entity, center, true);
		if (spawnPos == null) {
			return;
		}

		// Each offset lies in [-0.5, 1.5), jittering the spawn point around the chosen block.
		double x = 0.5 + (random.nextDouble() - 0.5) * 2;
		double z = 0.5 + (random.nextDouble() - 0.5) * 2;

		// --- Imposter Selection Logic ---
		int remaining = this.getSpawnCount() - this.getSpawnedCount();
		// Remaining counts include this spawn. Example: 10 spawns left with 4 imposters left gives
		// a 0.4 chance; once imposters left reach or exceed spawns left, every spawn is forced to
		// be one so the quota is filled.
		int remainingImposters = this.imposterCount - this.spawnedImposters;
		boolean isImposter;
		if (remainingImposters <= 0 || !canBeImposter) {
			isImposter = false;
		} else if (remainingImposters >= remaining) {
			isImposter = true;
		} else {
			isImposter = random.nextDouble() < (double) remainingImposters / remaining;
		}
		// --- End Imposter Selection Logic ---

		Entity spawnedEntity = entity.m_20592_(world, null, null, spawnPos.m_142022_(x, 0, z), MobSpawnType.SPAWNER, false, false);
		if (!(spawnedEntity instanceof Mob mob)) {
			return;
		}
		// The "horderush" tag is what the targeting override, the hurt handler and the drop
		// handler test for.
		mob.m_20049_("vault_scaled");
		mob.m_20049_("horderush");
		// Swaps random strolling for WanderGoal at priority 7 so the horde keeps roaming near
		// center.
		mob.f_21345_.m_148105_().removeIf(w -> w.m_26015_() instanceof RandomStrollGoal);
		mob.f_21345_.m_25352_(7, new WanderGoal(mob, this.center));

		if (isImposter) {
			// The texture override is what the drop handler later uses to recognise an imposter;
			// an empty texture draw leaves null.
			TextureOverrideHelper.setTextureOverride(mob,
				entry.get().getTextures().getRandom(random).orElse(null));
			this.spawnedImposters++;
		}

		int level = vault.get(Vault.LEVEL).get();
		HordeRushChallengeManager manager = ChallengeData.get(world.m_142572_()).get(this.managerId)
			.filter(it -> it instanceof HordeRushChallengeManager)
			.map(m -> (HordeRushChallengeManager) m).orElse(null);
		if (manager == null) {
			return;
		}

		// Average max-health attribute of the manager's players; a player not found in this world
		// counts as 0, and an empty player set falls back to 20.
		double playerHealthValue = manager.players.stream().mapToDouble(uuid -> {
			Player player = world.m_46003_(uuid);
			if (player == null) return 0.0;
			AttributeInstance instance = player.m_21051_(Attributes.f_22276_);
			return instance == null ? 0.0 : instance.m_22135_();
		}).average().orElse(20.0);

		double randomFactor = 0.8 + random.nextDouble() * 0.4;
		double levelExponent = 1.0 + level * 0.15;

		double healthToDamageRatio = Math.pow(playerHealthValue / 20.0, 0.6);
		double baseDamage = 1.0;
		double damageFromHealth = playerHealthValue * healthToDamageRatio * 0.15;
		double damageFromLevel = level * 0.8 * levelExponent;
		double damageRandomness = (random.nextDouble() - 0.5) * 2.0;

		// Example at level 0 with 20 average health: ratio 1, health term 3, level term 0, so the
		// sum is 4 plus randomness in [-1, 1), scaled by 0.8 to 1.2 and then 0.7, about 1.68 to
		// 4.2. At level 10 the level term is 10*0.8*2.5=20, giving about 12.9 to 21.
		double scaledDamage = Math.max(0.5,
			(baseDamage + damageFromHealth + damageFromLevel + damageRandomness) * randomFactor) * 0.7;

		AttributeInstance damageAttr = mob.m_21051_(Attributes.f_22281_);
		if (damageAttr != null) {
			// Only imposters receive real attack damage; everything else gets a base of 0.
			damageAttr.m_22100_(isImposter ? scaledDamage : 0);
		}
		AttributeInstance moveAttr = mob.m_21051_(Attributes.f_22279_);
		if (moveAttr != null) {
			moveAttr.m_22100_(0.2D);
			moveAttr.m_22132_();
		}
		mob.m_7910_(0.2F);

		// Example: an imposter at level 10 gets 3500 health. Max health is set before current
		// health so the mob starts full.
		double health = isImposter ? 2500.0 + level * 100.0 : 20.0;
		AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
		if (maxHealth != null) {
			maxHealth.m_22100_(health);
		}
		mob.m_21153_((float) health);
		mob.m_21373_();

		// Tracking drives the event handlers, onTick cleanup and isCompleted.
		this.addTrackedEntityId(mob.m_142081_());
		this.setSpawnedCount(this.getSpawnedCount() + 1);
	}

	// Picks a random position in a ring around the center; retries up to 20 times while the entity's box collides.
	private static BlockPos getRandomSpawnPos(ServerLevel serverLevel, double minDistanceFromCenter, double radius,
			int maxYOffset, EntityType<?> entityType, BlockPos spawnCenter, boolean checkCollision) {
		// A null result means no free spot was found; with checkCollision false the first position
		// is returned as is. With maxYOffset above 0, y shifts by a value in [-maxYOffset,
		// maxYOffset - 1].
		double angle = 2 * Math.PI * serverLevel.f_46441_.nextDouble();
		double distance = minDistanceFromCenter + (radius - minDistanceFromCenter) * serverLevel.f_46441_.nextDouble();
		double x = spawnCenter.m_123341_() + Math.cos(angle) * distance + 0.5;
		double y = spawnCenter.m_123342_()
			+ (maxYOffset > 0 ? serverLevel.f_46441_.nextInt(2 * maxYOffset) - maxYOffset : 0);
		double z = spawnCenter.m_123343_() + Math.sin(angle) * distance + 0.5;
		int remainingTries = 20;
		while (checkCollision && remainingTries > 0 && !serverLevel.m_45772_(entityType.m_20585_(x, y, z))) {
			angle = 2 * Math.PI * serverLevel.f_46441_.nextDouble();
			distance = minDistanceFromCenter + (radius - minDistanceFromCenter) * serverLevel.f_46441_.nextDouble();
			x = spawnCenter.m_123341_() + Math.cos(angle) * distance + 0.5;
			y = spawnCenter.m_123342_()
				+ (maxYOffset > 0 ? serverLevel.f_46441_.nextInt(2 * maxYOffset) - maxYOffset : 0);
			z = spawnCenter.m_123343_() + Math.sin(angle) * distance + 0.5;
			remainingTries--;
		}
		// The counter is checked rather than the last collision test, so exhausting all retries
		// yields null even if the final candidate was free.
		if (remainingTries == 0) {
			return null;
		}
		return new BlockPos(x, y, z);
	}

	/**
	 * Movement goal holding the MOVE flag that keeps the mob walking to random points up to 16
	 * blocks from a fixed center, at the center's height.
	 */
	public static class WanderGoal extends Goal {
		private final Mob entity;
		private final BlockPos center;
		private int idleTicks;

		public WanderGoal(Mob entity, BlockPos center) {
			this.entity = entity;
			this.center = center;
			this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
		}

		@Override
		public boolean m_8036_() {
			// Always eligible, so only higher-priority MOVE goals can displace it.
			return true;
		}

		@Override
		public void m_8037_() {
			// A new target is picked when the m_26572_ check is false, or when motion stays below
			// 0.0001 for more than 60 consecutive ticks; any movement resets the idle count.
			if (!this.entity.m_21573_().m_26572_()) {
				this.moveRandom();
			} else if (this.entity.m_20184_().m_165925_() < 0.0001) {
				this.idleTicks++;
				if (this.idleTicks > 60) {
					this.moveRandom();
					this.idleTicks = 0;
				}
			} else {
				this.idleTicks = 0;
			}
		}

		private void moveRandom() {
			Random random = this.entity.m_21187_();
			double angle = random.nextDouble() * Math.PI * 2;
			// Distance in [0, 16) blocks, picked with the mob's own random.
			double distance = random.nextDouble() * 16;
			double x = this.center.m_123341_() + 0.5 + Math.cos(angle) * distance;
			double z = this.center.m_123343_() + 0.5 + Math.sin(angle) * distance;
			this.entity.m_21573_().m_26519_(x, this.center.m_123342_(), z, 1.0);
		}
	}

	/**
	 * Both handlers first reject entities from other worlds and untracked ids, so several spawners
	 * can share the global event buses.
	 */
	public void onAttach(ServerLevel world) {
		this.registerTrackedLeave(world);

		CommonEvents.ENTITY_DROPS.register(this, data -> {
			LivingEntity killed = data.getEntityLiving();
			if (killed.f_19853_ != world)
				return;

			if (!killed.m_19880_().contains("no_drops") && this.getTrackedEntityIds().contains(killed.m_142081_())) {
				if (data.getEntity() instanceof Mob fighter) {
					// Only a ServerPlayer as the damage source's entity earns or loses shards;
					// other deaths are ignored.
					Entity killer = data.getSource().m_7639_();
					if (!(killer instanceof ServerPlayer player))
						return;
					if (player.m_20194_() == null)
						return;
					// Imposter status is judged at death from the tag plus a non-null texture
					// override, not from the flag used at spawn.
					boolean isImposter = fighter.m_19880_().contains("horderush") &&
						fighter instanceof TextureOverrideHolder holder &&
						holder.getTextureOverride() != null;

					// A fresh roll from the matching config range is taken for each kill.
					int shards = isImposter ? ModConfigs.HORDE_RUSH_CHALLENGE.imposterShardCount.get(JavaRandom.ofNanoTime())
						: ModConfigs.HORDE_RUSH_CHALLENGE.incorrectNegativeShardLoss.get(JavaRandom.ofNanoTime());

					if (isImposter) {
						this.impostersKilled++;
						player.m_5661_(new TextComponent("You found and killed an imposter! ").m_130940_(ChatFormatting.WHITE)
							.m_7220_(new TextComponent("You have gained ").m_130940_(ChatFormatting.WHITE))
							.m_7220_(new TextComponent(String.valueOf(shards)).m_130940_(ChatFormatting.GRAY))
							.m_7220_(new TextComponent(" cursed soul shards!").m_130940_(ChatFormatting.DARK_PURPLE)), false);
						player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12210_, SoundSource.MASTER, 0.6F, 1.0F);
					} else {
						player.m_5661_(new TextComponent("Oops, you").m_130940_(ChatFormatting.WHITE)
							.m_7220_(new TextComponent(" killed a true Vault Mob").m_130940_(ChatFormatting.WHITE)
								.m_7220_(new TextComponent(" and lost ").m_130940_(ChatFormatting.WHITE))
								.m_7220_(new TextComponent(String.valueOf(shards)).m_130940_(ChatFormatting.GRAY))
								.m_7220_(new TextComponent(" cursed soul shards.").m_130940_(ChatFormatting.DARK_PURPLE))), false);
						player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_11738_, SoundSource.MASTER, 0.6F, 1.0F);
					}

					// The player's capability takes the rolled amount and is then synced to the
					// client.
					player.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(capability -> {
						capability.addShards(shards);
						HorderushPlayerData.syncToClient(player);
					});
				}
			}
		});

		CommonEvents.ENTITY_HURT.register(this, data -> {
			LivingEntity damaged = data.getEntityLiving();
			if (damaged.f_19853_ != world)
				return;

			if (!this.getTrackedEntityIds().contains(damaged.m_142081_()))
				return;

			// Adding "horderush_aggressive" cancels the static targeting override, raises movement
			// to 0.38 and targets the attacker (null if it isn't living).
			if (damaged.m_19880_().contains("horderush")) {
				damaged.m_19880_().add("horderush_aggressive");
				AttributeInstance move = damaged.m_21051_(Attributes.f_22279_);
				if (move != null) {
					move.m_22100_(0.38f);
				}
				damaged.m_7910_(0.23f);
				if (damaged instanceof Mob mob) {
					Entity sourceEntity = data.getSource().m_7639_();
					mob.m_6710_(sourceEntity instanceof LivingEntity living ? living : null);
				}
			}
		});
	}

	public void onTick(ServerLevel world) {
		// Invalid entities are pruned before health is updated, so updateTrackedHealth sees only
		// live tracked mobs.
		this.removeInvalidTrackedEntities(world);
		this.updateTrackedHealth(world);
	}

	// ---------------------------------------------------------
	// Completion
	// ---------------------------------------------------------

	@Override
	public boolean isCompleted() {
		// Both conditions are needed: with all 20 spawned but 3 still alive, this stays false.
		return this.spawnedCount >= this.spawnCount && this.isTrackingEmpty();
	}

	// ---------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			ListTag mobTypesNbt = new ListTag();
			for (EntityType<?> mobType : this.mobTypes) {
				// Types without a registry key are dropped from the saved list.
				ResourceLocation registryName = ForgeRegistries.ENTITIES.getKey(mobType);
				if (registryName != null) {
					mobTypesNbt.add(StringTag.m_129297_(registryName.toString()));
				}
			}
			nbt.m_128365_("mobTypes", mobTypesNbt);

			ListTag spawnPosNbt = new ListTag();
			for (BlockPos pos : this.spawnPositions) {
				Adapters.BLOCK_POS.writeNbt(pos).ifPresent(spawnPosNbt::add);
			}
			nbt.m_128365_("spawnPositions", spawnPosNbt);

			Adapters.INT.writeNbt(this.spawnCount).ifPresent(tag -> nbt.m_128365_("spawnCount", tag));

			Adapters.INT.writeNbt(this.spawnRadius).ifPresent(tag -> nbt.m_128365_("spawnRadius", tag));

			Adapters.INT.writeNbt(this.spawnedCount).ifPresent(tag -> nbt.m_128365_("spawnedCount", tag));

			Adapters.BLOCK_POS.writeNbt(this.center).ifPresent(t -> nbt.m_128365_("center", t));
			Adapters.UUID.asNullable().writeNbt(this.managerId).ifPresent(t -> nbt.m_128365_("managerId", t));
			nbt.m_128405_("imposterCount", this.imposterCount);
			nbt.m_128405_("spawnedImposters", this.spawnedImposters);
			nbt.m_128405_("impostersKilled", this.impostersKilled);

			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);

		this.mobTypes.clear();
		// Type 8 selects string tags and 10 compound tags; entries of other types are skipped, and
		// unknown entity names are dropped.
		ListTag mobTypesNbt = nbt.m_128437_("mobTypes", 8);
		for (int i = 0; i < mobTypesNbt.size(); i++) {
			String entityName = mobTypesNbt.m_128778_(i);
			ResourceLocation registryName = ResourceLocation.parse(entityName);
			EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(registryName);
			if (entityType != null) {
				this.mobTypes.add(entityType);
			}
		}

		this.spawnPositions.clear();
		ListTag spawnPosNbt = nbt.m_128437_("spawnPositions", 10);
		for (int i = 0; i < spawnPosNbt.size(); i++) {
			Adapters.BLOCK_POS.readNbt(spawnPosNbt.m_128728_(i)).ifPresent(this.spawnPositions::add);
		}

		this.spawnCount = Adapters.INT.readNbt(nbt.m_128423_("spawnCount")).orElse(20);
		this.spawnRadius = Adapters.INT.readNbt(nbt.m_128423_("spawnRadius")).orElse(10);
		this.spawnedCount = Adapters.INT.readNbt(nbt.m_128423_("spawnedCount")).orElse(0);
		this.center = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("center")).orElse(BlockPos.f_121853_);
		this.managerId = Adapters.UUID.asNullable().readNbt(nbt.m_128423_("managerId")).orElse(null);
		// Imposter counters are restored directly rather than through setSpawnCount, so the saved
		// quota is kept instead of rerolled.
		this.imposterCount = nbt.m_128451_("imposterCount");
		this.spawnedImposters = nbt.m_128451_("spawnedImposters");
		this.impostersKilled = nbt.m_128451_("impostersKilled");
	}
}
