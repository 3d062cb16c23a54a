/*
 * Runs a bingo-card vault objective. Each tile on a width-by-height grid asks for a count of one
 * item gathered from chests, coin stacks, ores, mob drops, pickups or scavenge tasks. On server
 * start it builds the card from the scavenger config, seeded by the vault seed, and registers
 * event handlers that credit matching loot to open tiles. Each server tick rescales open tiles for
 * the runner count, settles finished tiles, checks lines, then applies the reset and shuffle
 * modifiers. The parent objective runs only once the gateway condition holds. TILES, SETTLED_TILES
 * and SETTLED_BINGOS are index-aligned state shared by every step; the client side handles line
 * selection by scrolling and draws the card.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.config.ScavengerConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.modifier.BingoProgressResetModifier;
import selnenor.vault.core.vault.modifier.modifier.ObjectiveShuffleModifier;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.scavenger.ChestScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.CoinStacksScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.CompoundScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.MobScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.OreScavengerTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengerBingoTile;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.BingoScrollMessage;
import selnenor.vault.task.BingoLines;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tile counts toward a line only once tickServer has copied its completion into SETTLED_TILES,
 * so a tile that completes mid-tick affects lines on that tick's settle pass, not at the moment
 * items arrive.
 */
public class ScavengerBingoObjective extends Objective {

    /**
     * Registry key that recreates this objective by name, with the no-argument constructor as its
     * supplier.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("scavenger_bingo", Objective.class)
            .with(Version.v1_56, ScavengerBingoObjective::new);
    /**
     * Starts from the parent objective's field registry, so the keys below are registered
     * alongside the inherited ones.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    /**
     * Tiles are stored row-major: the tile for row r and column c sits at r * width + c, as
     * getIndex computes.
     */
    public static final FieldKey<ScavengerBingoTile.ObjList> TILES = FieldKey.of("tiles", ScavengerBingoTile.ObjList.class)
            .with(Version.v1_56, CompoundAdapter.of(ScavengerBingoTile.ObjList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Read through getWidth, which falls back to 5 when the field was never set.
     */
    public static final FieldKey<Integer> WIDTH = FieldKey.of("width", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> HEIGHT = FieldKey.of("height", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Parallel to TILES by index. Once a flag is true, that tile is skipped by loot routing,
     * player scaling, progress resets, shuffling and regeneration. Flags are only ever set to
     * true, in tickServer.
     */
    public static final FieldKey<BoolList> SETTLED_TILES = FieldKey.of("settled_tiles", BoolList.class)
            .with(Version.v1_56, CompoundAdapter.of(BoolList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * One flag per line, in the order checkBingoCompletion walks them: all rows, then all columns,
     * then the two diagonals when the grid is square. Sized by getMaxBingos when the card is
     * generated.
     */
    public static final FieldKey<BoolList> SETTLED_BINGOS = FieldKey.of("settled_bingos", BoolList.class)
            .with(Version.v1_56, CompoundAdapter.of(BoolList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Counts runner joins. After the vault timer starts it is never lowered, so requirements
     * scaled for a runner who left stay scaled.
     */
    public static final FieldKey<Integer> JOINED = FieldKey.of("joined", Integer.class)
            .with(Version.v1_56, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Per-player index of the highlighted line. It is changed by onScroll on both the client and
     * the server.
     */
    public static final FieldKey<SelectedLineMap> SELECTED_LINE = FieldKey.of("selected_line", SelectedLineMap.class)
            .with(Version.v1_56, CompoundAdapter.of(SelectedLineMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Disk only, never sent to clients. It is forwarded to the piece-generation event for this
     * vault.
     */
    public static final FieldKey<Float> OBJECTIVE_PROBABILITY = FieldKey.of("objective_probability", Float.class)
            .with(Version.v1_56, Adapters.FLOAT, DISK.all())
            .register(FIELDS);
    /**
     * When unset, generation and regeneration fall back to the mod's "default" pool.
     */
    public static final FieldKey<ResourceLocation> ENTRY_POOL = FieldKey.of("entry_pool", ResourceLocation.class)
            .with(Version.v1_59, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);
    /**
     * When true, the gateway needs every tile complete instead of a single line.
     */
    public static final FieldKey<Boolean> BLACKOUT = FieldKey.of("blackout", Boolean.class)
            .with(Version.v1_64, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Optional. When absent, onBingoComplete does nothing because of its ifPresent guard.
     */
    public static final FieldKey<ResourceLocation> MODIFIER_POOL = FieldKey.of("modifier_pool", ResourceLocation.class)
            .with(Version.v1_66, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);

    /**
     * Not a field key, so it is not saved. Starting at -1 forces a rescale on the first tick even
     * when JOINED is 0 or unset, which reads as 0.
     */
    private int lastScaledJoined = -1;

    /**
     * Gives the four container fields empty values so later get calls on them never see null.
     * WIDTH, HEIGHT and the config fields stay unset until a factory method fills them.
     */
    protected ScavengerBingoObjective() {
        this.set(TILES, new ScavengerBingoTile.ObjList());
        this.set(SETTLED_TILES, new BoolList());
        this.set(SETTLED_BINGOS, new BoolList());
        this.set(SELECTED_LINE, new SelectedLineMap());
    }

    /**
     * Shorthand for a non-blackout card with no modifier pool.
     */
    public static ScavengerBingoObjective of(int width, int height, float objectiveProbability,
                                              ResourceLocation entryPool) {
        return of(width, height, objectiveProbability, entryPool, false, null);
    }

    public static ScavengerBingoObjective of(int width, int height, float objectiveProbability,
                                              ResourceLocation entryPool, boolean blackout) {
        return of(width, height, objectiveProbability, entryPool, blackout, null);
    }

    /**
     * A null modifierPool leaves MODIFIER_POOL unset rather than storing null, which keeps the
     * ifPresent check in onBingoComplete meaningful.
     */
    public static ScavengerBingoObjective of(int width, int height, float objectiveProbability,
                                              ResourceLocation entryPool,
                                              boolean blackout, ResourceLocation modifierPool) {
        ScavengerBingoObjective obj = new ScavengerBingoObjective();
        obj.set(WIDTH, width);
        obj.set(HEIGHT, height);
        obj.set(OBJECTIVE_PROBABILITY, objectiveProbability);
        obj.set(ENTRY_POOL, entryPool);
        obj.set(BLACKOUT, blackout);
        if (modifierPool != null) {
            obj.set(MODIFIER_POOL, modifierPool);
        }
        return obj;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public int getWidth() {
        return this.getOr(WIDTH, 5);
    }

    public int getHeight() {
        return this.getOr(HEIGHT, 5);
    }

    public int getTileCount() {
        return this.getWidth() * this.getHeight();
    }

    /**
     * Number of line flags. It sizes SETTLED_BINGOS and is the wrap-around bound in onScroll.
     */
    public int getMaxBingos() {
        return BingoLines.count(this.getWidth(), this.getHeight());
    }

    public int getCompletedBingos() {
        BoolList settled = this.get(SETTLED_BINGOS);
        // Guards against a missing list and reports zero lines done.
        if (settled == null) return 0;
        return (int) settled.stream().filter(b -> b).count();
    }

    public boolean isCompleted() {
        // Asks the tiles themselves, not SETTLED_TILES, so it can turn true on the tick a last
        // tile completes, before that tile is settled.
        return this.get(TILES).areAllCompleted();
    }

    /**
     * Example: on a normal 5x5 card one finished row makes this true; in blackout mode all 25
     * tiles must be complete.
     */
    public boolean isGatewayReady() {
        boolean blackout = this.getOr(BLACKOUT, false);
        if (blackout) {
            return this.isCompleted();
        } else {
            return this.getCompletedBingos() > 0;
        }
    }

    private int getIndex(int row, int col) {
        // Row-major index, e.g. width 5, row 2, column 3 gives 2 * 5 + 3 = 13.
        return row * this.getWidth() + col;
    }

    // ===== Server Side =====

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Forwards the stored probability only to piece generation in this vault; when the field
        // is unset the event keeps its own value.
        CommonEvents.OBJECTIVE_PIECE_GENERATION.register(this, data -> {
            if (data.getVault() != vault) return;
            this.ifPresent(OBJECTIVE_PROBABILITY, probability ->
                    data.setProbability(probability.floatValue()));
        });
        // Generates only when no tiles exist, so a card already loaded with the objective is kept
        // on a second init.
        if (this.get(TILES).isEmpty()) {
            this.generateTiles(vault);
        }

        CommonEvents.LISTENER_JOIN.register(this, data -> {
            if (data.getVault() != vault) return;
            if (!(data.getListener() instanceof Runner)) return;
            // Each runner join adds one, so a runner who rejoins is counted again.
            this.set(JOINED, this.getOr(JOINED, 0) + 1);
        });
        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() != vault) return;
            if (!(data.getListener() instanceof Runner)) return;
            // Once the timer runs, leaving players no longer shrink the count used to scale tiles.
            if (VaultUtils.hasTimerStarted(vault)) {
                return;
            }
            // Before the timer starts, JOINED is resynced to the runners still listed, undoing
            // counts from players who left early.
            this.set(JOINED, vault.get(Vault.LISTENERS).getAll(Runner.class).size());
        });

        // Scavenger tasks only drop items that an open tile still wants
        ScavengeTask.DropRule collectorDrops = new ScavengeTask.DropRule(this::isStillWanted, false);
        // Each configured scavenge task receives the drop rule, so its drops are limited by
        // isStillWanted as tiles fill.
        for (ScavengeTask task : ModConfigs.SCAVENGER.getTasks()) {
            task.initServer(world, vault, this, collectorDrops);
        }

        // Check chest loot
        CommonEvents.CHEST_LOOT_GENERATION.post().register(this, data -> {
            // Each loot handler first filters by world so loot from other vaults is never credited
            // here.
            if (data.getPlayer().f_19853_ != world) return;
            for (ItemStack stack : data.getLoot()) {
                this.tryCountAndVoid(stack);
            }
        });

        // Check coin stack loot
        CommonEvents.COIN_STACK_LOOT_GENERATION.post().register(this, data -> {
            if (data.getPlayer().f_19853_ != world) return;
            for (ItemStack stack : data.getLoot()) {
                this.tryCountAndVoid(stack);
            }
        });

        // Check ore loot
        CommonEvents.ORE_LOOT_GENERATION_EVENT.register(this, data -> {
            // The ore event may carry no player, so that is checked before reading its world.
            if (data.getPlayer() == null || data.getPlayer().f_19853_ != world) return;
            for (ItemStack stack : data.getLoot()) {
                this.tryCountAndVoid(stack);
            }
        });

        // Check drops of mobs that died in this vault
        CommonEvents.ENTITY_DROPS.register(this, dropsEvent -> {
            if (dropsEvent.getEntityLiving().f_19853_ != world) {
                return;
            }

            // Only entities whose stack was credited to a tile are acted on; the other drops are
            // left as they are.
            for (ItemEntity itemEntity : dropsEvent.getDrops()) {
                if (this.tryCountAndVoid(itemEntity.m_32055_())) {
                    itemEntity.m_146870_();
                }
            }
        });

        // Check items produced by scavenge tasks
        CommonEvents.ITEM_SCAVENGE_TASK.register(this, data -> {
            if (data.getWorld() != world) return;
            for (ItemStack stack : data.getItems()) {
                this.tryCountAndVoid(stack);
            }
        });
        CommonEvents.PLAYER_ENTITY_PICKUP.register(this, pickupEvent -> {
            if (pickupEvent.getPlayer().f_19853_ != world) {
                return;
            }

            ItemStack stack = pickupEvent.getItem().m_32055_();
            if (stack.m_41619_()) return;

            // Only count picked-up items tagged with this vault's id
            if (!this.hasValidVaultId(stack, vault)) {
                return;
            }

            // On a credit the pickup event is canceled and the item entity is acted on, so the
            // stack is not also handed to the player.
            if (this.tryCountAndVoid(stack)) {
                pickupEvent.setCanceled(true);
                pickupEvent.getItem().m_146870_();
            }
        });

        // Gate Check
        CommonEvents.GRID_GATEWAY_UPDATE.register(this, data -> {
            if (data.getLevel() != world) return;
            // Pushes the current line count to the gateway entity on each update.
            data.getEntity().setCompletedBingos(this.getCompletedBingos());
        });

        // Parent setup runs after this objective's handlers are registered.
        super.initServer(world, vault);
    }

    /**
     * Builds the card: one tile per grid slot, drawn in shuffled order from every config task
     * entry without repeating an item key, and sized by the level's scavenger entry. It also
     * resets both settled lists. The same seed, level and config give the same card.
     */
    private void generateTiles(Vault vault) {
        int tileCount = this.getTileCount();
        ScavengerBingoTile.ObjList tiles = new ScavengerBingoTile.ObjList();
        BoolList settledTiles = new BoolList();
        BoolList settledBingos = new BoolList();

        // The flag lists are always full length, even when the early return below stores no tiles.
        for (int i = 0; i < tileCount; i++) {
            settledTiles.add(false);
        }
        for (int i = 0; i < this.getMaxBingos(); i++) {
            settledBingos.add(false);
        }

        // The seeded source drives item counts and the duplicate fallback; the shuffle below uses
        // a separate Random built from the same seed.
        RandomSource random = JavaRandom.ofInternal(vault.get(Vault.SEED));
        int level = vault.get(Vault.LEVEL).get();

        // Build a flat candidate pool from the existing scavenger config tasks
        List<TileCandidate> candidates = collectAllCandidates();
        Collections.shuffle(candidates, new java.util.Random(vault.get(Vault.SEED)));

        ScavengerConfig config = ModConfigs.SCAVENGER;

        // Resolve item count from entry config
        ResourceLocation entryPool = this.getOr(ENTRY_POOL, VaultMod.id("default"));
        ScavengerConfig.Entry entry = config.getEntry(entryPool, level).orElse(null);
        // No entry for this pool at this level: store an empty card with all-false flags and stop.
        if (entry == null) {
            this.set(TILES, tiles);
            this.set(SETTLED_TILES, settledTiles);
            this.set(SETTLED_BINGOS, settledBingos);
            return;
        }

        Set<String> usedItems = new HashSet<>();
        int candidateIndex = 0;

        // candidateIndex only moves forward, so each candidate is looked at at most once across
        // the whole card.
        for (int i = 0; i < tileCount; i++) {
            // Find next unused candidate
            TileCandidate candidate = null;
            while (candidateIndex < candidates.size()) {
                TileCandidate c = candidates.get(candidateIndex);
                String itemKey = this.getItemKey(c.item);
                if (!usedItems.contains(itemKey)) {
                    candidate = c;
                    usedItems.add(itemKey);
                    candidateIndex++;
                    break;
                }
                candidateIndex++;
            }
            // Once unique items run out, a random candidate is reused, which may repeat an item.
            // With no candidates at all, no tile is added for this slot.
            if (candidate == null) {
                if (candidates.isEmpty()) {
                    continue;
                }

                // Fallback: use random entries if we run out of "no duplicate" ones.
                candidate = candidates.get(random.nextInt(candidates.size()));
            }

            // Generate item count
            int baseCount = entry.getItemCount(random);
            int itemCount;
            if (entry.getOverride() != null) {
                itemCount = (int) Math.ceil(baseCount * entry.getOverride().apply(candidate.item, candidate.multiplier));
            } else {
                itemCount = baseCount;
            }

            ScavengerBingoTile tile = new ScavengerBingoTile(
                    candidate.item.m_41777_(),
                    candidate.sourceType,
                    candidate.icon,
                    itemCount,
                    candidate.color
            );

            tiles.add(tile);
        }

        this.set(TILES, tiles);
        this.set(SETTLED_TILES, settledTiles);
        this.set(SETTLED_BINGOS, settledBingos);
    }

    /**
     * The dedupe key is the item's registry name, plus the text of m_41783_ when m_41782_ holds.
     * Stacks of one item with different attached data therefore count as different entries.
     */
    private String getItemKey(ItemStack stack) {
        return String.valueOf(stack.m_41720_().getRegistryName())
                + (stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    /**
     * Flattens the config into one candidate per task entry; entry weights are ignored. Mob
     * entries use their own icon when set, otherwise the task icon, and always the task colour.
     * Compound tasks are opened one level deep through collectCandidatesFromTask.
     */
    private List<TileCandidate> collectAllCandidates() {
        List<TileCandidate> candidates = new ArrayList<>();
        ScavengerConfig config = ModConfigs.SCAVENGER;

        for (ScavengeTask task : config.getTasks()) {
            if (task instanceof ChestScavengerTask chest) {
                chest.entries.forEach((taskEntry, weight) ->
                        candidates.add(new TileCandidate(
                                taskEntry.item.m_41777_(),
                                ScavengerBingoTile.SourceType.CHEST,
                                chest.icon, taskEntry.multiplier, taskEntry.color)));
            } else if (task instanceof CoinStacksScavengerTask coin) {
                coin.entries.forEach((taskEntry, weight) ->
                        candidates.add(new TileCandidate(
                                taskEntry.item.m_41777_(),
                                ScavengerBingoTile.SourceType.COIN_STACKS,
                                coin.icon, taskEntry.multiplier, taskEntry.color)));
            } else if (task instanceof OreScavengerTask ore) {
                ore.entries.forEach((taskEntry, weight) ->
                        candidates.add(new TileCandidate(
                                taskEntry.item.m_41777_(),
                                ScavengerBingoTile.SourceType.ORE,
                                ore.icon, taskEntry.multiplier, taskEntry.color)));
            } else if (task instanceof MobScavengerTask mob) {
                for (MobScavengerTask.Entry entry : mob.entries) {
                    candidates.add(new TileCandidate(
                            entry.item.m_41777_(),
                            ScavengerBingoTile.SourceType.MOB,
                            entry.icon != null ? entry.icon : mob.icon,
                            entry.multiplier, mob.color));
                }
            } else if (task instanceof CompoundScavengerTask compound) {
                for (ScavengeTask child : compound.children) {
                    this.collectCandidatesFromTask(child, candidates);
                }
            }
        }

        return candidates;
    }

    /**
     * Handles the same four task kinds as the top-level loop but has no compound branch, so a
     * compound nested inside a compound contributes nothing.
     */
    private void collectCandidatesFromTask(ScavengeTask task, List<TileCandidate> candidates) {
        if (task instanceof ChestScavengerTask chest) {
            chest.entries.forEach((taskEntry, weight) ->
                    candidates.add(new TileCandidate(
                            taskEntry.item.m_41777_(),
                            ScavengerBingoTile.SourceType.CHEST,
                            chest.icon, taskEntry.multiplier, taskEntry.color)));
        } else if (task instanceof CoinStacksScavengerTask coin) {
            coin.entries.forEach((taskEntry, weight) ->
                    candidates.add(new TileCandidate(
                            taskEntry.item.m_41777_(),
                            ScavengerBingoTile.SourceType.COIN_STACKS,
                            coin.icon, taskEntry.multiplier, taskEntry.color)));
        } else if (task instanceof OreScavengerTask ore) {
            ore.entries.forEach((taskEntry, weight) ->
                    candidates.add(new TileCandidate(
                            taskEntry.item.m_41777_(),
                            ScavengerBingoTile.SourceType.ORE,
                            ore.icon, taskEntry.multiplier, taskEntry.color)));
        } else if (task instanceof MobScavengerTask mob) {
            for (MobScavengerTask.Entry entry : mob.entries) {
                candidates.add(new TileCandidate(
                        entry.item.m_41777_(),
                        ScavengerBingoTile.SourceType.MOB,
                        entry.icon != null ? entry.icon : mob.icon,
                        entry.multiplier, mob.color));
            }
        }
    }

    /**
     * Returns false when the stack has no data, the VaultId string is empty, or it does not parse
     * as a UUID; otherwise it compares with this vault's id.
     */
    private boolean hasValidVaultId(ItemStack stack, Vault vault) {
        if (!stack.m_41782_()) return false;
        String vaultIdStr = stack.m_41783_().m_128461_("VaultId");
        if (vaultIdStr.isEmpty()) return false;
        try {
            UUID itemVaultId = UUID.fromString(vaultIdStr);
            return itemVaultId.equals(vault.get(Vault.ID));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Credits the stack to the first open tile that wants it, then calls m_41764_(0) on it.
     * Returns true so event handlers also act on the carrying entity or cancel the pickup.
     */
    private boolean tryCountAndVoid(ItemStack stack) {
        ScavengerBingoTile tile = this.openTileWanting(stack);
        if (tile == null) {
            return false;
        }

        tile.increment(stack.m_41613_());
        stack.m_41764_(0);
        return true;
    }

    /**
     * Backs the drop rule handed to scavenge tasks, so they stop producing an item once no open
     * tile needs it.
     */
    private boolean isStillWanted(ItemStack stack) {
        return this.openTileWanting(stack) != null;
    }

    /**
     * Scans in grid order and returns the first tile that is neither settled nor already complete
     * and that matches. When the fallback produced duplicate tiles, they fill one after another.
     */
    @Nullable
    private ScavengerBingoTile openTileWanting(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }

        ScavengerBingoTile.ObjList tiles = this.get(TILES);
        BoolList settledTiles = this.get(SETTLED_TILES);
        for (int i = 0; i < tiles.size(); i++) {
            if (settledTiles.get(i)) {
                continue;
            }

            ScavengerBingoTile tile = tiles.get(i);
            if (tile.matches(stack) && !tile.isCompleted()) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Per-tick order matters: rescale, tick tiles, settle, reset progress, check lines, shuffle or
     * regenerate, then gate. Lines see tiles settled earlier in the same tick.
     */
    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        ScavengerBingoTile.ObjList tiles = this.get(TILES);
        BoolList settledTiles = this.get(SETTLED_TILES);
        BoolList settledBingos = this.get(SETTLED_BINGOS);
        int joined = this.getOr(JOINED, 0);
        // Rescales only when the join count has changed since the last rescale. Settled tiles keep
        // the totals they finished with.
        if (joined != this.lastScaledJoined) {
            this.lastScaledJoined = joined;
            for (int i = 0; i < tiles.size(); i++) {
                if (settledTiles.get(i)) {
                    continue;
                }

                tiles.get(i).scaleForPlayers(joined);
            }
        }

        // Every tile ticks, settled ones included.
        for (ScavengerBingoTile tile : tiles) {
            tile.tick(world, vault);
        }

        // Check completed tiles
        List<Integer> completedTileIndices = new ArrayList<>();
        // A tile is settled at most once, so its completion message is sent once.
        for (int i = 0; i < tiles.size(); i++) {
            if (settledTiles.get(i)) {
                continue;
            }

            if (tiles.get(i).isCompleted()) {
                settledTiles.set(i, true);
                completedTileIndices.add(i);
                this.onTileComplete(world, vault, i);
            }
        }

        // Each tile settled this tick may wipe one other tile that has partial progress. The loop
        // stops at the first failure, since no such tile remains. Example: two tiles settle at
        // once, so up to two other tiles are reset.
        this.getBingoProgressResetModifier(vault).ifPresent(modifier -> {
            for (int completedTileIndex : completedTileIndices) {
                if (!this.resetRandomProgressTile(world, vault, settledTiles, completedTileIndex,
                        modifier.shouldIncreaseRequirementsOnReset(), modifier.getRequirementMultiplier())) {
                    break;
                }
            }
        });

        // Snapshot taken before the line check so that only lines finished this tick trigger the
        // shuffle modifier.
        int previousBingos = this.getCompletedBingos();

        // Check bingo lines
        this.checkBingoCompletion(world, vault, settledTiles, settledBingos);

        int newBingos = this.getCompletedBingos();
        if (newBingos > previousBingos) {
            // Only the first matching modifier is used, and it acts once per tick however many
            // lines finished.
            this.getBingoShuffleModifier(vault).ifPresent(modifier -> {
                if (modifier.shouldRegenerate()) {
                    // Regenerate: replace incomplete tiles with fresh random tiles
                    this.regenerateIncompleteTiles(vault, settledTiles);
                } else {
                    // Shuffle: randomly shift incomplete tile item data around
                    this.shuffleIncompleteTiles(settledTiles);
                }
            });
        }

        // Gate
        if (this.isGatewayReady()) {
            super.tickServer(world, vault);
        }
    }

    private void onTileComplete(VirtualWorld world, Vault vault, int index) {
        vault.get(Vault.LISTENERS).getAll(Runner.class).forEach(runner -> runner.getPlayer().ifPresent(player -> {
            // The tile is read inside the per-player lambda, once for each online runner.
            ScavengerBingoTile tile = this.get(TILES).get(index);
            String itemName = tile.get(ScavengerBingoTile.ITEM).m_41786_().getString();
            player.m_5661_(new TextComponent("")
                    .m_7220_(new TextComponent("Completed ").m_130940_(ChatFormatting.GRAY))
                    .m_130946_(itemName)
                    .m_7220_(new TextComponent("!").m_130940_(ChatFormatting.GRAY)), false);
        }));
    }

    /**
     * Line numbering must match the SETTLED_BINGOS layout. A 5x5 card gives rows 0 to 4, columns 5
     * to 9, the main diagonal 10 and the other diagonal 11. A 4x3 card gets only rows 0 to 2 and
     * columns 3 to 6.
     */
    private void checkBingoCompletion(VirtualWorld world, Vault vault, BoolList settledTiles, BoolList settledBingos) {
        int w = this.getWidth();
        int h = this.getHeight();
        int lineIndex = 0;

        // Horizontal lines (rows)
        for (int row = 0; row < h; row++) {
            // Lines already settled are skipped, so each line fires onBingoComplete once.
            if (!settledBingos.get(lineIndex)) {
                boolean complete = true;
                for (int col = 0; col < w; col++) {
                    if (!settledTiles.get(this.getIndex(row, col))) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    settledBingos.set(lineIndex, true);
                    this.onBingoComplete(world, vault, lineIndex);
                }
            }
            lineIndex++;
        }

        // Vertical lines (columns)
        for (int col = 0; col < w; col++) {
            if (!settledBingos.get(lineIndex)) {
                boolean complete = true;
                for (int row = 0; row < h; row++) {
                    if (!settledTiles.get(this.getIndex(row, col))) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    settledBingos.set(lineIndex, true);
                    this.onBingoComplete(world, vault, lineIndex);
                }
            }
            lineIndex++;
        }

        // Diagonals (only for square grids)
        if (w == h) {
            // Top-left to bottom-right
            if (!settledBingos.get(lineIndex)) {
                boolean complete = true;
                for (int i = 0; i < w; i++) {
                    if (!settledTiles.get(this.getIndex(i, i))) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    settledBingos.set(lineIndex, true);
                    this.onBingoComplete(world, vault, lineIndex);
                }
            }
            lineIndex++;

            // Top-right to bottom-left
            if (!settledBingos.get(lineIndex)) {
                boolean complete = true;
                for (int i = 0; i < w; i++) {
                    if (!settledTiles.get(this.getIndex(i, w - 1 - i))) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    settledBingos.set(lineIndex, true);
                    this.onBingoComplete(world, vault, lineIndex);
                }
            }
        }
    }

    /**
     * Draws modifiers from the configured pool with a time-based random, so results are not tied
     * to the vault seed. It merges repeats into counts, adds them to the vault and tells every
     * runner which were added. The lineIndex argument is not read.
     */
    private void onBingoComplete(VirtualWorld world, Vault vault, int lineIndex) {
        this.ifPresent(MODIFIER_POOL, modifierPool -> {
            RandomSource random = JavaRandom.ofNanoTime();
            List<VaultModifier<?>> modifiers = new ArrayList<>(ModConfigs.VAULT_MODIFIER_POOLS.getRandom(modifierPool, vault.get(Vault.LEVEL).get(), random));
            Object2IntMap<VaultModifier<?>> groups = new Object2IntOpenHashMap<>();
            // Repeated draws of the same modifier are merged, e.g. three copies become one entry
            // with count 3, shown and added once.
            modifiers.forEach(modifier -> groups.put(modifier, groups.getOrDefault(modifier, 0) + 1));

            ObjectIterator<Object2IntMap.Entry<VaultModifier<?>>> it = groups.object2IntEntrySet().iterator();
            TextComponent modifierNames = new TextComponent("");
            while (it.hasNext()) {
                Object2IntMap.Entry<VaultModifier<?>> next = it.next();
                modifierNames.m_7220_(next.getKey().getChatDisplayNameComponent(next.getIntValue()));
                // A separator goes between names only, not after the last.
                if (it.hasNext()) {
                    modifierNames.m_7220_(new TextComponent(", "));
                }
            }

            // The same random instance that drew the modifiers is passed when adding them.
            groups.forEach((modifier, count) -> vault.get(Vault.MODIFIERS).addModifier(modifier, count, true, random));

            MutableComponent text = new TextComponent("")
                    .m_7220_(new TextComponent("Bingo! ").m_130940_(ChatFormatting.GREEN))
                    .m_7220_(modifierNames)
                    .m_7220_(new TextComponent(" added.").m_130940_(ChatFormatting.GRAY));

            vault.get(Vault.LISTENERS).getAll(Runner.class).forEach(runner -> runner.getPlayer().ifPresent(player -> {
                player.m_5661_(text, false);
                player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.8f);
            }));
        });
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // Runners without a priority for this objective get it attached on their next tick.
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        // Parent per-listener handling waits for the gateway condition, matching tickServer.
        if (listener instanceof Runner && this.isGatewayReady()) {
            super.tickListener(world, vault, listener);
        }
    }

    /**
     * Before completion, children count as active only once the gateway is ready; otherwise only
     * this objective is active. After completion only the children can be active.
     */
    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        if (!this.isCompleted()) {
            if (this.isGatewayReady()) {
                for (Objective child : this.get(CHILDREN)) {
                    if (child.isActive(world, vault, objective)) {
                        return true;
                    }
                }
            }

            return objective == this;
        } else {
            for (Objective child : this.get(CHILDREN)) {
                if (child.isActive(world, vault, objective)) {
                    return true;
                }
            }

            return false;
        }
    }

    // ===== Scroll Handling =====

    public void onScroll(Player player, double delta) {
        SelectedLineMap map = this.get(SELECTED_LINE);
        int current = map.getOrDefault(player.m_142081_(), 0);
        int max = this.getMaxBingos();

        int next;
        if (delta < 0) {
            next = (current + 1) % max;
        } else {
            next = (current - 1 + max) % max;
        }
        map.put(player.m_142081_(), next);
    }

    public int getSelectedLine(UUID playerId) {
        return this.get(SELECTED_LINE).getOrDefault(playerId, 0);
    }

    // ===== Client Side =====

    @OnlyIn(Dist.CLIENT)
    @Override
    public void initClient(Vault vault) {
        // Returns early unless both guards below pass; in those cases the event is left uncanceled
        // for other handlers.
        ClientEvents.MOUSE_SCROLL.register(vault, e -> {
            if (Minecraft.m_91087_().f_91080_ != null) {
                return;
            }

            if (!ModKeybinds.openBingo.m_90857_()) {
                return;
            }

            UUID uuid = Minecraft.m_91087_().f_91074_ != null
                    ? Minecraft.m_91087_().f_91074_.m_142081_()
                    : null;

            // Immediate client-side feedback; the server has the final say.
            if (uuid != null) {
                // Applies the same onScroll logic locally so the highlight moves at once; the
                // server runs it again from the message.
                this.onScroll(Minecraft.m_91087_().f_91074_, e.getScrollDelta());
            }

            ModNetwork.sendToServer(new BingoScrollMessage(e.getScrollDelta()));
            // Canceled so the scroll is not also handled elsewhere.
            e.setCanceled(true);
        });
        super.initClient(vault);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // Always drawn; visibility is decided inside render.
        return true;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public boolean render(Vault vault, PoseStack poseStack, Window window, float partialTicks, Player player) {
        // While a PvP objective's countdown has not finished, nothing is drawn and false is
        // returned.
        List<PvPObjective> objs = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class);
        if (!objs.isEmpty()) {
            PvPObjective obj = objs.get(0);
            if (!obj.has(PvPObjective.COUNTDOWN_FINISHED)) {
                return false;
            }
        }

        // After completion, children get the first chance to draw; the card is shown only if none
        // of them drew anything.
        if (this.isCompleted()) {
            boolean rendered = false;
            for (Objective objective : this.get(CHILDREN)) {
                rendered |= objective.render(vault, poseStack, window, partialTicks, player);
            }

            if (rendered) {
                return true;
            }
        }

        // render scavenger bingo
        ScavengerBingoRenderer.render(this, vault, poseStack, window, partialTicks, player);

        if (this.getOr(BLACKOUT, false)) {
            Font font = Minecraft.m_91087_().f_91062_;
            String title = "BLACKOUT";
            int w = font.m_92895_(title);
            // Centers the title by halving the leftover width, e.g. 480 minus a 60-wide string
            // gives x 210.
            int x = (window.m_85445_() - w) / 2;
            int y = 4;
            font.m_92750_(poseStack, title, x, y, 0xFFFF4444);
        }

        return true;
    }

    // ===== Shuffle Modifier Helpers =====

    private Optional<ObjectiveShuffleModifier> getBingoShuffleModifier(Vault vault) {
        // Returns only the first ObjectiveShuffleModifier found, so extra copies do not stack.
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(m -> m instanceof ObjectiveShuffleModifier)
                .map(m -> (ObjectiveShuffleModifier) m)
                .findFirst();
    }

    private Optional<BingoProgressResetModifier> getBingoProgressResetModifier(Vault vault) {
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(m -> m instanceof BingoProgressResetModifier)
                .map(m -> (BingoProgressResetModifier) m)
                .findFirst();
    }

    /**
     * Picks at random, with a time-based source, one unsettled tile other than completedTileIndex
     * that has progress but is not complete. It zeroes the tile's progress, optionally raises its
     * requirement and ticks it, then announces the reset. Returns false when no such tile exists.
     */
    private boolean resetRandomProgressTile(VirtualWorld world, Vault vault, BoolList settledTiles,
            int completedTileIndex, boolean increaseRequirements, float requirementMultiplier) {
        ScavengerBingoTile.ObjList tiles = this.get(TILES);
        List<Integer> progressTileIndices = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) {
            if (i == completedTileIndex || settledTiles.get(i)) {
                continue;
            }

            ScavengerBingoTile tile = tiles.get(i);
            if (tile.get(ScavengerBingoTile.CURRENT) > 0 && !tile.isCompleted()) {
                progressTileIndices.add(i);
            }
        }

        if (progressTileIndices.isEmpty()) {
            return false;
        }

        int selectedIndex = progressTileIndices.get(JavaRandom.ofNanoTime().nextInt(progressTileIndices.size()));
        ScavengerBingoTile tile = tiles.get(selectedIndex);
        tile.set(ScavengerBingoTile.CURRENT, 0);

        if (increaseRequirements) {
            this.increaseRequirements(tile, requirementMultiplier);
            tile.tick(world, vault);
        }

        this.onProgressReset(vault, tile);
        return true;
    }

    /**
     * Multipliers at or below 1 change nothing. Otherwise each total grows by at least one, e.g.
     * 10 times 1.25 rounds to 13, and 2 times 1.1 rounds to 2 but is raised to 3.
     */
    private void increaseRequirements(ScavengerBingoTile tile, float multiplier) {
        if (multiplier <= 1.0f) {
            return;
        }

        int baseTotal = tile.get(ScavengerBingoTile.BASE_TOTAL);
        int total = tile.get(ScavengerBingoTile.TOTAL);
        tile.set(ScavengerBingoTile.BASE_TOTAL, Math.max(baseTotal + 1, Math.round(baseTotal * multiplier)));
        tile.set(ScavengerBingoTile.TOTAL, Math.max(total + 1, Math.round(total * multiplier)));
    }

    private void onProgressReset(Vault vault, ScavengerBingoTile tile) {
        String itemName = tile.get(ScavengerBingoTile.ITEM).m_41786_().getString();
        vault.get(Vault.LISTENERS).getAll(Runner.class).forEach(runner -> runner.getPlayer().ifPresent(player -> {
            player.m_5661_(new TextComponent("").m_130946_(itemName).m_7220_(new TextComponent(" progress was reset!").m_130940_(ChatFormatting.RED)), false);
            player.f_19853_.m_6269_(null, player, ModSounds.STUMBLE_RESET, SoundSource.MASTER, 0.75F, 1.0F);
        }));
    }

    /**
     * Permutes the tile objects among unsettled slots using an unseeded shuffle, so progress moves
     * with each tile. Settled slots and their line flags are untouched, and one open tile or fewer
     * leaves the card as is.
     */
    private void shuffleIncompleteTiles(BoolList settledTiles) {
        ScavengerBingoTile.ObjList tiles = this.get(TILES);
        List<Integer> incompleteIndices = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) {
            if (!settledTiles.get(i)) {
                incompleteIndices.add(i);
            }
        }

        if (incompleteIndices.size() <= 1) return;

        // Collect the incomplete tile data, shuffle, and reassign
        List<ScavengerBingoTile> incompleteTiles = new ArrayList<>();
        for (int index : incompleteIndices) {
            incompleteTiles.add(tiles.get(index));
        }
        java.util.Collections.shuffle(incompleteTiles);

        for (int i = 0; i < incompleteIndices.size(); i++) {
            tiles.set(incompleteIndices.get(i), incompleteTiles.get(i));
        }
    }

    /**
     * Replaces every unsettled tile with a fresh one, avoiding repeats only among the
     * replacements. Items already on settled tiles may appear again. The random mixes the seed
     * with the clock, so the result is not reproducible. With no entry for the pool, the card is
     * left unchanged.
     */
    private void regenerateIncompleteTiles(Vault vault, BoolList settledTiles) {
        ScavengerBingoTile.ObjList tiles = this.get(TILES);
        List<Integer> incompleteIndices = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) {
            if (!settledTiles.get(i)) {
                incompleteIndices.add(i);
            }
        }

        if (incompleteIndices.isEmpty()) return;

        RandomSource random = JavaRandom.ofInternal(vault.get(Vault.SEED) ^ System.nanoTime());
        int level = vault.get(Vault.LEVEL).get();

        // Build a fresh candidate pool
        List<TileCandidate> candidates = collectAllCandidates();
        Collections.shuffle(candidates, new java.util.Random(random.nextLong()));

        ScavengerConfig config = ModConfigs.SCAVENGER;
        ResourceLocation entryPool = this.getOr(ENTRY_POOL, VaultMod.id("default"));
        ScavengerConfig.Entry entry = config.getEntry(entryPool, level).orElse(null);
        if (entry == null) return;

        Set<String> usedItems = new HashSet<>();
        int candidateIdx = 0;

        for (int idx : incompleteIndices) {
            TileCandidate candidate = null;
            while (candidateIdx < candidates.size()) {
                TileCandidate c = candidates.get(candidateIdx++);
                String key = this.getItemKey(c.item);
                if (!usedItems.contains(key)) {
                    candidate = c;
                    usedItems.add(key);
                    break;
                }
            }
            if (candidate == null && !candidates.isEmpty()) {
                candidate = candidates.get(random.nextInt(candidates.size()));
            }
            if (candidate == null) continue;

            int baseCount = entry.getItemCount(random);
            int itemCount;
            if (entry.getOverride() != null) {
                itemCount = (int) Math.ceil(baseCount * entry.getOverride().apply(candidate.item, candidate.multiplier));
            } else {
                itemCount = baseCount;
            }

            ScavengerBingoTile tile = new ScavengerBingoTile(
                    candidate.item.m_41777_(),
                    candidate.sourceType,
                    candidate.icon,
                    itemCount,
                    candidate.color
            );

            // New tiles are scaled here because tickServer only rescales when JOINED changes; with
            // one runner or none, scaling is skipped.
            int joined = this.getOr(JOINED, 0);
            if (joined > 1) {
                tile.scaleForPlayers(joined);
            }

            tiles.set(idx, tile);
        }
    }

    // ===== Inner Types =====

    private static class TileCandidate {
        final ItemStack item;
        final ScavengerBingoTile.SourceType sourceType;
        final ResourceLocation icon;
        final double multiplier;
        final int color;

        TileCandidate(ItemStack item, ScavengerBingoTile.SourceType sourceType,
                      ResourceLocation icon, double multiplier, int color) {
            this.item = item;
            this.sourceType = sourceType;
            this.icon = icon;
            this.multiplier = multiplier;
            this.color = color;
        }
    }

    /**
     * Boolean list saved through the BOOLEAN adapter; used for both settled-tile and settled-line
     * flags.
     */
    public static class BoolList extends DataList<BoolList, Boolean> {
        public BoolList() {
            super(new ArrayList<>(), Adapters.BOOLEAN);
        }
    }

    /**
     * Maps a player's UUID to their selected line index.
     */
    public static class SelectedLineMap extends DataMap<SelectedLineMap, UUID, Integer> {
        public SelectedLineMap() {
            super(new HashMap<>(), Adapters.UUID, Adapters.INT);
        }
    }
}
