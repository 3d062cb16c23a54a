/*
 * Keeps a runner's vault stats as DataObject fields registered in FIELDS; the constructor fills
 * the nested stat objects and the exp values so later code can get and add to them directly.
 * initServer stores the runner's id and registers one listener per game event under this object,
 * each filtering on the vault, the world or isRunner before it updates a field; releaseServer
 * passes the same object to CommonEvents.release, so the two bracket the time the collector
 * counts. Chest and mob events write both a detailed record (CHESTS, MOBS) and LIVE_STATS, and
 * compactSnapshotStats later drops detailed records while LIVE_STATS stays. The experience methods
 * combine the configured stats experience with BONUS_EXP and the two multipliers.
 */
package selnenor.vault.core.vault.stat;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.VaultRarity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What one runner did in a vault: how it ended, the rewards earned, the chests, blocks, mobs and
 * rooms, and the experience it is worth. On the server it counts as the runner plays (initServer
 * hooks the game events for that runner in the vault's world).
 */
public class StatCollector extends DataObject<StatCollector> {
    /**
     * Every FieldKey below registers into this registry, which getFields hands back.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Completion> COMPLETION = FieldKey.of("completion", Completion.class)
            .with(Version.v1_0, Adapters.ofEnum(Completion.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ItemStackList> REWARD = FieldKey.of("reward", ItemStackList.class)
            .with(Version.v1_0, CompoundAdapter.of(ItemStackList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Float> BONUS_EXP = FieldKey.of("bonus_exp", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Float> OBJECTIVE_EXP_MULTIPLIER = FieldKey.of("objective_exp_multiplier", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Float> BONUS_EXP_MULTIPLIER = FieldKey.of("bonus_exp_multiplier", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ChestStat.List> CHESTS = FieldKey.of("chests", ChestStat.List.class)
            .with(Version.v1_0, CompoundAdapter.of(ChestStat.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * BARRELS is registered from Version.v1_45, while every other key here starts at Version.v1_0.
     */
    public static final FieldKey<BarrelStats.List> BARRELS = FieldKey.of("barrels", BarrelStats.List.class)
            .with(Version.v1_45, CompoundAdapter.of(BarrelStats.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<MinedBlocksStat> MINED_BLOCKS = FieldKey.of("mined_blocks", MinedBlocksStat.class)
            .with(Version.v1_0, CompoundAdapter.of(MinedBlocksStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<MobsStat> MOBS = FieldKey.of("mobs", MobsStat.class)
            .with(Version.v1_0, CompoundAdapter.of(MobsStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<LiveStatSummary> LIVE_STATS = FieldKey.of("live_stats", LiveStatSummary.class)
            .with(Version.v1_0, CompoundAdapter.of(LiveStatSummary::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<DiscoveredRoomStat> ROOMS_DISCOVERED = FieldKey.of("rooms_discovered", DiscoveredRoomStat.class)
            .with(Version.v1_0, CompoundAdapter.of(DiscoveredRoomStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<DiscoveredTunnelStat> DISCOVERED_TUNNELS = FieldKey.of("discovered_tunnels", DiscoveredTunnelStat.class)
            .with(Version.v1_0, CompoundAdapter.of(DiscoveredTunnelStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<DetailedRoomStat> DETAILED_ROOMS_DISCOVERED = FieldKey.of("detailed_rooms_discovered", DetailedRoomStat.class)
            .with(Version.v1_0, CompoundAdapter.of(DetailedRoomStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<DungeonsOpenedStat> DUNGEONS_OPENED = FieldKey.of("dungeons_opened", DungeonsOpenedStat.class)
            .with(Version.v1_0, CompoundAdapter.of(DungeonsOpenedStat::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ChampionKills> CHAMPIONS_KILLED = FieldKey.of("champions_killed", ChampionKills.class)
            .with(Version.v1_0, CompoundAdapter.of(ChampionKills::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Float> DAMAGE_RECEIVED = FieldKey.of("damage_received", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> TREASURE_ROOMS_OPENED = FieldKey.of("treasure_rooms_opened", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> VENDOOR_ROOMS_OPENED = FieldKey.of("vendoor_rooms_opened", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> GOLD_SPENT = FieldKey.of("gold_spent", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ChampionKills> DUNGEON_BOSSES_KILLED = FieldKey.of("dungeon_bosses_killed", ChampionKills.class)
            .with(Version.v1_0, CompoundAdapter.of(ChampionKills::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> PHOENIX_GEAR_USES = FieldKey.of("phoenix_gear_uses", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> PYLONS_USED = FieldKey.of("pylons_used", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> PYLONS_BROKEN = FieldKey.of("pylons_broken", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> SOUL_SHARDS = FieldKey.of("soul_shards", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<GodReputation> GOD_ALTAR_REPUTATION = FieldKey.of("god_altar_reputation", GodReputation.class)
            .with(Version.v1_0, CompoundAdapter.of(GodReputation::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> GOD_ALTAR_COMPLETIONS = FieldKey.of("god_altar_completions", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> GOD_ALTAR_FAILS = FieldKey.of("god_altar_fails", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Float> DAMAGE_DEALT = FieldKey.of("damage_dealt", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Not a registered field; only initServer sets it and only isRunner reads it.
     */
    private UUID runner;

    /**
     * The multipliers start at 1.0 so an untouched collector leaves experience unscaled.
     * COMPLETION, the damage totals, the integer counters, DUNGEON_BOSSES_KILLED and
     * GOD_ALTAR_REPUTATION are left unset; most of their getters fall back through getOr or a has
     * check.
     */
    public StatCollector() {
        this.set(REWARD, ItemStackList.create());
        this.set(BONUS_EXP, 0.0F);
        this.set(OBJECTIVE_EXP_MULTIPLIER, 1.0F);
        this.set(BONUS_EXP_MULTIPLIER, 1.0F);
        this.set(CHESTS, new ChestStat.List());
        this.set(BARRELS, new BarrelStats.List());
        this.set(MINED_BLOCKS, new MinedBlocksStat());
        this.set(MOBS, new MobsStat());
        this.set(LIVE_STATS, new LiveStatSummary());
        this.set(ROOMS_DISCOVERED, new DiscoveredRoomStat());
        this.set(DISCOVERED_TUNNELS, new DiscoveredTunnelStat());
        this.set(DETAILED_ROOMS_DISCOVERED, new DetailedRoomStat());
        this.set(DUNGEONS_OPENED, new DungeonsOpenedStat());
        this.set(CHAMPIONS_KILLED, new ChampionKills());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * True only for a ServerPlayer whose f_19853_ is this very world object and whose m_142081_()
     * equals runner; a null entity fails the instanceof test, so events with no source entity are
     * never credited.
     */
    private boolean isRunner(Entity entity, VirtualWorld world) {
        return entity instanceof ServerPlayer player && player.f_19853_ == world && player.m_142081_().equals(this.runner);
    }

    /**
     * Read-add-write on an integer key, starting from 0 when the key is unset; e.g. unset plus 1
     * stores 1.
     */
    private void increment(FieldKey<Integer> key, int amount) {
        this.set(key, this.getOr(key, 0) + amount);
    }

    /**
     * Starts counting for the runner with the id in the vault's world.
     */
    public void initServer(VirtualWorld world, Vault vault, UUID runner) {
        this.runner = runner;

        // Acts only for this vault, compared by identity, and this runner, and only while the
        // listener's player is in world; the room and tunnel stats are marked dirty only when
        // their onTick returns non-null.
        CommonEvents.LISTENER_TICK.register(this, data -> {
            if (data.getVault() == vault && runner.equals(data.getListener().getId())) {
                data.getListener().getPlayer().filter(player -> player.f_19853_ == world).ifPresent(player -> {
                    if (this.get(ROOMS_DISCOVERED).onTick(player, vault) != null) {
                        this.markDirty(ROOMS_DISCOVERED);
                    }

                    if (this.get(DISCOVERED_TUNNELS).onTick(player, vault) != null) {
                        this.markDirty(DISCOVERED_TUNNELS);
                    }
                });
            }
        });

        // Counted only for the runner in this world and only when the event was not cancelled, so
        // a break another handler blocked adds nothing.
        CommonEvents.PLAYER_MINE.register(this, event -> {
            if (this.isRunner(event.getPlayer(), world) && !event.isCanceled()) {
                ResourceLocation block = ForgeRegistries.BLOCKS.getKey(event.getState().m_60734_());

                // && binds tighter than ||, so a block counts when its id is a key of the config's
                // blocks-mined map or its m_135827_() is "the_vault"; both branches need a
                // non-null id.
                if (block != null && ModConfigs.VAULT_STATS.getBlocksMined().containsKey(block)
                        || block != null && block.m_135827_().equals("the_vault")) {
                    this.get(MINED_BLOCKS).add(block, 1);
                }
            }
        });

        // Credits a kill only when the dying entity is in world and the source's m_7639_() is the
        // runner; a kill with no such source entity fails isRunner and is skipped.
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            LivingEntity entity = event.getEntityLiving();

            if (entity.f_19853_ != world || !this.isRunner(event.getSource().m_7639_(), world)) {
                return;
            }

            ResourceLocation type = ForgeRegistries.ENTITIES.getKey(entity.m_6095_());

            // A kill of an entity type with no registry id is dropped entirely, champion or not.
            if (type != null) {
                this.get(MOBS).onKill(type);
                this.get(LIVE_STATS).addMobKill(type);

                // A champion kill is recorded twice: per entity type in CHAMPIONS_KILLED and as a
                // running total in LIVE_STATS, which getChampionsKilled and
                // getChampionsKilledTotal read respectively.
                if (ChampionLogic.isChampion(entity)) {
                    this.get(CHAMPIONS_KILLED).add(type, 1);
                    this.get(LIVE_STATS).addChampionKills(1);
                }
            }
        });

        // The two checks are independent, so damage the runner deals to themself here adds the
        // same amount to both totals; e.g. receiving 3.0 then 4.5 leaves DAMAGE_RECEIVED at 7.5.
        CommonEvents.ENTITY_DAMAGE.register(this, event -> {
            if (this.isRunner(event.getEntityLiving(), world)) {
                this.set(DAMAGE_RECEIVED, this.getOr(DAMAGE_RECEIVED, 0.0F) + event.getAmount());
            }
            if (this.isRunner(event.getSource().m_7639_(), world)) {
                this.set(DAMAGE_DEALT, this.getOr(DAMAGE_DEALT, 0.0F) + event.getAmount());
            }
        });

        // Records a looted chest only when its block id maps to a VaultChestType; the record is
        // made with trapped false, and a null rarity from the tile entity leaves RARITY unset.
        CommonEvents.CHEST_LOOT_GENERATION.post().register(this, data -> {
            if (!this.isRunner(data.getPlayer(), world)) {
                return;
            }

            ResourceLocation block = ForgeRegistries.BLOCKS.getKey(data.getState().m_60734_());
            VaultChestType type = chestTypeOf(block);

            if (type != null) {
                VaultRarity rarity = data.getTileEntity().getRarity();
                this.get(CHESTS).add(ChestStat.of(type, rarity, false));
                this.get(LIVE_STATS).addChest(type, rarity);
            }
        });

        CommonEvents.DUNGEON_ROOM_OPEN.post().register(this, data -> {
            if (this.isRunner(data.getPlayer(), world)) {
                this.get(DUNGEONS_OPENED).onOpen(data.getDifficulty(), data.getState(), data.getPlayer());
                this.markDirty(DUNGEONS_OPENED);
            }
        });

        CommonEvents.VENDOOR_ROOM_OPEN.register(this, data -> {
            if (this.isRunner(data.getPlayer(), world)) {
                this.increment(VENDOOR_ROOMS_OPENED, 1);
            }
        });

        CommonEvents.SHOP_PEDESTAL_PURCHASE_ITEM.register(this, data -> {
            // Only purchases with a coin definition count, adding the cost stack's m_41613_();
            // e.g. a cost of 12 adds 12 to GOLD_SPENT.
            if (this.isRunner(data.getPlayer(), world) && data.coinDefinition().isPresent()) {
                this.increment(GOLD_SPENT, data.getCost().m_41613_());
            }
        });

        CommonEvents.USE_PYLON.register(this, data -> {
            if (this.isRunner(data.getPlayer(), world)) {
                this.increment(PYLONS_USED, 1);
            }
        });
    }

    /**
     * Uses this object as the key, the same one each listener in initServer was registered under.
     */
    public void releaseServer() {
        CommonEvents.release(this);
    }

    /**
     * The chest type whose name starts the block's path ("wooden_chest" is WOODEN), if any.
     */
    private static VaultChestType chestTypeOf(ResourceLocation block) {
        // A block with no registry id yields no type, so the chest listener records nothing.
        if (block == null) {
            return null;
        }

        String path = block.m_135815_();

        // Constants are tried in declaration order and the first prefix match wins, so if one
        // type's lower-cased name begins another's, the earlier-declared type takes both;
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        for (VaultChestType type : VaultChestType.values()) {
            if (path.startsWith(type.name().toLowerCase(Locale.ROOT))) {
                return type;
            }
        }

        return null;
    }

    public Completion getCompletion() {
        return this.get(COMPLETION);
    }

    /** The items the vault gave the runner as reward. */
    public ItemStackList getReward() {
        return this.get(REWARD);
    }

    public boolean isCompleted() {
        return this.get(COMPLETION) == Completion.COMPLETED;
    }

    public float getExpMultiplier() {
        return this.getOr(OBJECTIVE_EXP_MULTIPLIER, 1.0F);
    }

    /**
     * The experience of the stats and the bonus, before the multipliers.
     */
    public int getExperienceWithoutMultiplier(Vault vault) {
        // The bonus is clamped at 0 and then cast to int, which truncates; e.g. stats experience
        // 100 with BONUS_EXP 12.7 gives 112, and with BONUS_EXP -5 gives 100.
        return ModConfigs.VAULT_STATS.getStatsExperience(this) + (int) Math.max(0.0F, this.getOr(BONUS_EXP, 0.0F));
    }

    /**
     * The experience earned: the stats' experience times the bonus multiplier, plus the bonus
     * experience times the objective multiplier.
     */
    public int getExperience(Vault vault) {
        // E.g. stats experience 100, BONUS_EXP_MULTIPLIER 1.5, BONUS_EXP 20 and
        // OBJECTIVE_EXP_MULTIPLIER 2.0 give 150 + 40 = 190; a negative bonus contributes 0.
        float stats = ModConfigs.VAULT_STATS.getStatsExperience(this) * this.getOr(BONUS_EXP_MULTIPLIER, 1.0F);
        float bonus = Math.max(0.0F, this.getOr(BONUS_EXP, 0.0F)) * this.getExpMultiplier();
        // The sum is cast once at the end, so 150.6 + 40.6 = 191.2 yields 191.
        return (int) (stats + bonus);
    }

    /**
     * Creates a type's inner EnumMap on first sight and sums amounts reported twice for the same
     * type and rarity; types with no counts are absent rather than mapped to an empty map.
     */
    private static Map<VaultChestType, Map<VaultRarity, Integer>> count(LiveStatSummary summary, boolean barrels) {
        Map<VaultChestType, Map<VaultRarity, Integer>> counts = new EnumMap<>(VaultChestType.class);
        summary.forEachChestCount(barrels, (type, rarity, amount) ->
                counts.computeIfAbsent(type, t -> new EnumMap<>(VaultRarity.class)).merge(rarity, amount, Integer::sum));
        return counts;
    }

    /**
     * The untrapped chests with a rarity, by type and rarity.
     */
    public Map<VaultChestType, Map<VaultRarity, Integer>> getLootedChests() {
        return count(this.get(LIVE_STATS), false);
    }

    /**
     * Reads the single count straight from LIVE_STATS instead of building the full map.
     */
    public int getLootedChests(VaultChestType type, VaultRarity rarity) {
        return this.get(LIVE_STATS).getChestCount(type, rarity);
    }

    public Map<VaultChestType, Map<VaultRarity, Integer>> getLootedBarrels() {
        return count(this.get(LIVE_STATS), true);
    }

    public int getLootedBarrels(VaultChestType type, VaultRarity rarity) {
        return this.get(LIVE_STATS).getBarrelCount(type, rarity);
    }

    public int getTrappedChests(VaultChestType type) {
        int trapped = 0;

        if (this.has(CHESTS)) {
            // Counts CHESTS records of the given type that carry the TRAPPED key; returns 0 when
            // CHESTS is absent.
            for (ChestStat chest : this.get(CHESTS)) {
                if (chest.get(ChestStat.TYPE) == type && chest.has(ChestStat.TRAPPED)) {
                    trapped++;
                }
            }
        }

        return trapped;
    }

    public Object2IntMap<ResourceLocation> getMinedBlocks() {
        // Copies counts into a fresh linked map, keeping MinedBlocksStat's insertion order;
        // changes to the result do not reach the stored stat, and an absent MINED_BLOCKS gives an
        // empty map.
        Object2IntMap<ResourceLocation> mined = new Object2IntLinkedOpenHashMap<>();

        if (this.has(MINED_BLOCKS)) {
            this.get(MINED_BLOCKS).forEach((id, entry) -> mined.put(id, entry.getOr(MinedBlocksStat.Entry.COUNT, 0).intValue()));
        }

        return mined;
    }

    public Object2IntMap<ResourceLocation> getEntitiesKilled() {
        Object2IntMap<ResourceLocation> killed = new Object2IntLinkedOpenHashMap<>();
        // Read from LIVE_STATS, not MOBS, so kill counts are still available after
        // compactSnapshotStats removes MOBS.
        this.get(LIVE_STATS).forEachMobKill((id, count) -> killed.put(id, count.intValue()));
        return killed;
    }

    public Object2IntMap<ResourceLocation> getChampionsKilled() {
        Object2IntMap<ResourceLocation> killed = new Object2IntLinkedOpenHashMap<>();

        if (this.has(CHAMPIONS_KILLED)) {
            this.get(CHAMPIONS_KILLED).forEach((id, count) -> killed.put(id, count.intValue()));
        }

        return killed;
    }

    public int getChampionsKilledTotal() {
        return this.get(LIVE_STATS).getChampionKills();
    }

    public float getDamageReceived() {
        return this.getOr(DAMAGE_RECEIVED, 0.0F);
    }

    public float getDamageDealt() {
        return this.getOr(DAMAGE_DEALT, 0.0F);
    }

    public int getTreasureRoomsOpened() {
        return this.getOr(TREASURE_ROOMS_OPENED, 0);
    }

    public int getVendoorRoomsOpened() {
        return this.getOr(VENDOOR_ROOMS_OPENED, 0);
    }

    public int getGoldSpent() {
        return this.getOr(GOLD_SPENT, 0);
    }

    /** Dungeon bosses killed, by entity type. */
    public Object2IntMap<ResourceLocation> getDungeonBossesKilled() {
        Object2IntMap<ResourceLocation> killed = new Object2IntLinkedOpenHashMap<>();

        if (this.has(DUNGEON_BOSSES_KILLED)) {
            this.get(DUNGEON_BOSSES_KILLED).forEach((id, count) -> killed.put(id, count.intValue()));
        }

        return killed;
    }

    public int getPhoenixGearUses() {
        return this.getOr(PHOENIX_GEAR_USES, 0);
    }

    public int getPylonsUsed() {
        return this.getOr(PYLONS_USED, 0);
    }

    public int getPylonsBroken() {
        return this.getOr(PYLONS_BROKEN, 0);
    }

    public int getCollectedSoulShards() {
        return this.getOr(SOUL_SHARDS, 0);
    }

    public DiscoveredRoomStat getRoomsDiscovered() {
        return this.get(ROOMS_DISCOVERED);
    }

    public DiscoveredTunnelStat getTunnelsDiscovered() {
        return this.get(DISCOVERED_TUNNELS);
    }

    public DetailedRoomStat getDetailedRoomsDiscovered() {
        return this.get(DETAILED_ROOMS_DISCOVERED);
    }

    /**
     * The rooms discovered, without the start room every runner finds.
     */
    public int getTotalDiscoveredRoomsExcludingStart() {
        // Subtracts the start room and clamps at 0: 5 discovered rooms give 4, and 0 gives 0
        // rather than -1.
        return this.has(ROOMS_DISCOVERED) ? Math.max(0, this.get(ROOMS_DISCOVERED).getTotalDiscoveredRooms() - 1) : 0;
    }

    public DungeonsOpenedStat getDungeonsOpened() {
        return this.get(DUNGEONS_OPENED);
    }

    public int getTotalDungeonsOpened() {
        return this.has(DUNGEONS_OPENED) ? this.get(DUNGEONS_OPENED).getTotal() : 0;
    }

    /**
     * Drops the per-chest and per-mob records a finished vault no longer needs; their counts stay
     * in the live summary.
     */
    public void compactSnapshotStats() {
        this.remove(MOBS);
        this.remove(BARRELS);

        if (this.has(CHESTS)) {
            // Only chest records carrying TRAPPED survive, which is what getTrappedChests counts.
            this.get(CHESTS).removeIf(chest -> !chest.has(ChestStat.TRAPPED));
        }
    }

    /**
     * Champion kills by entity type id.
     */
    public static class ChampionKills extends DataMap<ChampionKills, ResourceLocation, Integer> {
        public ChampionKills() {
            super(new LinkedHashMap<>(), Adapters.IDENTIFIER, Adapters.INT_SEGMENTED_7);
        }

        /**
         * merge inserts amount for a new id and sums it otherwise; e.g. adding 1 twice for one id
         * gives 2.
         */
        public void add(ResourceLocation id, int amount) {
            this.merge(id, amount, Integer::sum);
        }
    }

    /**
     * Reputation gained at god altars, by god.
     */
    public static class GodReputation extends DataMap<GodReputation, VaultGod, Integer> {
        public GodReputation() {
            // God keys use EnumAdapter.Mode.NAME, unlike the ORDINAL mode of the enum fields
            // above.
            super(new LinkedHashMap<>(), Adapters.ofEnum(VaultGod.class, EnumAdapter.Mode.NAME), Adapters.INT_SEGMENTED_7);
        }
    }
}
