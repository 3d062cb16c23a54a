/*
 * Runs a per-player companion egg hunt inside one vault. When a player joins, createHunt rolls a
 * trigger time and a stats-experience threshold into a HuntInstance stored under the player's UUID
 * in HUNTS. Each tick, tickServer compares the vault clock and the player's stats experience
 * against those two values; once both are reached, offerCompanionEgg spawns a floating egg in an
 * empty spot of a room that player found. Picking the egg up near that spot counts as collecting
 * it. Being offered an egg, or leaving without one, updates a stored discount that lowers later
 * thresholds. initServer must register its listeners before hunts exist, and releaseServer drops
 * those listeners again.
 */
package selnenor.vault.core.vault.companion;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.modifier.modifier.CompanionHuntModifier;
import selnenor.vault.core.vault.objective.ArchitectObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.stat.DetailedRoomEntry;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TickTimer;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.item.VaultCompassMode;
import selnenor.vault.network.message.ClientboundCompanionEggSpawnedMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.CompanionVariantUnlockData;
import selnenor.vault.world.data.PlayerCompanionEggData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.VaultPlayerCompassData;
import selnenor.vault.world.data.WorldSettings;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.network.NetworkDirection;

public class CompanionEggHunt extends DataObject<CompanionEggHunt> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    /**
     * Hunts keyed by player UUID; saved to disk and also synced to clients.
     */
    public static final FieldKey<HuntMap> HUNTS = FieldKey.of("hunts", HuntMap.class)
            .with(Version.v1_40, CompoundAdapter.of(HuntMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public CompanionEggHunt() {
        // Seeding an empty map means get(HUNTS) never returns null, so the listeners and tick can
        // call put, remove and entrySet on it directly.
        this.set(HUNTS, new HuntMap());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public void initServer(VirtualWorld world, Vault vault) {
        // When the vault does not allow the hunt, no listeners are registered, so no hunts are
        // ever created and tickServer finds nothing.
        if (!VaultUtils.allowsCompanionEggHunt(vault))
            return;

        CommonEvents.LISTENER_JOIN.register(this, data -> {
            // Listeners are global, so each one filters for events from its own vault.
            if (data.getVault() != vault)
                return;

            data.getListener().getPlayer().ifPresent(player -> {

                // A rejoining player gets a new hunt that replaces the old entry through put, but
                // the seeded random repeats the same trigger roll.
                this.createHunt(player, vault);
            });
        });

        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() != vault)
                return;

            UUID id = data.getListener().get(Listener.ID);
            // The hunt is removed on leave whether or not an egg was offered, so later ticks stop
            // polling that player.
            HuntInstance hunt = this.get(HUNTS).remove(id);

            // Leaving before any offer counts as a failed hunt and raises the player's discount;
            // offered hunts were already recorded in tickServer.
            if (hunt != null && !hunt.getOr(HuntInstance.OFFERED, false)) {
                this.recordOutcome(id, vault.get(Vault.ID), false);
            }
        });

        CommonEvents.FLOATING_ITEM_PICKUP.register(this, event -> {
            if (!(event.getPlayer() instanceof ServerPlayer player))
                return;

            // Only handle pickups in this vault's world
            if (player.level != world)
                return;

            // Check if the pickup is an item entity with a companion egg
            if (!event.getEntity().m_32055_().m_150930_(ModItems.COMPANION_EGG))
                return;

            // Look up where the player's companion egg was spawned
            BlockPos spawnPosition = map(HUNTS, hunt -> hunt.get(player.getUUID())
                    .getOptional(HuntInstance.SPAWNED_POSITION).orElse(null), null);

            if (spawnPosition == null)
                return;

            // Check if the egg is close enough to its spawn position to count (within 4 blocks)
            if (event.getEntity().m_142538_().m_123331_(spawnPosition) > 16.0)
                return;

            // Add progress to the player's VaultCompassMode.COMPANION_EGG
            VaultPlayerCompassData.addProgress(player, VaultCompassMode.COMPANION_EGG, 1);

            // Collection is recorded against this vault's ID.
            PlayerCompanionEggData.get().markCollected(player.getUUID(), vault.get(Vault.ID));


            this.ifPresent(HUNTS, hunts -> {
                // Clearing the position makes any later pickup for this player return early at the
                // null check, so one egg gives progress once.
                hunts.get(player.getUUID()).remove(HuntInstance.SPAWNED_POSITION);
            });

            // Check if player has been awarded the Skeleton Husky unlock
            if (player.getServer() == null)
                return;

            // check if unlocked
            var data = CompanionVariantUnlockData.get(player.getServer());
            // The variant unlock is granted at most once per player; later pickups stop here.
            if (data.isUnlocked(player.getUUID(), "skeleton_husky"))
                return;

            vault.getOptional(Vault.WORLD).ifPresent(worldManager -> {
                worldManager.ifPresent(WorldManager.THEME, theme -> {
                    if (player.getServer() == null)
                        return;

                    // The unlock is only granted when this vault's world theme is the gloom
                    // classic vault; other themes only count the progress above.
                    if (theme.equals(VaultMod.id("classic_vault_gloom"))) {
                        CompanionVariantUnlockData.get(player.getServer())
                                .unlock(player.getUUID(), "skeleton_husky");

                        CompanionVariantUnlockData.get(player.getServer())
                                .syncTo(player);

                        UnlockAnnouncer.discovered(
                                player,
                                UnlockKind.COMPANION_VARIANT,
                                new TextComponent("Skeleton Husky")
                                        .withStyle(ChatFormatting.DARK_PURPLE)
                        );

                    }
                });
            });

        });
    }

    /**
     * Must run after initServer has filled HUNTS; it does nothing for vaults that disallow the
     * hunt.
     */
    public void tickServer(VirtualWorld world, Vault vault) {
        if (!VaultUtils.allowsCompanionEggHunt(vault)) return;

        for (var entry : get(HUNTS).entrySet()) {
            UUID playerId = entry.getKey();
            HuntInstance hunt = entry.getValue();

            // Hunts of players who are not online on this server are skipped but stay in the map.
            ServerPlayer player = world.getServer().m_6846_().m_11259_(playerId);

            if (player == null)
                continue;

            // Logical clock ticks, the same unit as the trigger rolled in createHunt.
            int current = vault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);

            // A hunt with trigger -1 (the HuntInstance default) never fires, and one already
            // offered is never offered again.
            if (!hunt.getOr(HuntInstance.OFFERED, false)
                    && hunt.has(HuntInstance.TRIGGER)
                    && hunt.get(HuntInstance.TRIGGER) > 0
                    && current >= hunt.get(HuntInstance.TRIGGER)) {

                StatsCollector stats = vault.get(Vault.STATS);

                StatCollector playerStats = stats.get(playerId);

                // The player's vault stats are converted to experience by the config and compared
                // with the threshold from createHunt.
                int xp = ModConfigs.VAULT_STATS.getStatsExperience(playerStats);

                if (hunt.has(HuntInstance.THRESHOLD) && hunt.get(HuntInstance.THRESHOLD) > 0 && xp >= hunt.get(HuntInstance.THRESHOLD)) {
                    var outcome = this.offerCompanionEgg(player, vault, world);

                    if (outcome.getFirst()) {
                        hunt.set(HuntInstance.OFFERED, true);
                        hunt.set(HuntInstance.SPAWNED_POSITION, outcome.getSecond());
                        this.recordOutcome(playerId, vault.get(Vault.ID), true);
                    } else {
                        // On failure the hunt stays unoffered with the trigger already passed, so
                        // the next tick runs the whole placement search again.
                        hunt.set(HuntInstance.OFFERED, false);
                    }
                }
            }
        }
    }

    /**
     * Every path stores a hunt for the player, but only the final path sets a positive trigger and
     * threshold. Hunts left with the -1 defaults are never offered.
     */
    private void createHunt(ServerPlayer player, Vault vault) {
        HuntInstance hunt = new HuntInstance();

        if (VaultUtils.hasNoCompanionModifier(vault)) {
            this.get(HUNTS).put(player.getUUID(), hunt);
            return;
        }

        // Adding the UUID hash to the vault seed gives each player in each vault a repeatable
        // random stream.
        int playerIdAsInt = player.getUUID().hashCode();

        RandomSource random = JavaRandom.ofInternal(vault.get(Vault.SEED) + playerIdAsInt);

        int vaultLevel = PlayerVaultStatsData.get(player.getServer())
                .getVaultStats(player.getUUID()).getVaultLevel();

        // Players below vault level 50 get an inactive hunt.
        if (vaultLevel < 50) {
            this.get(HUNTS).put(player.getUUID(), hunt);
            return;
        }

        // 25% chance to offer an egg or always if the map has the Companion Hunt Modifier
        if (vault.get(Vault.MODIFIERS).getModifiers().stream().noneMatch(modifier -> {
            if (!(modifier instanceof CompanionHuntModifier))
                return false;

            return true;
        })) {
            // Default chance to offer an egg
            if (random.nextInt(4) != 0) {
                this.get(HUNTS).put(player.getUUID(), hunt);
                return;
            }
        }

        TickClock clock = vault.get(Vault.CLOCK);

        int total = 0;

        // Only a TickTimer carries a display time; any other clock leaves total at 0. Then end is
        // max(6001, -6000) = 6001, and the trigger is always 6000.
        if (clock instanceof TickTimer tickTimer) {
            total = tickTimer.get(TickTimer.DISPLAY_TIME);
        }

        int start = 6000; // skip 5 mins, time the player needs to discover the vault
        // Example: total 36000 gives end 30000, so the trigger falls between 6000 and 30000.
        int end = Math.max(start + 1, total - start); // skip last 5 mins
        // With an infinite clock end becomes 1800, so the formula below yields a trigger between
        // 1800 and 6000.
        if (clock.has(TickClock.INFINITE)) end = 1800;

        // determine trigger point
        int trigger = Mth.floor(random.nextFloat() * (end - start) + start);
        hunt.set(HuntInstance.TRIGGER, trigger);

        // determine threshold
        int base = vaultLevel * 1000;

        var eggData = PlayerCompanionEggData.get();
        // A larger discount shrinks the threshold through the (1 - discount) factor below.
        float discount = eggData.get(player.getUUID()).getDiscount();

        // Counts only modifiers the catalyst config classes as good.
        int modifierCount = (int) vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(mod -> ModConfigs.VAULT_CRYSTAL_CATALYST.isGood(mod.getId()))
                .count();

        // Uses the room-entry total of the first architect objective, or 0 when the vault has
        // none.
        int inscriptionCount = vault.get(Vault.OBJECTIVES).getAll(ArchitectObjective.class).stream()
                .findFirst()
                .map(obj -> obj.get(ArchitectObjective.ROOM_ENTRIES).getTotalCount())
                .orElse(0);

        VaultDifficulty difficulty = WorldSettings.get(player.getLevel())
                .getPlayerDifficulty(player.getUUID());

        float multiplier = getDifficultyMultiplier(difficulty);

        float inscriptionAddition = inscriptionCount * (base * 0.1f);
        float modifierAddition = modifierCount * (base * 0.2f);
        float randomAddition = random.nextFloat() * 0.25f * base;

        // Example: level 60 gives base 60000. Two inscriptions add 12000, one good modifier adds
        // 12000, and nextFloat 0.1 adds 1500, for 85500. Normal difficulty (1.0) with discount 0.2
        // gives floor(68400) = 68400.
        int threshold = Mth.floor(
                (base + inscriptionAddition + modifierAddition + randomAddition) * multiplier * (1.0f - discount)
        );

        hunt.set(HuntInstance.THRESHOLD, threshold);

        this.get(HUNTS).put(player.getUUID(), hunt);
    }

    /**
     * Success resets the player's discount and records OFFERED; failure raises the discount and
     * records NONE. Either way the saved data is marked dirty so the change persists.
     */
    private void recordOutcome(UUID playerId, UUID vaultId, boolean success) {
        var data = PlayerCompanionEggData.get();

        PlayerCompanionEggData.EggHuntInfo info = data.get(playerId);
        if (success) {
            info.resetDiscount();
            info.addRecord(vaultId, PlayerCompanionEggData.EggStatus.OFFERED);
        } else {
            data.get(playerId).increaseDiscount();
            info.addRecord(vaultId, PlayerCompanionEggData.EggStatus.NONE);
        }

        data.setDirty();
    }

    /**
     * Returns (true, egg position) once an egg is spawned, or (false, null) when the player has no
     * qualifying room or no clear spot is found.
     */
    public Pair<Boolean, BlockPos> offerCompanionEgg(ServerPlayer player, Vault vault, VirtualWorld world) {

        StatsCollector stats = vault.get(Vault.STATS);
        StatCollector playerStats = stats.get(player.getUUID());

        DetailedRoomStat detailed = playerStats.getDetailedRoomsDiscovered();

        // Rooms discovered by the player, skipping start/special rooms and rooms not discovered by the player themselves
        List<BlockPos> rooms = playerStats.getRoomsDiscovered().entrySet().stream()
                .filter(e -> !e.getValue().getPath().contains("start") && !e.getValue().getPath().contains("/special"))
                .filter(e -> {
                    // Without detailed stats every non-start, non-special room qualifies; with
                    // them, only rooms the player discovered personally.
                    if (detailed == null) return true;
                    DetailedRoomEntry det = detailed.get(e.getKey());
                    return det != null && det.has(DetailedRoomEntry.CONTEXT)
                            && det.get(DetailedRoomEntry.CONTEXT) == DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED;
                })
                .map(Map.Entry::getKey)
                .toList();

        if (rooms.isEmpty())
            return Pair.of(false, null);


        // Room choice uses the player's own random, so it is not repeatable like the trigger roll.
        BlockPos room = rooms.get(player.getRandom().nextInt(rooms.size()));

        final int MIN_Y = 9; // sampling bottom (blocks)
        final int MAX_Y = 55; // sampling top (blocks)

        // get grid generator
        int cellSize = vault.get(Vault.WORLD).map(WorldManager.GENERATOR, gen -> {
            if (gen instanceof GridGenerator gridGenerator) {
                return gridGenerator.get(GridGenerator.CELL_X);
            }

            // fallback value for no cell size
            return 47;
        }, 47);  // fallback default

        // Room keys are grid cell indices, so the cell centre is index * cellSize + cellSize / 2.
        // Example: index 3 with cell size 47 gives 164.5.
        Vec2 center = new Vec2(room.getX() * cellSize + cellSize / 2.0f,
                room.getZ() * cellSize + cellSize / 2.0f);

        double centerX = center.x;
        double centerZ = center.y;

        int half = cellSize / 2;

        BlockPos min = new BlockPos(
                Mth.floor(centerX) - half,
                MIN_Y,
                Mth.floor(centerZ) - half
        );

        // Continuing the example: floor(164.5) - 23 = 141 for min and 141 + 46 = 187 for max, a
        // 47-block span on X and Z and heights 9 to 55.
        BlockPos max = new BlockPos(
                min.getX() + cellSize - 1,
                MAX_Y,
                min.getZ() + cellSize - 1
        );

        BlockPos position = min;

        boolean found = false;

        final int MAX_ATTEMPTS = 2304;
        int attempts = 0;

        // Random points are sampled up to the attempt cap; each point rejected by isAreaClear
        // counts as one attempt.
        while(attempts < MAX_ATTEMPTS) {
            position = new BlockPos(
                    player.getRandom().nextInt(max.getX() - min.getX() + 1) + min.getX(),
                    player.getRandom().nextInt(max.getY() - min.getY() + 1) + min.getY(),
                    player.getRandom().nextInt(max.getZ() - min.getZ() + 1) + min.getZ()
            );

            if (!this.isAreaClear(world, position)) {
                attempts++;
                continue;
            }

            ItemStack stackEgg = new ItemStack(ModItems.COMPANION_EGG);

            // The series is drawn from a nano-time random, independent of the vault seed.
            CompanionEggItem.setSeries(stackEgg, CompanionSeries.getRandomSeries(JavaRandom.ofNanoTime()));

            FloatingItemEntity ticker = new FloatingItemEntity(
                    world,
                    position.getX() + 0.5d,
                    position.getY() + 0.5d,
                    position.getZ() + 0.5d,
                    stackEgg
            );
            ticker.setColor(0xE7B903);

            VaultMod.LOGGER.info("Offered companion egg to player {} at position {}", player.getScoreboardName(), position);
            // Passing null as the player lets the player hear the sound at their own position.
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 1.2f);

            // The client is told the egg position before the entity is added to the world.
            ModNetwork.CHANNEL.sendTo(new ClientboundCompanionEggSpawnedMessage(position), player.connection.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

            world.addFreshEntity(ticker);
            found = true;
            break;
        }

        if (!found) {
            VaultMod.LOGGER.warn("Failed to find valid position after {} attempts for companion egg offer for {}", Integer.valueOf(2304), player.getScoreboardName());
            return Pair.of(false, null);
        }

        return Pair.of(true, position);
    }

    /**
     * A position is clear only if all 125 blocks of the 5x5x5 cube centred on it are air. The
     * first solid block stops the scan early.
     */
    private boolean isAreaClear(VirtualWorld world, BlockPos position) {
        // Check a 5x5x5 area around the position
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (!world.getBlockState(position.offset(dx, dy, dz)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Scales the threshold: easier difficulties lower the experience needed, and harder ones raise
     * it up to double.
     */
    public static float getDifficultyMultiplier(VaultDifficulty difficulty) {
        return switch (difficulty) {
            case PIECE_OF_CAKE -> 0.2f;
            case EASY -> 0.5f;
            case NORMAL -> 1.0f;
            case HARD -> 1.25f;
            case IMPOSSIBLE -> 1.5f;
            case FRAGGED -> 2.0f;
        };
    }

    public void releaseServer() {
        // Unregisters every listener that initServer registered with this object as owner.
        CommonEvents.release(this);
    }
}
