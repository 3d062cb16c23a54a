/*
 * Runs a Vault Royale objective. Runners deposit crown fragments at pillars until a dust target is
 * met, which unlocks the boss. Using the throne then teleports all runners to the boss room, and
 * using it from inside the room starts a countdown that spawns a SkeletonGladiatorEntity. After
 * the unlock, further deposits and infused mob kills raise a reward multiplier, and each step adds
 * negative modifiers; when the boss dies, every runner's stored rewards are copied multiplier
 * times into their crate items. All state lives in registered fields, many synced to the client,
 * where render() draws dust progress, the multiplier bar, the countdown, boss health and
 * notifications from those same values.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.block.entity.RoyaleLootBlockEntity;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.render.boss.royale.RoyaleKingFloorExtension;
import selnenor.vault.client.render.vessel.VesselFightHud;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.PortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.GridLayout;
import selnenor.vault.core.world.generator.layout.VaultRoyaleLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDecorativeBlocks;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.network.message.InfusedMobDeathParticleMessage;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.InventoryBackupKind;
import selnenor.vault.world.data.InventoryBackups;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.RoyaleInventorySnapshotData;
import selnenor.vault.world.data.RoyaleSkillSnapshotData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Apart from missingBossTicks, every piece of state is a registered FieldKey value rather than a
 * Java field, so it follows the DISK and CLIENT rules declared on each key.
 */
public class VaultRoyaleObjective extends Objective {

	/**
	 * Instances for this key come from the no-arg constructor, so it must seed every default that
	 * code below relies on.
	 */
	public static final SupplierKey<Objective> KEY = SupplierKey.of("vault_royale", Objective.class)
			.with(Version.v1_54, VaultRoyaleObjective::new);

	/**
	 * Merging the base Objective registry means each key registered below sits alongside the
	 * inherited ones; getFields() hands this merged registry out.
	 */
	public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
	public static final FieldKey<ResourceLocation> START_CRATE_LOOT_TABLE = FieldKey
			.of("start_crate_loot_table", ResourceLocation.class)
			.with(Version.v1_54, Adapters.IDENTIFIER, DISK.all())
			.register(FIELDS);
	public static final FieldKey<BlockPos> START_CRATE_BLOCK = FieldKey
			.of("start_crate_block", BlockPos.class)
			.with(Version.v1_54, Adapters.BLOCK_POS, DISK.all())
			.register(FIELDS);
	/**
	 * Counts crown fragments deposited before the unlock. It is synced to the client because
	 * render() draws it against DUST_TARGET.
	 */
	public static final FieldKey<Integer> DUST_PROGRESS = FieldKey
			.of("dust_progress", Integer.class)
			.with(Version.v1_54, Adapters.INT_SEGMENTED_7, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Set only by the two-argument constructor. Every reader falls back to 500 and clamps the
	 * target to at least 1, so a missing or zero target cannot cause a division by zero in
	 * render().
	 */
	public static final FieldKey<Integer> DUST_TARGET = FieldKey
			.of("dust_target", Integer.class)
			.with(Version.v1_54, Adapters.INT_SEGMENTED_7, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * A Void flag whose presence is the value. It is set once the dust target is met, and nothing
	 * in this class removes it.
	 */
	public static final FieldKey<Void> BOSS_UNLOCKED = FieldKey
			.of("boss_unlocked", Void.class)
			.with(Version.v1_54, Adapters.ofVoid(), DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Computed lazily and cached by ensureBossRoomCenter; the countdown sound, boss spawn,
	 * teleport and the runner-in-room count all use it.
	 */
	public static final FieldKey<BlockPos> BOSS_ROOM_CENTER = FieldKey
			.of("boss_room_center", BlockPos.class)
			.with(Version.v1_54, Adapters.BLOCK_POS, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * While present, throne use is refused; tickMissingBoss removes it when the boss entity has
	 * gone missing for too long.
	 */
	public static final FieldKey<UUID> BOSS_ID = FieldKey
			.of("boss_id", UUID.class)
			.with(Version.v1_59, Adapters.UUID, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Disk only and never set here. When present, it is pushed into objective piece generation for
	 * this vault.
	 */
	public static final FieldKey<Float> OBJECTIVE_PROBABILITY = FieldKey
			.of("objective_probability", Float.class)
			.with(Version.v1_59, Adapters.FLOAT, DISK.all())
			.register(FIELDS);
	/**
	 * Starts at 1 from the constructor, and each time the progress reaches the target it rises by
	 * one.
	 */
	public static final FieldKey<Integer> REWARD_MULTIPLIER = FieldKey
			.of("reward_multiplier", Integer.class)
			.with(Version.v1_59, Adapters.INT_SEGMENTED_7, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Fed by post-unlock deposits (one per fragment) and infused kills (10 each). Readers compare
	 * it against REWARD_MULTIPLIER_TARGET, which defaults to 100.
	 */
	public static final FieldKey<Integer> REWARD_MULTIPLIER_PROGRESS = FieldKey
			.of("reward_multiplier_progress", Integer.class)
			.with(Version.v1_59, Adapters.INT_SEGMENTED_7, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	public static final FieldKey<Integer> REWARD_MULTIPLIER_TARGET = FieldKey
			.of("reward_multiplier_target", Integer.class)
			.with(Version.v1_59, Adapters.INT_SEGMENTED_7, DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Disk only: holds per-player loot lists filled through setPlayerRewards and read when the
	 * boss dies.
	 */
	public static final FieldKey<RewardMap> REWARDS = FieldKey
			.of("reward_map", RewardMap.class)
			.with(Version.v1_59, CompoundAdapter.of(RewardMap::new), DISK.all())
			.register(FIELDS);

	/**
	 * CLIENT only: the server game time at which the last negative modifier was applied.
	 * renderModifierNotification measures elapsed ticks from it on the client's clock.
	 */
	public static final FieldKey<Long> MODIFIER_NOTIFICATION_TIME = FieldKey
			.of("modifier_notification_time", Long.class)
			.with(Version.v1_59, Adapters.LONG, CLIENT.all())
			.register(FIELDS);

	/**
	 * Nullable and present only while a boss countdown is running. Its presence makes render()
	 * show the countdown and blocks a second throne use.
	 */
	public static final FieldKey<Integer> BOSS_COUNTDOWN_TICKS = FieldKey
			.of("boss_countdown_ticks", Integer.class)
			.with(Version.v1_59, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * A fraction from 0 to 1, not a percent. It is set to 1.0 on spawn and to 0.0 on the boss's
	 * death, and isBossDead reads the 0.0.
	 */
	public static final FieldKey<Float> BOSS_HEALTH_PERCENT = FieldKey
			.of("boss_health_percent", Float.class)
			.with(Version.v1_59, Adapters.FLOAT.asNullable(), DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);
	/**
	 * Set only by the teleport branch of the throne handler. It switches the HUD from the
	 * multiplier bar to the summon hint.
	 */
	public static final FieldKey<Void> IN_BOSS_ROOM = FieldKey
			.of("in_boss_room", Void.class)
			.with(Version.v1_59, Adapters.ofVoid(), DISK.all()
					.or(CLIENT.all()))
			.register(FIELDS);

	// Modifier notification timing constants (in ticks)
	private static final int NOTIFICATION_FADE_IN_TICKS = 20;
	/**
	 * The notification lasts 120 ticks in all: it fades in over ticks 0–19, stays fully visible
	 * over ticks 20–99, and fades out over ticks 100–119.
	 */
	private static final int NOTIFICATION_DISPLAY_TICKS = 80;
	private static final int NOTIFICATION_FADE_OUT_TICKS = 20;
	private static final int NOTIFICATION_TOTAL_TICKS = NOTIFICATION_FADE_IN_TICKS + NOTIFICATION_DISPLAY_TICKS + NOTIFICATION_FADE_OUT_TICKS;

	/**
	 * Starting value of BOSS_COUNTDOWN_TICKS. tickBossCountdown counts it from 100 down to 0 and
	 * spawns on the tick after 1, so the spawn lands about 101 ticks after the throne is used.
	 */
	private static final int BOSS_SPAWN_COUNTDOWN = 100;
	/**
	 * Layout of the king's HUD: the stagger bar is 110 wide at y 27, and its status tag sits 2
	 * pixels below it.
	 */
	private static final int KING_STAGGER_BAR_Y = 27;
	private static final int KING_STAGGER_BAR_WIDTH = 110;
	private static final int KING_TAG_GAP = 2;
	private static final int KING_ENRAGED_RGB = 0xFF5555;
	private static final String KING_STAGGERED_TEXT = "STAGGERED";
	private static final String KING_ENRAGED_TEXT = "ENRAGED";
	/**
	 * Number of consecutive ticks the boss may be unresolvable, while runners are in the room,
	 * before BOSS_ID is dropped.
	 */
	private static final int MISSING_BOSS_RESET_TICKS = 100;
	/**
	 * A plain Java field, not a FieldKey, so the count lives only in this object and is not
	 * synced.
	 */
	private int missingBossTicks;
	/**
	 * Entity tag that marks infused mobs. It is added when entity data is read, then checked in
	 * the tick and death handlers.
	 */
	private static final String INFUSED_MOB = "infused_mob";

	/**
	 * Seeds the defaults that modifyIfPresent and the HUD depend on. START_CRATE_LOOT_TABLE and
	 * DUST_TARGET stay unset here, so the 500 fallback applies.
	 */
	public VaultRoyaleObjective() {
		this.set(DUST_PROGRESS, 0);
		this.set(REWARDS, new RewardMap());
		this.set(REWARD_MULTIPLIER, 1);
		this.set(REWARD_MULTIPLIER_PROGRESS, 0);
	}

	/**
	 * Used by of(); it chains to the no-arg constructor first so the defaults exist before the
	 * loot table and dust target are added.
	 */
	protected VaultRoyaleObjective(ResourceLocation startCrateLootTable, int dustTarget) {
		this();
		this.set(START_CRATE_LOOT_TABLE, startCrateLootTable);
		this.set(DUST_TARGET, dustTarget);
	}

	public static VaultRoyaleObjective of(ResourceLocation startCrateLootTable, int dustTarget) {
		return new VaultRoyaleObjective(startCrateLootTable, dustTarget);
	}

	/**
	 * Order each tick: find the room center, mark the unlock, advance the countdown, track boss
	 * health or its absence, and keep the start crate present.
	 */
	@Override
	public void tickServer(VirtualWorld world, Vault vault) {
		// The computation is retried every tick until it succeeds; after that the cached value is
		// returned.
		ensureBossRoomCenter(world, vault);

		// Sets the unlock flag whenever progress meets the target, whatever raised it, not just
		// through the pillar handler.
		if (this.isReadyForBoss()) {
			if (!this.has(BOSS_UNLOCKED)) {
				this.set(BOSS_UNLOCKED);
			}
		}

		this.tickBossCountdown(world, vault);

		// Resolving the boss entity resets the missing counter. Health is refreshed only while the
		// boss is alive, so after death the last value stays until ENTITY_DEATH writes 0.
		if (this.has(BOSS_ID)) {
			Entity entity = world.m_8791_(this.get(BOSS_ID));
			if (entity instanceof SkeletonGladiatorEntity boss) {
				this.missingBossTicks = 0;
				if (boss.m_6084_()) {
					// For example, 150 health out of 300 maximum gives 0.5.
					float healthPercent = boss.m_21223_() / boss.m_21233_();
					this.set(BOSS_HEALTH_PERCENT, healthPercent);
				}
			} else {
				this.tickMissingBoss(world, vault);
			}
		}

		BlockPos cratePos = this.get(START_CRATE_BLOCK);

		// If the stored crate position no longer holds a ROYALE_CRATE block, the position is
		// forgotten so a fresh crate is placed below.
		if (cratePos != null && !world.m_8055_(cratePos).m_60713_(ModBlocks.ROYALE_CRATE)) {
			this.set(START_CRATE_BLOCK, null);
			cratePos = null;
		}

		if (cratePos == null) {
			// Only ClassicPortalLogic exposes a start position; with any other portal logic no
			// crate is placed.
			PortalLogic logic = vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);

			if (!(logic instanceof ClassicPortalLogic classic)) {
				return;
			}

			// The crate goes 9 blocks from the start along the vault's facing and one block down.
			// For example, a start at (0, 64, 0) facing north gives (0, 63, -9).
			classic.getStart().ifPresent(spawnPos -> {
				spawnPos = spawnPos.m_5484_(vault.get(Vault.WORLD).get(WorldManager.FACING), 9);
				spawnPos = spawnPos.m_5484_(Direction.DOWN, 1);

				// Flag 3 both updates neighbours and sends the change to clients.
				world.m_7731_(spawnPos, ModBlocks.ROYALE_CRATE.m_49966_(), 3);

				BlockEntity blockEntity = world.m_7702_(spawnPos);

				// Gives the new crate the configured loot table and the vault seed, and marks it
				// as the vault crate.
				if (blockEntity instanceof RoyaleLootBlockEntity tileEntity) {
					tileEntity.m_59626_(this.get(START_CRATE_LOOT_TABLE), vault.get(Vault.SEED));
					tileEntity.setVaultCrate(true);
				}

				// The position is recorded even when the block entity is not a
				// RoyaleLootBlockEntity.
				this.set(START_CRATE_BLOCK, spawnPos);
			});
		}
	}

	/**
	 * Handles a BOSS_ID that no longer resolves to a living gladiator. After more than 100 such
	 * ticks with runners in the room, it clears the id and health so the throne can summon again.
	 */
	private void tickMissingBoss(VirtualWorld world, Vault vault) {
		BlockPos center = this.get(BOSS_ROOM_CENTER);
		// The counter is held at 0 when the boss died normally, the center is unknown, or nobody
		// is in the room. This keeps a kill, or an empty room, from triggering a reset.
		if (this.isBossDead() || center == null || this.runnersInBossRoom(world, vault, center) == 0) {
			this.missingBossTicks = 0;
			return;
		}

		// The pre-increment means the reset happens on the 101st consecutive qualifying tick.
		if (++this.missingBossTicks > MISSING_BOSS_RESET_TICKS) {
			this.missingBossTicks = 0;
			this.remove(BOSS_ID);
			this.remove(BOSS_HEALTH_PERCENT);
		}
	}

	/**
	 * The boss counts as dead only once health has been written as 0; a missing health value
	 * defaults to 1.0, which counts as alive.
	 */
	private boolean isBossDead() {
		return this.has(BOSS_ID) && this.getOr(BOSS_HEALTH_PERCENT, 1.0F) <= 0.0F;
	}

	/**
	 * Counts runners whose player is online, is in this world, and stands within the boss-room
	 * radius of the center.
	 */
	private int runnersInBossRoom(VirtualWorld world, Vault vault, BlockPos center) {
		int count = 0;
		for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
			ServerPlayer player = runner.getPlayer().orElse(null);
			if (player == null || player.f_19853_ != world || !this.isInBossRoom(player, center)) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * Each tick with a positive value decrements it. The sound plays when the value read is a
	 * multiple of 20 (100, 80, 60, 40, 20), so it plays five times. A value of 0 removes the field
	 * and spawns the boss.
	 */
	private void tickBossCountdown(VirtualWorld world, Vault vault) {
		if (!this.has(BOSS_COUNTDOWN_TICKS)) return;
		int countdown = this.get(BOSS_COUNTDOWN_TICKS);
		if (countdown > 0) {
			this.set(BOSS_COUNTDOWN_TICKS, countdown - 1);
			if (countdown % 20 == 0) {
				world.m_5594_(null, this.get(BOSS_ROOM_CENTER), SoundEvents.f_12210_, SoundSource.HOSTILE, 1.0F, 1.0F);
			}
		} else {
			this.remove(BOSS_COUNTDOWN_TICKS);
			this.spawnBoss(world, vault);
		}
	}

	/**
	 * Places the boss on top of the floor block that findValidSpawnPosition finds (x + 0.5, y + 1,
	 * z + 0.5), or on the center itself if no floor is found.
	 */
	private void spawnBoss(VirtualWorld world, Vault vault) {
		BlockPos center = this.get(BOSS_ROOM_CENTER);
		if (center == null) return;

		// Ensure the spawn position is valid (not trapped in rocks)
		BlockPos spawnPos = findValidSpawnPosition(world, center);
		if (spawnPos == null) {
			// Fallback to center if no valid position found
			spawnPos = center;
		}

		SkeletonGladiatorEntity boss = ModEntities.SKELETON_GLADIATOR.m_20615_(world);
		// The countdown field was already removed, so a failed creation here is not retried.
		if (boss == null) return;
		boss.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_() + 1, spawnPos.m_123343_() + 0.5, 0.0F, 0.0F);
		boss.m_6518_(world, world.m_6436_(spawnPos), MobSpawnType.EVENT, null, null);

		// The fight is started with the current multiplier and the number of runners in the room
		// at that moment.
		boss.startFight(spawnPos, this.getOr(REWARD_MULTIPLIER, 1), this.runnersInBossRoom(world, vault, center));
		world.m_7967_(boss);
		// Recording the id and full health makes render() switch to the boss health bar.
		this.set(BOSS_ID, boss.m_142081_());
		this.set(BOSS_HEALTH_PERCENT, 1.0F);
		world.m_5594_(null, spawnPos, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.8F);
	}

	/**
	 * Registers every world- or vault-scoped event handler with this objective as owner, then
	 * calls the base init last.
	 */
	@Override
	public void initServer(VirtualWorld world, Vault vault) {
		CommonEvents.OBJECTIVE_PIECE_GENERATION
				.register(this, data -> {
					if (data.getVault() != vault)
						return;

					this.ifPresent(OBJECTIVE_PROBABILITY, data::setProbability);
				});

		this.registerObjectiveTemplate(world, vault);

		CommonEvents.LISTENER_JOIN
				.register(this, data -> {
					if (data.getVault() != vault)
						return;

					// The join handler acts only on runners. It snapshots the inventory and skills
					// first, then resets the skills, so a later leave can restore the exact prior
					// state.
					if (data.getListener() instanceof Runner runner) {
						ServerPlayer player = runner.getPlayer().orElse(null);

						if(player == null) return;

						RoyaleInventorySnapshotData.get(player.m_183503_()).createSnapshot(player);
						InventoryBackups.get(player.f_8924_).create(InventoryBackupKind.VAULT_JOIN, player);

						// Save and clear skills
						PlayerAbilitiesData abilitiesData = PlayerAbilitiesData.get(player.m_183503_());
						PlayerTalentsData talentsData = PlayerTalentsData.get(player.m_183503_());
						PlayerVaultStatsData vaultStatsData = PlayerVaultStatsData.get(player.m_183503_());

						// The snapshot is keyed by runner id and captures vault stats, abilities
						// and talents before any reset touches them.
						RoyaleSkillSnapshotData.get(player.m_183503_()).putSnapshot(
								runner.getId(),
								vaultStatsData.getVaultStats(runner.getId()),
								abilitiesData.getAbilities(player),
								talentsData.getTalents(player)
						);

						// Clears learned skills and points, folds prestige into a fresh pool, and
						// grants one skill point per vault level. For example, a level 40 player
						// enters with 40 points.
						PlayerVaultStatsData.get(player.m_183503_())
								.resetSkills(player, false);

						// Remove prestiges and merge into skill points
						PlayerVaultStatsData.get(player.m_183503_()).resetSkillAndPrestigePoints(player);
						PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, vaultStatsData.getVaultStats(runner.getId()).getVaultLevel());

						// Each runner joining adds one to LOCKED_STACK on every BailObjective; the
						// leave handler subtracts it again.
						vault.get(Vault.OBJECTIVES)
								.forEach(BailObjective.class, b -> {
									b.modifyIfPresent(BailObjective.LOCKED_STACK, i -> i += 1);
									return false;
								});
					}
				});

		CommonEvents.LISTENER_LEAVE
				.register(this, data -> {
					if (data.getVault() != vault) return;

					ServerPlayer player = data.getListener().getPlayer().orElse(null);

					if (player == null) return;

					// The inventory is cleared and restored only for living runners; a dead
					// player's inventory is left as it is here.
					if (player.m_6084_() && data.getListener() instanceof Runner) {
						MiscUtils.clearPlayerInventory(player);
						RoyaleInventorySnapshotData.get(player.m_183503_())
								.restoreSnapshot(player);
					}

					// Restore skills
					RoyaleSkillSnapshotData.SkillSnapshot skillSnap = RoyaleSkillSnapshotData.get(player
							.m_183503_())
							.removeSnapshot(data.getListener().getId());

					// Wipes the points earned inside the vault, then puts back the saved
					// abilities, talents and skill-point total.
					if (skillSnap != null) {
						PlayerVaultStatsData.get(player.m_183503_())
								.resetSkillPoints(player);

						PlayerAbilitiesData.get(player.m_183503_()).setAbilities(
								player,
								skillSnap.getAbilities()
						);

						PlayerTalentsData.get(player.m_183503_()).setTalents(player, skillSnap.getTalents());

						PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, skillSnap.getSkillPoints());
					}

					// Mirrors the join increment, and like it, applies only to runners.
					if (data.getListener() instanceof Runner) {
						vault.get(Vault.OBJECTIVES)
								.forEach(BailObjective.class, b -> {
									b.modifyIfPresent(BailObjective.LOCKED_STACK, i -> i -= 1);
									return false;
								});
					}

					// Do not grant reward if the player died.
					StatCollector stats = vault.get(Vault.STATS).get(data.getListener().get(Listener.ID));

					// Only a COMPLETED run adds one of the three decorative blocks, chosen with
					// the player's own random, to the REWARD list.
					if (stats.getCompletion() == Completion.COMPLETED) {
						Block[] rewards = {
								ModDecorativeBlocks.POLISHED_ROYALE_STONE,
								ModDecorativeBlocks.ROYALE_STONE_BRICKS,
								ModDecorativeBlocks.POLISHED_ROYALE_CHISELED_VAULT_STONE
						};

						Block reward = rewards[player.m_21187_().nextInt(rewards.length)];

						stats.modify(StatCollector.REWARD, list -> {
							list.add(new ItemStack(reward));
							return list;
						});
					}
				});

		CommonEvents.VAULT_ROYALE_PILLAR_CONSUME
				.register(this, data -> {
					if (data.getLevel() != world) return;

					// Deposits count only for pillars with a recorded placer that hold crown
					// fragments.
					if (data.getTile().getItemPlacedBy() == null) return;

					ItemStack heldItem = data.getTile().getHeldItem();

					if (!heldItem.m_150930_(ModItems.CROWN_FRAGMENT)) return;

					// Once the boss is unlocked, fragments feed the reward multiplier instead of
					// dust, and the whole held stack is consumed.
					if (this.has(BOSS_UNLOCKED)) {
						// Restores any missing defaults so the modifyIfPresent calls below have
						// values to act on.
						if (!this.has(REWARD_MULTIPLIER_PROGRESS))
							this.set(REWARD_MULTIPLIER_PROGRESS, 0);

						if (!this.has(REWARD_MULTIPLIER))
							this.set(REWARD_MULTIPLIER, 1);

						this.modifyIfPresent(REWARD_MULTIPLIER_PROGRESS, progressValue -> {
							int targetValue = this.getOr(REWARD_MULTIPLIER_TARGET, 100);

							progressValue = progressValue + heldItem.m_41613_();

							// Multiple steps can happen in one deposit, and the overflow carries
							// over. For example, with a target of 100, progress 90 plus 64
							// fragments gives 154; that is one step with 54 left. A deposit of 250
							// from 0 gives two steps with 50 left, and each step applies its own
							// batch of negative modifiers.
							while (progressValue >= targetValue) {
								this.modifyIfPresent(REWARD_MULTIPLIER, multiplier -> multiplier + 1);

								progressValue = progressValue - targetValue;

								// Apply negative modifier
								ModConfigs.ROYALE_LOOT.getNegativeModifiers(
										JavaRandom.ofNanoTime(),
										vault.get(Vault.LEVEL).get()
								).forEach(modifier -> {
									vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, JavaRandom.ofNanoTime());

									// Show modifier notification
									this.showModifierNotification(world, modifier.getDisplayName());
								});
							}

							return progressValue;
						});

						heldItem.m_41764_(0);

						return;
					}

					// Before the unlock, only what is still needed is taken, and the rest stays in
					// the held stack. For example, with target 500, progress 480 and a stack of
					// 64, 20 are consumed, 44 remain, and progress reaches 500, which unlocks.
					int target = Math.max(1, this.getOr(DUST_TARGET, 500));
					int progress = this.getOr(DUST_PROGRESS, 0);
					int remaining = target - progress;

					// At or over the target, nothing is consumed; the unlock flag is also set by
					// tickServer.
					if (remaining <= 0) return;

					int consumed = Math.min(heldItem.m_41613_(), remaining);

					heldItem.m_41774_(consumed);

					this.set(DUST_PROGRESS, progress + consumed);

					if (this.getOr(DUST_PROGRESS, 0) >= target) {
						this.set(BOSS_UNLOCKED);
					}
				});

		// The throne handler fires at the HEAD phase, and only for a main-hand use by a server
		// player. A player holding crown fragments is skipped so that the pillar deposit path
		// handles the item.
		CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.VAULT_ROYALE_PILLAR)
				.register(this, data -> {
					if (data.getWorld() != world) return;

					if (!(data.getPlayer() instanceof ServerPlayer player)) return;

					if (data.getHand() != InteractionHand.MAIN_HAND) return;

					if (data.getPlayer().m_21120_(InteractionHand.MAIN_HAND).m_41720_() == ModItems.CROWN_FRAGMENT) return;

					// The throne does nothing until dust is complete, and nothing while a boss
					// exists or a countdown is running.
					if (!this.isReadyForBoss() || this.has(BOSS_ID) || this.has(BOSS_COUNTDOWN_TICKS)) return;

					BlockPos center = this.ensureBossRoomCenter(world, vault);
					if (center == null) return;

					// The first use from outside the room teleports everyone; a use from inside
					// starts the countdown. IN_BOSS_ROOM is set only by the teleport branch, so
					// starting inside the radius never sets it.
					if (this.isInBossRoom(player, center)) {
						this.set(BOSS_COUNTDOWN_TICKS, BOSS_SPAWN_COUNTDOWN);
						world.m_5594_(null, this.get(BOSS_ROOM_CENTER), SoundEvents.f_11880_, SoundSource.HOSTILE, 1.0F, 1.0F);
					} else {
						this.teleportAll(vault, world, center);
						this.set(IN_BOSS_ROOM);
					}

					// Marks the use as handled so later processing of the click is replaced by
					// this result.
					data.setResult(InteractionResult.m_19078_(world.m_5776_()));
				});

		// Any stun on a king in this world is forwarded as a STUN stagger source.
		CommonEvents.ENTITY_STUNNED.register(this, data -> {
			LivingEntity target = data.getTarget();

			if (target instanceof SkeletonGladiatorEntity king) {
				if (king.f_19853_ == world) {
					king.onStaggerSource(BossStagger.Source.STUN);
				}
			}
		});

		// Before chest loot is generated, the table may be swapped by a remapper chosen from the
		// chest's tile.
		CommonEvents.CHEST_LOOT_GENERATION.pre()
				.register(this, data -> {
					if (data.getTileEntity().m_58904_() != world) return;

					ModConfigs.ROYALE_LOOT.getLootRemapper(PartialTile.of(data.getTileEntity()))
							.ifPresent(data::setLootTable);
				});

		// Only generated vault ore mined by a player in this world is affected. Its normal loot is
		// always cleared, so a failed roll leaves no drop at all.
		CommonEvents.ORE_LOOT_GENERATION_EVENT
				.register(this, data -> {
					if (data.getPlayer() == null || data.getPlayer().f_19853_ != world) return;

					if (!(data.getState().m_60734_() instanceof VaultOreBlock)) return;

					if (!data.getState().m_61143_(VaultOreBlock.GENERATED)) return;

					ChunkRandom random = ChunkRandom.any();
					BlockPos pos = data.getPos();
					// Seeding from the vault seed, the block position and a fixed salt makes each
					// ore position roll the same result every time.
					random.setBlockSeed(vault.get(Vault.SEED), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 110307L);

					data.getLoot().clear();

					// For example, with an ore chance of 0.25, a roll of 0.3 drops nothing and a
					// roll of 0.1 drops the configured fragment count.
					if (random.nextFloat() >= ModConfigs.ROYALE_LOOT.getOreChance()) return;

					data.getLoot().add(
							new ItemStack(ModItems.CROWN_FRAGMENT, ModConfigs.ROYALE_LOOT.getOreDropSize().get(random))
					);
				});

		CommonEvents.ENTITY_DROPS
				.register(this, event -> {
					LivingEntity entity = event.getEntityLiving();

					if (entity.f_19853_ != world) return;

					// Mobs with configured loot roll the chance on the world random and the count
					// on a nanoTime random; a count of 0 or less adds nothing.
					ModConfigs.ROYALE_LOOT.getMobLoot(entity).ifPresent(mobLoot -> {
						if (world.m_5822_().nextFloat() >= mobLoot.getChance()) return;

						int count = mobLoot.getStackSize().get(JavaRandom.ofNanoTime());

						if (count <= 0) return;

						ItemStack stack = new ItemStack(ModItems.CROWN_FRAGMENT, count);
						ItemEntity itemEntity = new ItemEntity(
								world,
								entity.m_20185_(),
								entity.m_20186_(),
								entity.m_20189_(),
								stack
						);

						event.getDrops().add(itemEntity);
					});
				});

		// Infusion is decided when entity data is read, and only once dust progress has met the
		// target.
		CommonEvents.ENTITY_READ
				.register(this, data -> {
					if (data.getEntity().f_19853_ != world) return;

					if (this.getOr(DUST_PROGRESS, 0) < this.getOr(DUST_TARGET, 500)) return;

					// Only entities whose data holds a Spawner compound (NBT type 10) are
					// considered.
					if (data.getNbt() == null || !data.getNbt().m_128425_("Spawner", 10))
						return;

					CompoundTag manager = data.getNbt()
							.m_128469_("Spawner")
							.m_128469_("Manager");

					int counter = manager.m_128451_("WaveCounter");
					int usesLeft = manager.m_128441_("UsesLeft") ? manager.m_128451_("UsesLeft") : -1;

					// Skips spawners that have run waves but carry no UsesLeft. For example,
					// WaveCounter 3 without UsesLeft becomes -1 and is skipped, while WaveCounter
					// 0, or WaveCounter 3 with UsesLeft 2, goes on to the chance roll.
					if (counter > 0 && usesLeft < 0) return;

					if (world.m_5822_().nextFloat() >= ModConfigs.ROYALE_LOOT.getInfusionChance(data.getEntity())) return;

					data.getEntity().m_19880_().add(INFUSED_MOB);
				}, 100);

		CommonEvents.ENTITY_TICK
				.register(this, event -> {
					if (event.getEntity().f_19853_ != world) return;

					if (!event.getEntity().m_19880_().contains(INFUSED_MOB)) return;

					Entity entity = event.getEntity();

					// On roughly one tick in three (a nextInt(3) result of 0), one yellow flame
					// appears at a random point in the mob's box, grown by 0.2.
					if (entity.m_183503_().m_5822_().nextInt(3) > 0) return;

					Vec3 at = MiscUtils.getRandomOffset(
							entity.m_142469_().m_82400_(0.2F),
							entity.m_183503_().m_5822_()
					);

					world.m_8767_(ModParticles.YELLOW_FLAME.get(),
							at.f_82479_, at.f_82480_, at.f_82481_,
							1, 0D, 0D, 0D, 0D);
				});

		CommonEvents.ENTITY_DEATH
				.register(this, event -> {
					if (event.getEntity().f_19853_ != world) return;

					// The boss branch returns early, so the boss never takes the infused path. For
					// each runner with a non-empty reward list, every stack is copied once per
					// multiplier level. For example, a multiplier of 3 with 2 stacks gives 6
					// copies.
					if (this.has(BOSS_ID) && event.getEntity().m_142081_().equals(this.get(BOSS_ID))) {
						this.set(BOSS_HEALTH_PERCENT, 0.0F);
						// Grant boss loot to all vault participants
						for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
							if (listener instanceof Runner runner) {
								this.ifPresent(REWARDS, rewards -> {
									ItemStackList playerRewards = rewards.get(listener.getId());
									if (playerRewards != null && !playerRewards.isEmpty()) {
										// Apply reward multiplier
										int multiplier = this.getOr(REWARD_MULTIPLIER, 1);

										ItemStackList additionalItems = runner.getOr(
												Runner.ADDITIONAL_CRATE_ITEMS,
												ItemStackList.create()
										);

										for (int i = 0; i < multiplier; i++) {
											for (ItemStack rewardStack : playerRewards) {
												ItemStack stackCopy = rewardStack.m_41777_();
												additionalItems.add(stackCopy);
											}
										}
										runner.set(Runner.ADDITIONAL_CRATE_ITEMS, additionalItems);
									}
								});
							}
						}
						return;
					}

					// An infused kill sends a death particle message to every online runner and
					// adds 10 to multiplier progress.
					if (!event.getEntity().m_19880_().contains(INFUSED_MOB)) return;

					Entity entity = event.getEntity();

					Vec3 particlePos = entity.m_20182_().m_82520_(0D, entity.m_20206_() * 0.5D, 0D);
					InfusedMobDeathParticleMessage particleMessage = new InfusedMobDeathParticleMessage(particlePos);

					vault.get(Vault.LISTENERS)
							.getAll(Runner.class)
							.forEach(runner -> runner.getPlayer()
									.ifPresent(player -> ModNetwork.sendTo(particleMessage, player))
							);

					this.modifyIfPresent(REWARD_MULTIPLIER_PROGRESS, progress -> {
						int target = this.getOr(REWARD_MULTIPLIER_TARGET, 100);

						progress = progress + 10;

						// Unlike deposits, a step here resets progress to 0, and any excess is
						// dropped. For example, with a target of 100, progress 95 becomes 105,
						// then one step and 0.
						if (progress >= target) {
							this.modifyIfPresent(REWARD_MULTIPLIER, multiplier -> multiplier + 1);

							progress = 0;

							// Apply negative modifier
							ModConfigs.ROYALE_LOOT.getNegativeModifiers(
									JavaRandom.ofNanoTime(),
									vault.get(Vault.LEVEL).get()
							).forEach(modifier -> {
								vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, JavaRandom.ofNanoTime());

								// Show modifier notification
								this.showModifierNotification(world, modifier.getDisplayName());
							});
						}

						return progress;
					});
				});

		// The base init runs after every handler above is registered.
		super.initServer(world, vault);
	}

	/**
	 * Attaches the objective to any listener whose priority for it is negative. Base listener
	 * processing is deferred until the boss is unlocked, marked dead, and no longer found in the
	 * world.
	 */
	@Override
	public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
		if (listener.getPriority(this) < 0) {
			listener.addObjective(vault, this);
		}
		if (this.has(BOSS_UNLOCKED) && this.isBossDead() && world.m_8791_(this.get(BOSS_ID)) == null) {
			super.tickListener(world, vault, listener);
		}
	}

	@Override
	public SupplierKey<Objective> getKey() {
		return KEY;
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	public static final ResourceLocation HUD = VaultMod.id("textures/gui/vault_royale/royale_hud.png");
	public static final ResourceLocation BOSS_BAR = VaultMod.id("textures/gui/vault_royale/hud.png");

	@Override
	public boolean shouldRender(Vault vault, Player player) {
		return true;
	}

	/**
	 * Draws one of three HUD states, in priority order: the countdown, the boss health bar, then
	 * dust progress with either the multiplier bar or the summon hint.
	 */
	@OnlyIn(Dist.CLIENT)
	@Override
	public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks,
						  Player player) {
		int target = Math.max(1, this.getOr(DUST_TARGET, 500));
		int progress = Math.min(this.getOr(DUST_PROGRESS, 0), target);

		Minecraft mc = Minecraft.m_91087_();

		MultiBufferSource.BufferSource buffer =
				MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

		Font fr = mc.f_91062_;

		if (this.has(BOSS_COUNTDOWN_TICKS)) {
			this.renderBossCountdown(matrixStack, mc, fr, buffer);
			return true;
		}

		if (this.has(BOSS_ID) && this.has(BOSS_HEALTH_PERCENT)) {
			this.renderBossHealthBar(matrixStack, mc, fr, buffer);
			return true;
		}

		// For example, 250 of 500 gives a part of 0.5, so the fill quad is 8 of 16 pixels wide.
		float part = (float) progress / (float) target;

		Component txt = new TextComponent(String.valueOf(progress))
				.m_130948_(Style.f_131099_.m_178520_(progress >= target ? 0xFFCC00 : 0xAAAAAA))
				.m_7220_(new TextComponent(" / ").m_130940_(ChatFormatting.GRAY))
				.m_7220_(new TextComponent(String.valueOf(target)).m_130940_(ChatFormatting.WHITE));

		// Once the target is reached, the count is replaced by a gold message.
		if(progress >= target) {
			txt = new TextComponent("Throne is Active!")
					.m_130948_(Style.f_131099_.m_178520_(0xFFCC00));
		}

		fr.m_92733_(
				txt.m_7532_(),
				-mc.f_91062_.m_92852_(txt) / 2F,
				18.0F,
				-1,
				true,
				matrixStack.m_85850_().m_85861_(),
				buffer,
				false,
				0,
				LightmapHelper.getPackedFullbrightCoords()
		);
		// Text is flushed before the texture state changes below, so it is not drawn with the HUD
		// texture bound.
		buffer.m_109911_();

		RenderSystem.m_69478_();
		RenderSystem.m_69453_();
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_157429_(1F, 1F, 1F, 1F);
		RenderSystem.m_157456_(0, HUD);

		// The 16×32 texture holds the empty icon in its top half and the filled icon in its bottom
		// half. The second quad reveals the fill only up to the part width.
		ScreenDrawHelper.drawTexturedQuads(buf -> {
			ScreenDrawHelper.rect(buf, matrixStack)
					.at(-8, 2)
					.dim(16, 16)
					.texTexturePart(0, 0, 16, 16, 16, 32)
					.draw();

			ScreenDrawHelper.rect(buf, matrixStack)
					.at(-8, 2)
					.dim(16.0F * part, 16)
					.texTexturePart(0, 16, 16.0F * part, 16, 16, 32)
					.draw();
		});

		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_157429_(1F, 1F, 1F, 1F);
		RenderSystem.m_157456_(0, GuiComponent.f_93098_);

		// The multiplier bar runs from x -48 to 48, with a fill from -46 whose right edge is 46 -
		// 92 × (1 - progress). For example, progress 0.25 ends the fill at -23, a quarter of its
		// 92 pixels.
		if (this.has(BOSS_UNLOCKED) && !this.has(IN_BOSS_ROOM)) {
			GuiComponent.m_93172_(
					matrixStack,
					-6 * 8,
					29,
					6 * 8,
					43,
					0x88000000
			);

			float multiplierProgress = (float) this.getOr(REWARD_MULTIPLIER_PROGRESS, 0) / this.getOr(REWARD_MULTIPLIER_TARGET, 100);

			GuiComponent.m_93172_(
					matrixStack,
					-6 * 8 + 2,
					31,
					(int) (6 * 8 - 2 - 2 * 46.0F * (1.0F - multiplierProgress)),
					41,
					0xFFFFCD00
			);

			matrixStack.m_85836_();
			matrixStack.m_85841_(0.75F, 0.75F, 0.75F);

			// Calculate reward multiplier with decimal progress
			float rewardMultiplier = this.getOr(REWARD_MULTIPLIER, 1) + multiplierProgress;
			String formattedMultiplier = String.format("%.1f", rewardMultiplier);

			String text = "Reward Multiplier: x" + formattedMultiplier;

			// The text is drawn at 0.75 scale, so y 44 lands at 33 on screen, inside the bar
			// between y 31 and 41.
			fr.m_92733_(
					new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(0xFFFFFFFF)).m_7532_(),
					-mc.f_91062_.m_92895_(text) / 2F,
					44.0F,
					0xFF000000,
					true,
					matrixStack.m_85850_().m_85861_(),
					buffer,
					false,
					0,
					LightmapHelper.getPackedFullbrightCoords()
			);

			matrixStack.m_85849_();
			buffer.m_109911_();

			// Render modifier notification
			this.renderModifierNotification(matrixStack, mc, fr, buffer);
		} else if (this.has(BOSS_UNLOCKED)) {
			txt = new TextComponent("Right click the throne to summon the ")
					.m_130940_(ChatFormatting.WHITE)
					.m_7220_(new TextComponent("Skeleton King")
							.m_130948_(Style.f_131099_.m_178520_(0xFFFFCD00)));

			fr.m_92733_(
					txt.m_7532_(),
					-mc.f_91062_.m_92852_(txt) / 2F,
					28F,
					-1,
					true,
					matrixStack.m_85850_().m_85861_(),
					buffer,
					false,
					0,
					LightmapHelper.getPackedFullbrightCoords()
			);

			buffer.m_109911_();
		}

		return true;
	}

	/**
	 * Shows whole seconds as ticks / 20 + 1: 100 shows 6, 99 shows 5, and 19 down to 0 shows 1.
	 * The number is drawn at double scale at y 55, and the label at y 80.
	 */
	@OnlyIn(Dist.CLIENT)
	private void renderBossCountdown(PoseStack matrixStack, Minecraft mc, Font fr, MultiBufferSource.BufferSource buffer) {
		int countdown = this.getOr(BOSS_COUNTDOWN_TICKS, 0);
		int seconds = (countdown / 20) + 1;

		matrixStack.m_85836_();
		matrixStack.m_85837_(0.0, 55.0, 0.0);

		String countdownText = String.valueOf(seconds);
		float scale = 2.0F;
		matrixStack.m_85841_(scale, scale, scale);

		fr.m_92733_(
				new TextComponent(countdownText)
						.m_130948_(Style.f_131099_.m_178520_(0xFFFF4444).m_131136_(true))
						.m_7532_(),
				-mc.f_91062_.m_92895_(countdownText) / 2F,
				0.0F,
				0xFFFFFFFF,
				true,
				matrixStack.m_85850_().m_85861_(),
				buffer,
				false,
				0,
				LightmapHelper.getPackedFullbrightCoords()
		);

		matrixStack.m_85849_();

		matrixStack.m_85836_();
		matrixStack.m_85837_(0.0, 80.0, 0.0);
		String label = "Boss Spawning...";
		fr.m_92733_(
				new TextComponent(label).m_130948_(Style.f_131099_.m_178520_(0xFFAAAAAA)).m_7532_(),
				-mc.f_91062_.m_92895_(label) / 2F,
				0.0F,
				0xFFFFFFFF,
				true,
				matrixStack.m_85850_().m_85861_(),
				buffer,
				false,
				0,
				LightmapHelper.getPackedFullbrightCoords()
		);
		matrixStack.m_85849_();

		buffer.m_109911_();
	}

	/**
	 * Draws a 200×26 frame and a fill of 15 + 130 × progress pixels from a 200×50 texture, shifted
	 * 80 pixels left; for example, half health fills 80 pixels. Texture slot 0 is restored
	 * afterwards.
	 */
	@OnlyIn(Dist.CLIENT)
	private void renderBossHealthBar(PoseStack matrixStack, Minecraft mc, Font fr, MultiBufferSource.BufferSource buffer) {
		float progress = this.getOr(BOSS_HEALTH_PERCENT, 1.0F);

		matrixStack.m_85836_();
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_157429_(1F, 1F, 1F, 1F);
		int previousTexture = RenderSystem.m_157203_(0);
		RenderSystem.m_157456_(0, BOSS_BAR);
		matrixStack.m_85837_(-80.0, 0.0, 0.0);
		GuiComponent.m_93133_(matrixStack, 0, 0, 0.0F, 0.0F, 200, 26, 200, 50);
		GuiComponent.m_93133_(matrixStack, 0, 8, 0.0F, 28.0F, 15 + (int) (130.0F * progress), 10, 200, 50);
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_157429_(1F, 1F, 1F, 1F);
		RenderSystem.m_157453_(0, previousTexture);
		matrixStack.m_85849_();

		Font font = Minecraft.m_91087_().f_91062_;
		this.renderKingFightState(matrixStack, font);

		matrixStack.m_85836_();
		float baseScale = 0.6F;
		matrixStack.m_85841_(baseScale, baseScale, baseScale);
		Component txt = new TextComponent("Defeat the Skeleton King!");
		FormattedCharSequence sequence = txt.m_7532_();
		float x = -(font.m_92852_(txt) / 2.0F);
		// At 0.6 scale, the caption sits one font line below y 9.
		float y = 9 + (font.f_92710_ * 1.0F);
		font.m_92733_(sequence, x, y, 0xFFFFFFFF, true, matrixStack.m_85850_().m_85861_(), buffer, false, 0, LightmapHelper.getPackedFullbrightCoords());
		buffer.m_109911_();
		matrixStack.m_85849_();
	}

	/**
	 * Uses the king tracked on the client rather than BOSS_ID. When staggered, the bar is drawn
	 * full and the STAGGERED tag takes precedence over ENRAGED.
	 */
	@OnlyIn(Dist.CLIENT)
	private void renderKingFightState(PoseStack matrixStack, Font font) {
		SkeletonGladiatorEntity king = RoyaleKingFloorExtension.getTrackedKing();
		if (king == null || !king.m_6084_()) {
			return;
		}

		boolean staggered = king.isStaggeredVisual();
		VesselFightHud.drawStaggerBar(
				matrixStack,
				KING_STAGGER_BAR_Y,
				KING_STAGGER_BAR_WIDTH,
				staggered ? 1.0 : king.getStaggerBarShare(),
				king.isStaggerLockedVisual()
		);

		// The tag sits below the bar by the bar's height plus the 2-pixel gap.
		int tagY = KING_STAGGER_BAR_Y + VesselFightHud.getStaggerBarHeight() + KING_TAG_GAP;
		if (staggered) {
			font.m_92750_(
					matrixStack,
					KING_STAGGERED_TEXT,
					-font.m_92895_(KING_STAGGERED_TEXT) / 2.0F,
					tagY,
					VesselFightHud.getStaggerTextRgb()
			);
		} else if (king.isEnraged()) {
			font.m_92750_(
					matrixStack,
					KING_ENRAGED_TEXT,
					-font.m_92895_(KING_ENRAGED_TEXT) / 2.0F,
					tagY,
					KING_ENRAGED_RGB
			);
		}
	}

	@Override
	public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
		return true;
	}

	/**
	 * Uses the same 500 fallback and minimum of 1 as render(), so the server and HUD agree on when
	 * the target counts as met.
	 */
	private boolean isReadyForBoss() {
		return this.getOr(DUST_PROGRESS, 0) >= Math.max(1, this.getOr(DUST_TARGET, 500));
	}

	/**
	 * Shows a modifier notification with fade animation
	 */
	private void showModifierNotification(VirtualWorld world, String modifierName) {
		this.set(MODIFIER_NOTIFICATION_TIME, world.m_46467_());
	}

	/**
	 * Renders the modifier notification with fade in/out animation
	 */
	@OnlyIn(Dist.CLIENT)
	private void renderModifierNotification(PoseStack matrixStack, Minecraft mc, Font fr, MultiBufferSource.BufferSource buffer) {
		// Elapsed time is measured on the client world's clock. The notification is hidden when
		// elapsed is negative or at least 120.
		Long notificationTime = this.get(MODIFIER_NOTIFICATION_TIME);
		if (notificationTime == null || mc.f_91073_ == null) {
			return;
		}

		long currentTime = mc.f_91073_.m_46467_();
		long elapsed = currentTime - notificationTime;

		if (elapsed < 0 || elapsed >= NOTIFICATION_TOTAL_TICKS) {
			return;
		}

		// Calculate alpha based on animation phase
		float alpha = calculateNotificationAlpha(elapsed);

		if (alpha <= 0.0F) {
			return;
		}

		// The alpha is packed into the top byte; for example, an alpha of 0.5 gives 127, so the
		// white becomes 0x7FFFFFFF.
		int alphaInt = (int) (alpha * 255.0F);
		int whiteWithAlpha = (alphaInt << 24) | 0xFFFFFF;
		int redWithAlpha = (alphaInt << 24) | 0xFF6B6B;

		// Build notification text with multiplier info
		String headline = "Reached x" + this.getOr(REWARD_MULTIPLIER, 1) + ".0 Reward Multiplier!";
		String subheading = "Difficulty increased...";

		// Add a subtle pulsing effect using time-based oscillation
		float phase = (float) elapsed / NOTIFICATION_TOTAL_TICKS;
		// One full sine cycle over the 120 ticks scales the text between 0.8 and 1.0: 1.0 at phase
		// 0.25 and 0.8 at phase 0.75.
		float pulseFactor = 0.9F + 0.1F * (float) Math.sin(phase * Math.PI * 2.0);

		matrixStack.m_85836_();
		matrixStack.m_85837_(0.0, 60.0, 0.0);
		matrixStack.m_85841_(pulseFactor, pulseFactor, pulseFactor);

		// Render main text
		fr.m_92733_(
				new TextComponent(headline)
						.m_130948_(Style.f_131099_.m_178520_(whiteWithAlpha))
						.m_7532_(),
				-mc.f_91062_.m_92895_(headline) / 2F,
				0.0F,
				redWithAlpha,
				true,
				matrixStack.m_85850_().m_85861_(),
				buffer,
				false,
				0,
				LightmapHelper.getPackedFullbrightCoords()
		);

		// Render subheading text
		fr.m_92733_(
				new TextComponent(subheading)
						.m_130948_(Style.f_131099_.m_178520_(whiteWithAlpha))
						.m_7532_(),
				-mc.f_91062_.m_92895_(subheading) / 2F,
				10.0F,
				redWithAlpha,
				true,
				matrixStack.m_85850_().m_85861_(),
				buffer,
				false,
				0,
				LightmapHelper.getPackedFullbrightCoords()
		);

		buffer.m_109911_();
		matrixStack.m_85849_();
	}

	/**
	 * Calculates the alpha value for the modifier notification based on elapsed time
	 */
	@OnlyIn(Dist.CLIENT)
	private float calculateNotificationAlpha(long elapsed) {
		// For example, elapsed 10 gives 0.5, elapsed 50 gives 1.0, and elapsed 110 is 10 ticks
		// into the fade-out, giving 0.5.
		if (elapsed < NOTIFICATION_FADE_IN_TICKS) {
			// Fade in phase: 0 to 1
			return (float) elapsed / NOTIFICATION_FADE_IN_TICKS;
		} else if (elapsed < NOTIFICATION_FADE_IN_TICKS + NOTIFICATION_DISPLAY_TICKS) {
			// Display phase: fully visible
			return 1.0F;
		} else {
			// Fade out phase: 1 to 0
			long fadeOutElapsed = elapsed - NOTIFICATION_FADE_IN_TICKS - NOTIFICATION_DISPLAY_TICKS;
			return 1.0F - (float) fadeOutElapsed / NOTIFICATION_FADE_OUT_TICKS;
		}
	}

	/**
	 * The boss room is a radius of 50 around the center, measured from the player's block
	 * position.
	 */
	private boolean isInBossRoom(ServerPlayer player, BlockPos bossRoomCenter) {
		return player.m_142538_()
				.m_123314_(bossRoomCenter, 50.0);
	}

	/**
	 * Stores a copy of the list and replaces any earlier entry for the player; nothing happens if
	 * REWARDS is absent.
	 */
	public void setPlayerRewards(UUID playerId, List<ItemStack> loot) {
		this.ifPresent(REWARDS, rewards -> {
			ItemStackList stackList = ItemStackList.create();
			stackList.addAll(loot);
			rewards.put(playerId, stackList);
		});
	}

	/**
	 * Returns null without caching when no center can be computed, so callers must handle null and
	 * the next call tries again.
	 */
	private BlockPos ensureBossRoomCenter(VirtualWorld world, Vault vault) {
		BlockPos cached = this.get(BOSS_ROOM_CENTER);
		if (cached != null) {
			return cached;
		}
		BlockPos computed = this.computeBossRoomCenter(world, vault);
		if (computed != null) {
			this.set(BOSS_ROOM_CENTER, computed);
		}
		return computed;
	}

	/**
	 * Needs a GridGenerator with a VaultRoyaleLayout. The boss region is found relative to a
	 * region at (0, 0) sized by the grid cells.
	 */
	private BlockPos computeBossRoomCenter(VirtualWorld world, Vault vault) {
		if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator gridGenerator)) {
			return null;
		}
		GridLayout gridLayout = gridGenerator.get(GridGenerator.LAYOUT);
		if (!(gridLayout instanceof VaultRoyaleLayout layout)) {
			return null;
		}
		int cellX = gridGenerator.get(GridGenerator.CELL_X);
		int cellZ = gridGenerator.get(GridGenerator.CELL_Z);
		RegionPos origin = RegionPos.of(0, 0, cellX, cellZ);
		RegionPos bossRegion = layout.getBossRegion(vault, origin);
		if (bossRegion == null) {
			return null;
		}
		// Cells wider than 47 put the center at the region's base height; smaller cells raise it
		// by 9.
		int yOffset = origin.getSizeX() > 47 ? 0 : 9;
		return regionCenter(bossRegion, yOffset);
	}

	/**
	 * Offsets the region's corner by half its X and Z size; for example, a 47-wide region is
	 * offset by 23.
	 */
	private BlockPos regionCenter(RegionPos region, int yOffset) {
		return region.toBlockPos()
				.m_142082_(region.getSizeX() / 2, yOffset, region.getSizeZ() / 2);
	}

	/**
	 * Generates the boss region first, so the floor search sees real blocks. Each online runner
	 * then lands within ±4 blocks of the floor center, one block above it, keeping their view
	 * rotation.
	 */
	private void teleportAll(Vault vault, VirtualWorld world, BlockPos center) {
		if (center == null) {
			return;
		}

		// The boss room is built before anyone arrives (rooms build around the runners).
		if (vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator grid) {
			grid.generateNow(vault, world, RegionPos.ofBlockPos(center, grid.get(GridGenerator.CELL_X), grid.get(GridGenerator.CELL_Z)));
		}

		// Find a valid position near the center
		BlockPos spawnPos = findValidSpawnPosition(world, center);
		if (spawnPos == null) {
			spawnPos = center;
		}

		JavaRandom random = JavaRandom.ofNanoTime();
		BlockPos finalSpawnPos = spawnPos;
		vault.get(Vault.LISTENERS)
				.getAll(Runner.class)
				.forEach(runner -> runner.getPlayer().ifPresent(player -> {
					double offsetX = random.nextDouble() * 8.0 - 4.0;
					double offsetZ = random.nextDouble() * 8.0 - 4.0;
					double x = (double) finalSpawnPos.m_123341_() + 0.5 + offsetX;
					double z = (double) finalSpawnPos.m_123343_() + 0.5 + offsetZ;
					double y = finalSpawnPos.m_123342_() + 1;
					player.m_8999_(world, x, y, z, player.m_146908_(), player.m_146909_());
				}));
	}

	/**
	 * Searches only the center's column, alternating down then up at growing distances. For
	 * example, from y 70 it checks 70, 69, 71, 68, 72 and so on. It returns null if no floor is
	 * found over the world height.
	 */
	private BlockPos findValidSpawnPosition(VirtualWorld world, BlockPos center) {
		// Try the center position first
		int startY = center.m_123342_();
		int minY = world.m_141937_();
		int maxY = world.m_151558_();

		for (int yOffset = 0; yOffset < maxY - minY; yOffset++) {
			// Check below center first, then above
			int yDown = startY - yOffset;
			if (yDown >= minY && isValidSpawnFloor(world, center.m_123341_(), yDown, center.m_123343_())) {
				return new BlockPos(center.m_123341_(), yDown, center.m_123343_());
			}

			int yUp = startY + yOffset;
			if (yOffset > 0 && yUp < maxY && isValidSpawnFloor(world, center.m_123341_(), yUp, center.m_123343_())) {
				return new BlockPos(center.m_123341_(), yUp, center.m_123343_());
			}
		}

		return null;
	}

	/**
	 * A valid spot is a solid floor block with air at both foot and head height above it.
	 */
	private boolean isValidSpawnFloor(VirtualWorld world, int x, int y, int z) {
		BlockPos floorPos = new BlockPos(x, y, z);
		BlockPos feetPos = floorPos.m_7494_();
		BlockPos headPos = feetPos.m_7494_();

		boolean solidFloor = world.m_8055_(floorPos).m_60767_().m_76333_();
		boolean feetClear = world.m_8055_(feetPos).m_60795_();
		boolean headClear = world.m_8055_(headPos).m_60795_();

		return solidFloor && feetClear && headClear;
	}

	/**
	 * Keeps per-player reward lists in insertion order, using UUID keys and ItemStackList values
	 * through the given adapters.
	 */
	private static class RewardMap extends DataMap<RewardMap, UUID, ItemStackList> {

		public RewardMap() {
			super(new LinkedHashMap<>(), Adapters.UUID, CompoundAdapter.of(ItemStackList::create));
		}

	}

}
