/*
 * Decides, per break, whether each item entity about to spawn is rubbish to be voided for a player
 * who is loot-only, and cancels its spawn if so. Callers wrap block breaks, drops, scheduled
 * ticks, falling-block ticks and hanging-entity drops in begin/end pairs that push and pop frames
 * on a per-thread stack; the spawn listener judges items against the innermost frame. Causes that
 * act later are stored per dimension with an expiry in game time, are read back when the delayed
 * drop happens, and are swept every twenty server ticks. Every begin that pushes must be matched
 * by an end that polls.
 */
package selnenor.vault.item.magnet;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.tags.ModBlockTags;
import selnenor.vault.world.data.MagnetKeepListData;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.OreBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Voids the rubbish among the drops of breaks caused by a player who, inside a Vault, has a
 * magnet set to void (or is in a royale Vault), before the drops become item entities.
 *
 * Each break opens a frame holding its breaker; every item entity that spawns while the frame
 * is open is judged against that breaker. Causes that outlive the break (scheduled block ticks,
 * falling blocks, hanging entities losing their support) are remembered for a short while.
 * Outside of a frame nothing is voided.
 */
@Mod.EventBusSubscriber(modid = "the_vault")
public final class MagnetRubbish {

    /** Tile data flag on item-holding block entities a player placed inside a Vault. */
    private static final String PLACED_BY_PLAYER_KEY = "the_vault:placed_in_vault_by_player";

    /** How long a remembered cause of a scheduled block tick stays valid. */
    private static final long PENDING_POPS_TICKS = 40;
    /** How long a broken support may take to bring down everything hanging from it. */
    private static final long BROKEN_SUPPORT_TICKS = 120;

    /** Upper bound on remembered causes per dimension. */
    private static final int MAX_CAUSES_PER_LEVEL = 16_384;
    /** Expired entries are swept once every this many server ticks. */
    private static final int SWEEP_INTERVAL_TICKS = 20;

    /**
     * Per-thread stack of open frames; peek gives the innermost. Begins push a NONE frame rather
     * than nothing whenever they would otherwise decline, so the matching end's poll always
     * removes the frame its own begin pushed.
     */
    private static final ThreadLocal<Deque<BreakFrame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Holds only one decision per thread, so alternating between two players in the same tick
     * re-runs isLootOnlyHere each time.
     */
    private static final ThreadLocal<LootOnlyDecision> LAST_LOOT_ONLY_DECISION = new ThreadLocal<>();
    /**
     * Set only when beginScheduledTick really pushed a frame, so endScheduledTick pops nothing for
     * scheduled ticks that had no remembered cause.
     */
    private static final ThreadLocal<Boolean> SCHEDULED_TICK_FRAME_OPEN =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Scheduled block ticks caused by a player, dimension -> position -> cause. */
    private static final Map<ResourceKey<Level>, Map<Long, Cause>> PENDING_POPS = new ConcurrentHashMap<>();
    /** Supports that were just broken, dimension -> broken position -> cause. */
    private static final Map<ResourceKey<Level>, Map<Long, Cause>> BROKEN_SUPPORTS = new ConcurrentHashMap<>();

    private MagnetRubbish() {}

    /** The breaker of the break currently spawning entities; keepsEverything disables voiding. */
    private record BreakFrame(@Nullable ServerPlayer breaker, @Nullable ServerLevel level, boolean keepsEverything) {

        /**
         * Null breaker and keepsEverything true make judges always false. Pushing it also shadows
         * any outer frame: breakerOfDrop accepts a frame whose level is null and returns its null
         * breaker, so a drop inside NONE is neither voided nor matched against PENDING_POPS.
         */
        private static final BreakFrame NONE = new BreakFrame(null, null, true);

        /**
         * Level is compared by reference, so a frame opened in one dimension never judges items
         * spawning in another.
         */
        private boolean judges(Level level) {
            return this.breaker != null && level == this.level && !this.keepsEverything;
        }
    }

    /** Who caused a leftover, and when the consequences stop being connected to the deed. */
    public record Cause(UUID breakerId, long expiresAt) {}

    /** Caches the last loot-only check, so it runs at most once per player and tick. */
    private record LootOnlyDecision(UUID playerId, long gameTime, boolean lootOnly) {}

    /** Opens a frame for a block broken by the player. */
    public static void beginPlayerBreak(ServerPlayer breaker, BlockPos pos) {
        // State and block entity are read here, before the break removes them, because openFrame
        // needs them to decide keepsEverything.
        ServerLevel level = breaker.m_183503_();

        // Outside a Vault, or without a void magnet, breaking stays vanilla.
        if (!isLootOnlyThisTick(breaker)) {
            // Pushed even though nothing will be judged, keeping endPlayerBreak's poll balanced.
            FRAMES.get().push(BreakFrame.NONE);
            return;
        }

        openFrame(breaker, level, pos, level.m_8055_(pos), level.m_7702_(pos));
    }

    /** Closes the frame opened by beginPlayerBreak. */
    public static void endPlayerBreak() {
        // ArrayDeque.poll returns null on an empty deque, so a surplus end does not throw.
        FRAMES.get().poll();
    }

    /** Runs the break with the given player as its breaker. */
    public static void breakAs(ServerPlayer breaker, BlockPos pos, Runnable breaking) {
        beginPlayerBreak(breaker, pos);
        // The finally block closes the frame even when the break throws, so later spawns on this
        // thread are not judged against a finished break.
        try {
            breaking.run();
        } finally {
            endPlayerBreak();
        }
    }

    /**
     * Opens a frame for the drops of one block, judged against the player who caused them:
     * the given cause, the breaker of the enclosing frame, or a remembered scheduled tick.
     */
    public static void beginDrop(LevelAccessor level, BlockPos pos, BlockState droppingState,
                                 @Nullable BlockEntity droppingBlockEntity, @Nullable Entity cause) {
        // Nothing is judged on the client.
        if (level.m_5776_()) {
            // Returns without pushing; endDrop skips its poll under the same m_5776_ check, so the
            // pair stays balanced.
            return;
        }

        // Any LevelAccessor that is not a ServerLevel gets a NONE frame, which endDrop still
        // polls.
        if (!(level instanceof ServerLevel serverLevel)) {
            FRAMES.get().push(BreakFrame.NONE);
            return;
        }

        ServerPlayer breaker = breakerOfDrop(serverLevel, pos, cause);
        if (breaker == null) {
            FRAMES.get().push(BreakFrame.NONE);
            return;
        }

        // A caller-supplied block entity wins; otherwise the one still at pos is read, and it may
        // be null, which makes isPlacedByPlayer false.
        BlockEntity blockEntity = droppingBlockEntity != null ? droppingBlockEntity
                : serverLevel.m_7702_(pos);
        openFrame(breaker, serverLevel, pos, droppingState, blockEntity);
    }

    public static void endDrop(LevelAccessor level) {
        if (level.m_5776_()) {
            return;
        }
        FRAMES.get().poll();
    }

    /** Remembers the current breaker as the cause of a block tick scheduled during the break. */
    public static void onTickScheduled(BlockPos pos) {
        // Only the innermost frame counts; NONE frames have no breaker and are skipped. A frame
        // that keeps everything still has a breaker, so its scheduled ticks are remembered.
        BreakFrame frame = FRAMES.get().peek();
        if (frame == null || frame.breaker() == null || frame.level() == null) {
            return;
        }

        // The cause is valid for PENDING_POPS_TICKS: scheduled at game time 1000, it is still
        // found at 1040 and gone at 1041, since causeAt rejects only expiresAt < now.
        remember(PENDING_POPS, frame.level(), pos, frame.breaker(), PENDING_POPS_TICKS);
    }

    /**
     * Runs a scheduled block tick in the name of the player who caused it, if one is remembered;
     * the remembered cause is consumed.
     */
    public static void beginScheduledTick(ServerLevel level, BlockPos pos) {
        // Consumed so one remembered cause serves exactly one tick; expired causes or a breaker no
        // longer in this level give null.
        ServerPlayer breaker = causeAt(PENDING_POPS, level, pos, true);
        if (breaker == null) {
            return;
        }

        // beginPlayerBreak re-checks loot-only and the state at pos, and always pushes a frame,
        // possibly NONE, which is why the flag is set unconditionally after it.
        beginPlayerBreak(breaker, pos);
        SCHEDULED_TICK_FRAME_OPEN.set(true);
    }

    /**
     * Judges a falling block's tick against the player who made it fall; ores and lootables
     * keep everything they drop.
     */
    public static void beginFallingBlockTick(FallingBlockEntity fallingBlock) {
        if (fallingBlock.f_19853_.m_5776_()) {
            return;
        }

        ServerPlayer breaker = null;
        // The breaker id was stored on the entity by rememberFallingBlockCause when it spawned;
        // playerInLevel drops it if that player has left this level.
        if (fallingBlock.f_19853_ instanceof ServerLevel serverLevel
                && fallingBlock instanceof MagnetRubbishCauseHolder holder
                && holder.getMagnetRubbishBreakerId() != null) {
            breaker = playerInLevel(serverLevel, holder.getMagnetRubbishBreakerId());
        }

        if (breaker == null || !isLootOnlyThisTick(breaker)) {
            FRAMES.get().push(BreakFrame.NONE);
            return;
        }

        // keepsEverything follows the falling block's own state, so a falling ore or lootable
        // never has its drops voided.
        FRAMES.get().push(new BreakFrame(breaker, breaker.m_183503_(), isLootBlock(fallingBlock.m_31980_())));
    }

    /** Closes the frame opened by beginScheduledTick, if one was opened. */
    public static void endScheduledTick() {
        // Reset before popping so a second end call for the same tick does nothing.
        if (!SCHEDULED_TICK_FRAME_OPEN.get()) {
            return;
        }
        SCHEDULED_TICK_FRAME_OPEN.set(false);

        endPlayerBreak();
    }

    public static void endFallingBlockTick(FallingBlockEntity fallingBlock) {
        if (fallingBlock.f_19853_.m_5776_()) {
            return;
        }
        FRAMES.get().poll();
    }

    /** A hanging entity dropping is judged against whoever just broke the block it hangs on. */
    public static void beginHangingDrop(HangingEntity hanging) {
        if (hanging.f_19853_.m_5776_()) {
            return;
        }

        ServerPlayer breaker = null;
        if (hanging.f_19853_ instanceof ServerLevel serverLevel) {
            // The support position is computed from the entity's position and direction and looked
            // up without consuming, since one broken support may bring down several hanging
            // entities within BROKEN_SUPPORT_TICKS.
            BlockPos support = hanging.m_31748_().m_142300_(hanging.m_6350_().m_122424_());
            breaker = causeAt(BROKEN_SUPPORTS, serverLevel, support, false);
        }

        // Hanging drops never keep everything; only the breaker's loot-only check made when the
        // support was remembered applies.
        FRAMES.get().push(breaker == null ? BreakFrame.NONE
                : new BreakFrame(breaker, breaker.m_183503_(), false));
    }

    public static void endHangingDrop(HangingEntity hanging) {
        if (hanging.f_19853_.m_5776_()) {
            return;
        }
        FRAMES.get().poll();
    }

    /**
     * Judges item entities spawning while a frame is open. Falling block entities are not voided,
     * they remember the breaker so that what they drop later is judged against it too.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntitySpawnDuringBreak(EntityJoinWorldEvent event) {
        // HIGH priority lets a cancellation here happen before normal-priority listeners see the
        // spawn; with no open frame on this thread nothing is judged.
        if (event.getWorld().m_5776_() || FRAMES.get().isEmpty()) {
            return;
        }

        if (event.getEntity() instanceof ItemEntity item) {
            voidIfRubbish(event, item);
        } else if (event.getEntity() instanceof FallingBlockEntity fallingBlock) {
            // Passing the breaker on to the falling block lets its later drops be judged in
            // beginFallingBlockTick, after this frame has closed.
            rememberFallingBlockCause(fallingBlock);
        }
    }

    /** The crop on trampled farmland pops later; its drops belong to the trampler. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFarmlandTrampled(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer trampler)
                || !(event.getWorld() instanceof ServerLevel level)) {
            return;
        }

        // Remembering the cause only when the state at cropPos fails m_60795_ and the trampler is
        // loot-only avoids storing causes for nothing that can pop.
        BlockPos cropPos = event.getPos().m_7494_();
        if (!level.m_8055_(cropPos).m_60795_() && isLootOnlyThisTick(trampler)) {
            remember(PENDING_POPS, level, cropPos, trampler, PENDING_POPS_TICKS);
        }
    }

    /** Marks item-holding blocks a player places in a Vault, so breaking them keeps everything. */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only player placements in a level that has a Vault are flagged.
        if (!(event.getEntity() instanceof ServerPlayer)
                || !(event.getWorld() instanceof ServerLevel level)
                || ServerVaults.get(level).isEmpty()) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(event.getPos());
        if (holdsItems(blockEntity)) {
            // The flag lives in the block entity's tile data, where isPlacedByPlayer reads it back
            // when the block is broken.
            blockEntity.getTileData().m_128379_(PLACED_BY_PLAYER_KEY, true);
            blockEntity.m_6596_();
        }
    }

    /** Drops any frame left open and periodically sweeps expired causes. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Clears only this thread's stack, so a begin left without its end cannot leak a breaker
        // into the next tick.
        FRAMES.get().clear();

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Sweeps once every SWEEP_INTERVAL_TICKS; with 20, ticks 20, 40, 60 sweep and the rest
        // return here.
        if (server == null || server.m_129921_() % SWEEP_INTERVAL_TICKS != 0) {
            return;
        }

        sweepExpired(server, PENDING_POPS);
        sweepExpired(server, BROKEN_SUPPORTS);
    }

    /** Forgets the causes of an unloaded level. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().m_5776_() || !(event.getWorld() instanceof ServerLevel level)) {
            return;
        }

        // Both maps are keyed by dimension, so one removal each drops all positions of the level.
        PENDING_POPS.remove(level.m_46472_());
        BROKEN_SUPPORTS.remove(level.m_46472_());
    }

    /** Everything is forgotten when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears only the frames of the thread that runs this event.
        FRAMES.get().clear();
        PENDING_POPS.clear();
        BROKEN_SUPPORTS.clear();
    }

    /** A drop is rubbish unless it holds items, is a Vault Hunters material or is on the keep list. */
    public static boolean isRubbish(ItemStack drop, MagnetKeepListData keepList) {
        // An empty stack is never rubbish. Examples: a stack with an item-handler capability is
        // kept; a non-block item of the_vault namespace is kept; a the_vault block item is rubbish
        // unless the keep list keeps it.
        return !drop.m_41619_()
                && !carriesItems(drop)
                && !isVaultHuntersMaterial(drop)
                && !keepList.keeps(drop.m_41720_());
    }

    /** Vault lootables and ores, whose drops are always kept. */
    public static boolean isLootBlock(BlockState state) {
        // Any one of the two tags or an OreBlock instance makes the block a loot block.
        return state.m_204336_(ModBlockTags.VAULT_LOOTABLES)
                || state.m_204336_(Tags.Blocks.ORES)
                || state.m_60734_() instanceof OreBlock;
    }

    /**
     * Only inside a Vault: always in royale Vaults, otherwise only while the player has a magnet
     * set to void.
     */
    public static boolean isLootOnlyHere(ServerPlayer player) {
        Optional<Vault> vault = ServerVaults.get(player.m_183503_());
        if (vault.isEmpty()) {
            return false;
        }

        if (VaultUtils.isRoyaleVault(vault.get())) {
            return true;
        }

        // Outside royale Vaults the answer depends only on whether MagnetItem finds a magnet in
        // the VOID pickup state.
        return MagnetItem.getMagnet(player, MagnetItem.PickupState.VOID).isPresent();
    }

    /** Cancels the spawn of a rubbish item entity and logs it for the breaker. */
    private static void voidIfRubbish(EntityJoinWorldEvent event, ItemEntity item) {
        BreakFrame frame = FRAMES.get().peek();
        // The frame must judge this level; items with a non-null m_32057_ are left alone.
        if (frame == null || !frame.judges(event.getWorld()) || item.m_32057_() != null) {
            return;
        }

        ServerPlayer breaker = frame.breaker();
        ItemStack drop = item.m_32055_();
        // The keep list is loaded for the breaker, so each player's own list decides.
        if (isRubbish(drop, MagnetKeepListData.get(breaker.f_8924_, breaker.m_142081_()))) {
            MagnetVoidedLog.recordVoided(breaker, drop);
            // The voided drop is logged before the spawn is cancelled, so MagnetVoidedLog counts
            // every cancelled item.
            event.setCanceled(true);
        }
    }

    /**
     * Stores the innermost frame's breaker on the entity even when that frame keeps everything;
     * the loot check is made again at the falling block's tick.
     */
    private static void rememberFallingBlockCause(FallingBlockEntity fallingBlock) {
        BreakFrame frame = FRAMES.get().peek();
        if (frame == null || frame.breaker() == null) {
            return;
        }

        if (fallingBlock instanceof MagnetRubbishCauseHolder holder) {
            holder.setMagnetRubbishBreakerId(frame.breaker().m_142081_());
        }
    }

    /** Pushes the frame of one break and remembers the broken block as a lost support. */
    private static void openFrame(ServerPlayer breaker, ServerLevel level, BlockPos pos,
                                  BlockState state, @Nullable BlockEntity blockEntity) {
        // keepsEverything is true for loot blocks and for player-placed item holders, so breaking
        // a placed chest never voids its contents.
        FRAMES.get().push(new BreakFrame(
                breaker, level, isLootBlock(state) || isPlacedByPlayer(blockEntity)));

        // Whatever hangs from what is about to be broken is about to fall as well.
        remember(BROKEN_SUPPORTS, level, pos, breaker, BROKEN_SUPPORT_TICKS);
    }

    /** The player a drop is judged against, or null if nothing is to be voided. */
    @Nullable
    private static ServerPlayer breakerOfDrop(ServerLevel level, BlockPos pos, @Nullable Entity cause) {
        // An explicit player cause overrides any enclosing frame; if that player is not loot-only
        // the result is null and a NONE frame follows.
        if (cause instanceof ServerPlayer player) {
            return isLootOnlyThisTick(player) ? player : null;
        }

        BreakFrame frame = FRAMES.get().peek();
        // A frame in another dimension is ignored and the lookup falls through to PENDING_POPS.
        if (frame != null && (frame.level() == level || frame.level() == null)) {
            return frame.breaker();
        }

        // A pop caused by an earlier break; the cause is consumed.
        return causeAt(PENDING_POPS, level, pos, true);
    }

    /**
     * Per-dimension maps are created on demand. Once a dimension holds MAX_CAUSES_PER_LEVEL
     * causes, new ones are dropped, even updates to a position already present, until a sweep or
     * consumption frees space.
     */
    private static void remember(Map<ResourceKey<Level>, Map<Long, Cause>> causes, ServerLevel level,
                                 BlockPos pos, ServerPlayer breaker, long lifetimeTicks) {
        Map<Long, Cause> levelCauses = causes.computeIfAbsent(level.m_46472_(), key -> new ConcurrentHashMap<>());
        if (levelCauses.size() >= MAX_CAUSES_PER_LEVEL) {
            return;
        }

        levelCauses.put(pos.m_121878_(), new Cause(breaker.m_142081_(), level.m_46467_() + lifetimeTicks));
    }

    private static void sweepExpired(MinecraftServer server, Map<ResourceKey<Level>, Map<Long, Cause>> causes) {
        causes.forEach((dimension, levelCauses) -> {
            ServerLevel level = server.m_129880_(dimension);

            // The dimension is gone, and so are its causes.
            if (level == null) {
                causes.remove(dimension);
                return;
            }

            long now = level.m_46467_();
            // Uses the same strict comparison as causeAt, so a cause is swept only after the tick
            // it expires on.
            levelCauses.values().removeIf(cause -> cause.expiresAt() < now);
        });
    }

    /**
     * Returns null when the dimension has no map, the position has no cause, the cause expired, or
     * its player is not in this level; with consume true the entry is removed even when expired.
     */
    @Nullable
    private static ServerPlayer causeAt(Map<ResourceKey<Level>, Map<Long, Cause>> causes, ServerLevel level,
                                        BlockPos pos, boolean consume) {
        Map<Long, Cause> levelCauses = causes.get(level.m_46472_());
        if (levelCauses == null) {
            return null;
        }

        Cause cause = consume ? levelCauses.remove(pos.m_121878_()) : levelCauses.get(pos.m_121878_());
        if (cause == null || cause.expiresAt() < level.m_46467_()) {
            return null;
        }

        return playerInLevel(level, cause.breakerId());
    }

    @Nullable
    private static ServerPlayer playerInLevel(ServerLevel level, UUID playerId) {
        // Looked up on the server's player list, so offline players give null; the identity check
        // rejects a player now in another level.
        ServerPlayer player = level.m_142572_().m_6846_().m_11259_(playerId);
        return player != null && player.m_183503_() == level ? player : null;
    }

    /**
     * Caches by player id and game time: two breaks by the same player in tick 500 run
     * isLootOnlyHere once, and tick 501 runs it again.
     */
    private static boolean isLootOnlyThisTick(ServerPlayer player) {
        long gameTime = player.m_183503_().m_46467_();
        LootOnlyDecision last = LAST_LOOT_ONLY_DECISION.get();
        if (last != null && last.gameTime() == gameTime && last.playerId().equals(player.m_142081_())) {
            return last.lootOnly();
        }

        boolean lootOnly = isLootOnlyHere(player);
        LAST_LOOT_ONLY_DECISION.set(new LootOnlyDecision(player.m_142081_(), gameTime, lootOnly));

        return lootOnly;
    }

    private static boolean isPlacedByPlayer(@Nullable BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getTileData().m_128471_(PLACED_BY_PLAYER_KEY);
    }

    /** Whether the block entity stores items. */
    private static boolean holdsItems(@Nullable BlockEntity blockEntity) {
        // Either a Container or a block entity exposing the item-handler capability counts as
        // holding items.
        return blockEntity instanceof Container
                || blockEntity != null && blockEntity
                .getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY).isPresent();
    }

    /** Whether the stack itself stores items. */
    private static boolean carriesItems(ItemStack drop) {
        return drop.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY).isPresent();
    }

    /** Items of the_vault namespace that are not blocks. */
    private static boolean isVaultHuntersMaterial(ItemStack drop) {
        // The registry name may be null; such items are never treated as Vault Hunters materials.
        ResourceLocation id = drop.m_41720_().getRegistryName();
        return id != null && "the_vault".equals(id.m_135827_())
                && !(drop.m_41720_() instanceof BlockItem);
    }
}
