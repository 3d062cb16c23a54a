/*
 * Runs a memory challenge room: once the controller is active and players are present, coloured
 * sigils are shown on the room's walls for a set time and then hidden, and players must break the
 * matching sigils while the room's zone only lets sigil blocks with a non-zero icon be broken.
 * Each server tick drives a phase machine (IDLE, STARTING, MEMORISING, SELECTING, then COMPLETED
 * or FAILED) that waits on the gate animation and the guardian spawner before the manager marks
 * itself deleted. A PLAYER_MINE listener registered in onAttach checks each break against
 * originalSigils and calls endChallenge, which fires the room event, turns scheduled actions into
 * concrete ones and runs them. Block changes are collected into lists and pushed to clients by
 * sendBlockUpdates on a later tick, and the runtime state except the animation and
 * memoryTimeSeconds round-trips through NBT.
 */
package selnenor.vault.core.vault.challenge.memory;

import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.VaultMod;
import selnenor.vault.block.CubeBlock;
import selnenor.vault.block.SigilBlock;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.mixin.AccessorChunkMap;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.commons.lang3.mutable.MutableObject;

public class MemoryRoomChallengeManager extends ChallengeManager {
    /**
     * Multiplied by 20 in startMemoryChallenge to get the countdown in ticks, so the default of 8
     * gives 160 ticks; a change only affects challenges started afterwards.
     */
    @Setter
    private int memoryTimeSeconds = 8; // The amount of time only persisted in memory, not NBT.
    /**
     * Offset by pos to get world bounds, used both to filter mined blocks and as the area passed
     * to CHALLENGE_ROOM_COMPLETE; when null, the mine listener handles no breaks at all.
     */
    @Getter
    @Setter
    private BlockCuboid zone; // Room bounds, relative to pos
    /**
     * Stored relative to pos; the accessors copy in and out, so edits to a caller's list have no
     * effect here.
     */
    private List<BlockPos> cubeBlockPositions = new ArrayList<>(); // Colored Cube positions used for wall showcases
    private List<BlockPos> floorBlockPositions = new ArrayList<>(); // Floor positions
    /**
     * Counted down once per tick during MEMORISING; reaching zero hides the sigils. Saved under
     * ticksRemaining so a reload resumes the countdown.
     */
    private int initialRememberTicks = 0; // The remaining time the player has to remember, in ticks.

    // Sigil data
    private final List<SigilData> originalSigils = new ArrayList<>(); // Sigils the player has to find
    /**
     * In floor mode these are WALL copies of the chosen floor targets at cube positions; in the
     * fallback mode they are the very same objects as originalSigils. Only these are hidden after
     * memorising and shown again on failure.
     */
    private final List<SigilData> showcasedSigils = new ArrayList<>(); // Sigils shown on the cube positions
    /**
     * When non-empty this switches randomizeSigils to floor mode, where up to four of these become
     * the targets.
     */
    private List<SigilData> floorSigils = new ArrayList<>(); // Floor sigil definitions

    // Animation handling
    private final MemoryAnimation animation = new MemoryAnimation();

    // Actions
    private final List<ChallengeAction<?>> successActions = new ArrayList<>();
    /**
     * Together with the list above, these hold the actions run on success or failure; they are
     * filled only by computeScheduledActions.
     */
    private final List<ChallengeAction<?>> failureActions = new ArrayList<>();
    /**
     * Templates added through addSuccessActions and addFailureActions; computeScheduledActions
     * copies, populates and flattens them into the two lists above and then empties these.
     */
    private final List<ChallengeAction<?>> scheduledSuccessActions = new ArrayList<>();
    private final List<ChallengeAction<?>> scheduledFailureActions = new ArrayList<>();

    /**
     * Spawns guardians on failure; its completion gates the FAILED overlay, the reopening of the
     * gate and the final deletion.
     */
    @Getter
    private final MemoryRoomSpawner spawner = new MemoryRoomSpawner();

    /**
     * Persisted by name through PHASE; the setter moves the phase without any of the block or zone
     * changes that startMemoryChallenge and endChallenge perform.
     */
    @Setter
    @Getter
    private Phase phase = Phase.IDLE;

    /**
     * Block types that the 5x5x5 border sweep around a wall sigil replaces; any other block in
     * that area is left as it is.
     */
    private static final List<Block> CONCRETES = new ArrayList<>() {
        {
            add(Blocks.f_50504_);
            add(Blocks.f_50495_);
            add(Blocks.f_50494_);
            add(Blocks.f_50545_);
        }
    };

    /**
     * Serialise the action lists and the phase; PHASE stores the constant's name, so saved phases
     * depend on the Phase constant names.
     */
    public static ArrayAdapter<ChallengeAction<?>> ACTIONS = Adapters.ofArray(ChallengeAction<?>[]::new, Adapters.CHALLENGE_ACTION);
    public static EnumAdapter<Phase> PHASE = Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME);
    /**
     * Texture for the failure progress bar drawn in onRender.
     */
    public static final ResourceLocation HUD = VaultMod.id("textures/gui/challenge/memory/hud.png");

    /**
     * Builds an empty manager whose fields keep their initial values, so phase starts as IDLE and
     * every list is empty.
     */
    public MemoryRoomChallengeManager() {
    }

    /**
     * Binds the manager to a controller position; zone, cube and floor positions and every
     * SigilData position are resolved against this pos.
     */
    public MemoryRoomChallengeManager(UUID id, ResourceKey<Level> world, BlockPos pos) {
        super(id, world, pos);
    }

    /**
     * Set cube block positions
     */
    public void setCubeBlockPositions(List<BlockPos> positions) {
        // Copied so later changes to the caller's list don't alter which cubes randomizeSigils
        // uses.
        this.cubeBlockPositions = new ArrayList<>(positions);
    }

    public List<BlockPos> getCubeBlockPositions() {
        // Returns a copy, so edits by the caller don't reach the manager.
        return new ArrayList<>(this.cubeBlockPositions);
    }

    /**
     * Set floor block positions
     */
    public void setFloorBlockPositions(List<BlockPos> positions) {
        // Copied for the same reason as the cube positions; written to and read from NBT with
        // them.
        this.floorBlockPositions = new ArrayList<>(positions);
    }

    public List<BlockPos> getFloorBlockPositions() {
        // Returns a copy, so edits by the caller don't reach the manager.
        return new ArrayList<>(this.floorBlockPositions);
    }

    public void setFloorSigils(List<SigilData> floorSigils) {
        // Copied so the caller's list can't change the floor candidates between ticks.
        this.floorSigils = new ArrayList<>(floorSigils);
    }

    /**
     * Queued as templates; they only take effect once computeScheduledActions runs, which
     * endChallenge does before activating actions.
     */
    public void addSuccessActions(List<ChallengeAction<?>> actions) {
        this.scheduledSuccessActions.addAll(actions);
    }

    public void addFailureActions(List<ChallengeAction<?>> actions) {
        this.scheduledFailureActions.addAll(actions);
    }

    @Override
    public boolean canStartChallenge(ServerLevel world) {
        // A missing block entity, or one that is not a challenge controller, stops the challenge
        // from starting.
        if (!(this.getBlockEntity(world.m_142572_()) instanceof ChallengeControllerBlockEntity<?> controller)) {
            return false;
        }
        // All three conditions must hold; because onTick checks this every tick, a room that stays
        // IDLE with players inside keeps retrying startMemoryChallenge.
        return controller.getState() == ChallengeControllerBlockEntity.State.ACTIVE && this.phase == Phase.IDLE && !this.players.isEmpty();
    }

    @Override
    public void onAttach(ServerLevel world) {
        super.onAttach(world);
        this.spawner.onAttach(world);

        // registerZone runs before the zoneId check below, which only acts on a non-negative id.
        this.registerZone(world);

        // The predicate is normally set when MEMORISING ends; this reapplies it when the manager
        // attaches already in SELECTING, as after reading saved NBT.
        if (this.zoneId >= 0 && this.phase == Phase.SELECTING) {
            getWorldZone(world.m_142572_()).ifPresent(zone -> {
                zone.setAllowedBlockPredicate(this::isAllowedSigil);
            });
        }

        // Registered with this manager as the key, which onDetach releases; the listener ignores
        // breaks in other worlds, outside the offset zone, outside SELECTING and by players not in
        // this room.
        CommonEvents.PLAYER_MINE.register(this, data -> {
            if (data.getWorld() != world) return;

            if (this.zone != null && this.zone.offset(this.pos).contains(data.getPos())) {

                if (this.phase != Phase.SELECTING) return;

                // Breaks by players not counted in this room return without cancelling, so they
                // neither help nor fail the challenge.
                if (data.getPlayer() == null || !this.players.contains(data.getPlayer().m_142081_())) {
                    return;
                }

                BlockState state = world.m_8055_(data.getPos());
                // Icon 0 marks a hidden sigil; breaking it is refused with no effect on the
                // challenge, and this check runs before the target lookup so blanks never cause a
                // failure.
                if (state.m_60713_(ModBlocks.SIGIL_BLOCK) && state.m_61143_(SigilBlock.ICON) == 0) {
                    data.setCanceled(true);
                    return;
                }

                if (state.m_60713_(ModBlocks.SIGIL_BLOCK)) {
                    // Made relative to pos because SigilData positions are stored relative.
                    BlockPos relativePos = data.getPos().m_141950_(this.pos);

                    Optional<SigilData> originalSigil = this.originalSigils.stream()
                            .filter(s -> s.position.equals(relativePos))
                            .findFirst();

                    // Breaking a visible sigil that is not a target fails the whole challenge at
                    // once.
                    if (originalSigil.isEmpty()) {
                        data.setCanceled(true);
                        this.endChallenge(world, false);
                        return;
                    }

                    this.onConcreteBlockMined(world, data.getPos(), data.getPlayer());

                    SigilData sigil = originalSigil.get();
                    SigilBlock.SigilColor stateColor = state.m_61143_(SigilBlock.COLOUR);

                    // The block's own colour must match the stored target colour; a mismatch also
                    // fails the challenge.
                    if (stateColor != sigil.getColor()) {
                        data.setCanceled(true);
                        this.endChallenge(world, false);
                        return;
                    }

                    // Hide, it has been picked
                    IZonedWorld.runWithBypass(world, true,
                            () -> world.m_46597_(data.getPos(), getHiddenSigilForColor(stateColor)));
                    // Cancelling the break keeps the icon-0 form just written in place, so the
                    // found sigil stays as a coloured blank that the icon-0 check above refuses to
                    // let be broken again.
                    data.setCanceled(true);

                    // The flag is set on the shared object, so in fallback mode the same entry in
                    // showcasedSigils is marked too.
                    sigil.setHasMined(true);

                    // Success needs every target mined; with three targets, the third correct
                    // break ends it. An empty target list never gets here, since any sigil break
                    // then fails above.
                    if (this.originalSigils.stream().allMatch(SigilData::hasMined)) {
                        this.endChallenge(world, true);
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // Releasing by this key removes the PLAYER_MINE listener so a detached manager stops
        // reacting to breaks.
        super.onDetach();
        this.spawner.onDetach();
        CommonEvents.release(this);
    }

    @Override
    public void onRemove(MinecraftServer server) {
        // Marks the controller DESTROYED before base removal runs; a missing controller is
        // skipped.
        ChallengeControllerBlockEntity<?> controller = this.getController(server);
        if (controller != null) {
            controller.setState(ChallengeControllerBlockEntity.State.DESTROYED);
        }
        super.onRemove(server);
    }

    @Override
    public void onTick(ServerLevel world) {
        // Deleted managers do nothing, including animation and spawner ticks.
        if (this.isDeleted()) return;

        // Animation and spawner advance before the phase checks below, so a completion they reach
        // this tick is seen in the same tick.
        this.animation.onTick(world, this.pos);
        this.spawner.onTick(world);
        super.onTick(world);

        // Refreshing players first means the start check sees the current occupants.
        this.refreshPlayers(world);

        if (this.canStartChallenge(world)) {
            this.startMemoryChallenge(world);
        }

        switch (this.phase) {
        // STARTING only waits for the CLOSE_GATE animation begun in startMemoryChallenge.
        case STARTING -> {
            if (this.animation.isCompleted()) {
                this.phase = Phase.MEMORISING;
            }
        }

        case MEMORISING -> {
            // With 8 seconds the counter starts at 160, so SELECTING begins on the 160th
            // MEMORISING tick.
            --this.initialRememberTicks;
            if (this.initialRememberTicks <= 0) {
                // Sigils are hidden before the phase flips and the zone predicate is applied
                // after, so breaking is narrowed to non-zero icons only once players can select.
                this.hideSigils(world);
                this.phase = Phase.SELECTING;

                if (this.zoneId >= 0) {
                    getWorldZone(world.m_142572_()).ifPresent(zone -> {
                        zone.setAllowedBlockPredicate(this::isAllowedSigil);
                    });
                }
            }
        }

        // After success the manager is deleted once the OPEN_GATE animation started in
        // endChallenge finishes.
        case COMPLETED -> {
            if (this.animation.isCompleted()) {
                this.setDeleted(true);
            }
        }

        case FAILED -> {
            // Requiring the animation to be IDLE means OPEN_GATE is not started while another
            // animation state is current.
            if (this.spawner.isCompleted() && this.animation.getState() == MemoryAnimation.State.IDLE) {
                // once the spawner is done, we want to reset the gate
                this.animation.onStart(MemoryAnimation.State.OPEN_GATE);
            }

            // Deletion waits for both the spawner and the reopening animation.
            if (this.animation.isCompleted() && this.spawner.isCompleted()) {
                this.setDeleted(true);
            }
        }
        }
    }

    public void startMemoryChallenge(ServerLevel world) {
        // A call while a challenge is already running does nothing.
        if (this.phase != Phase.IDLE) return;

        // Cleared before the empty check, so a call with nothing to work with also drops any
        // leftover targets.
        this.originalSigils.clear();
        this.showcasedSigils.clear();

        // With neither cube positions nor floor sigils the phase stays IDLE, so onTick retries on
        // every tick.
        if (this.cubeBlockPositions.isEmpty() && this.floorSigils.isEmpty()) {
            return; // No blocks to work with
        }

        this.phase = Phase.STARTING;
        // Seconds are converted at 20 ticks each.
        this.initialRememberTicks = this.memoryTimeSeconds * 20;
        this.animation.onStart(MemoryAnimation.State.CLOSE_GATE);
        // Sigils are placed in the same tick the gate starts closing, before any memorising time
        // counts down.
        this.randomizeSigils(world);
    }

    /**
     * Only count non-zero icons as something the player can actually break.
     */
    private boolean isAllowedSigil(BlockState state) {
        // Installed as the zone's allowed-block predicate during SELECTING; icon 0 is the hidden
        // form written by getHiddenSigilForColor.
        return state.m_60713_(ModBlocks.SIGIL_BLOCK) && state.m_61143_(SigilBlock.ICON) != 0;
    }

    private boolean isValidBorderTarget(BlockState state) {
        // Checks the block type only, not any of its state properties.
        return CONCRETES.contains(state.m_60734_());
    }

    private void randomizeSigils(ServerLevel world) {
        // A fresh unseeded Random on each call, so layouts differ between runs and are not tied to
        // the world's random.
        Random random = new Random();
        this.showcasedSigils.clear();
        SigilBlock.SigilColor[] colors = SigilBlock.SigilColor.values();

        if (!this.floorSigils.isEmpty()) {
            // Floor sigils are the targets, the walls showcase them
            List<SigilData> randomized = new ArrayList<>(this.floorSigils);
            // Shuffling before the greedy pick makes the choice of floor sigils random.
            Collections.shuffle(randomized, random);

            Set<SigilBlock.SigilColor> usedColors = EnumSet.noneOf(SigilBlock.SigilColor.class);
            Set<Integer> usedIcons = new HashSet<>();
            List<SigilData> selected = new ArrayList<>();
            // Greedy pick: a candidate is skipped if its colour or icon is already taken. Example:
            // shuffled (AQUA,3), (AQUA,5), (BLUE,3), (ORANGE,7) keeps (AQUA,3), skips the next
            // two, keeps (ORANGE,7), giving two targets.
            for (SigilData candidate : randomized) {
                if (usedColors.contains(candidate.color)) continue;
                if (usedIcons.contains(candidate.icon)) continue;

                // A fresh FLOOR entry is made, so marking it mined later leaves floorSigils
                // untouched.
                selected.add(new SigilData(
                        candidate.position,
                        candidate.color,
                        candidate.icon,
                        SigilData.Placement.FLOOR
                ));
                usedColors.add(candidate.color);
                usedIcons.add(candidate.icon);

                // The size is checked after adding, so at most four targets are picked.
                if (selected.size() >= 4) break;
            }

            this.originalSigils.addAll(selected);
            List<BlockPos> changedBlocks = new ArrayList<>();

            // Wall showcase on shuffled cube positions
            List<BlockPos> showcasePositions = new ArrayList<>(this.cubeBlockPositions);
            // Shuffling the cube positions makes the wall spot for each target random.
            Collections.shuffle(showcasePositions, random);

            // With fewer cube positions than targets some targets get no wall showcase; four
            // targets and three cubes show only three.
            int showcaseAssignments = Math.min(selected.size(), showcasePositions.size());
            for (int i = 0; i < showcaseAssignments; i++) {
                SigilData data = selected.get(i);
                BlockPos relativePos = showcasePositions.get(i);
                // Relative cube positions become world positions by adding pos.
                BlockPos absolutePos = this.pos.m_141952_(relativePos);

                BlockState blockState = ModBlocks.SIGIL_BLOCK
                        .m_49966_()
                        .m_61124_(SigilBlock.COLOUR, data.getColor())
                        .m_61124_(SigilBlock.ICON, data.getIcon());

                // The sigil and its border are written inside runWithBypass; the sweep covers the
                // 124 blocks of the 5x5x5 cube around it and replaces only CONCRETES blocks with
                // the icon-0 sigil of the same colour. Blocks already turned into sigils by an
                // earlier showcase no longer match, so the first showcase keeps overlapping
                // borders.
                IZonedWorld.runWithBypass(world, true, () -> {
                    world.m_46597_(absolutePos, blockState);
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                if (x != 0 || y != 0 || z != 0) {
                                    BlockPos adjacent = absolutePos.m_142082_(x, y, z);
                                    BlockState adjacentState = world.m_8055_(adjacent);

                                    if (isValidBorderTarget(adjacentState)) {
                                        world.m_46597_(adjacent,
                                                this.getHiddenSigilForColor(data.getColor()));
                                        // Each replaced block is recorded so sendBlockUpdates
                                        // resends it.
                                        changedBlocks.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                });

                changedBlocks.add(absolutePos);
                // Stored with the showcase's own position and WALL placement, separate from the
                // floor target it mirrors.
                this.showcasedSigils.add(new SigilData(relativePos, data.getColor(), data.getIcon(), SigilData.Placement.WALL));
            }

            // Any cube positions left without a wall showcase should be hidden
            for (int i = showcaseAssignments; i < showcasePositions.size(); i++) {
                BlockPos relativePos = showcasePositions.get(i);
                BlockPos absolutePos = this.pos.m_141952_(relativePos);
                BlockState currentState = world.m_8055_(absolutePos);
                // The hidden colour comes from what is there now: a cube's mapped colour, an
                // existing sigil's colour, or AQUA otherwise.
                SigilBlock.SigilColor color = resolveSigilColor(currentState);
                BlockState hidden = getHiddenSigilForColor(color);

                IZonedWorld.runWithBypass(world, true, () -> {
                    world.m_46597_(absolutePos, hidden);
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                if (x != 0 || y != 0 || z != 0) {
                                    BlockPos adjacent = absolutePos.m_142082_(x, y, z);
                                    BlockState adjacentState = world.m_8055_(adjacent);

                                    if (isValidBorderTarget(adjacentState)) {
                                        world.m_46597_(adjacent, hidden);
                                        changedBlocks.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                });

                changedBlocks.add(absolutePos);
            }

            // One batched update covers every showcase and hidden cube; floor mode returns here so
            // the fallback below never runs.
            sendBlockUpdates(world, changedBlocks);
            return;
        }

        // Fallback: sigils placed on the cube walls
        // Group positions by color for proper sigil assignment
        Map<SigilBlock.SigilColor, List<BlockPos>> positionsByColor = new HashMap<>();
        // Every colour gets a list first, so the lookups below never return null.
        for (SigilBlock.SigilColor color : colors) {
            positionsByColor.put(color, new ArrayList<>());
        }

        for (BlockPos relativePos : this.cubeBlockPositions) {
            BlockPos absolutePos = this.pos.m_141952_(relativePos);
            BlockState currentState = world.m_8055_(absolutePos);

            // Only positions still holding a CubeBlock count; other blocks there are ignored.
            if (currentState.m_60734_() instanceof CubeBlock) {
                CubeBlock.CubeColor cubeColor = currentState.m_61143_(CubeBlock.COLOR);
                // Cube colours map to sigil colours (BLUE to AQUA, GREEN to BLUE, RED to ORANGE,
                // YELLOW to YELLOW); the same mapping appears in the hiding pass and
                // resolveSigilColor, so all three must change together.
                SigilBlock.SigilColor sigilColor = switch (cubeColor) {
                    case BLUE -> SigilBlock.SigilColor.AQUA;
                    case GREEN -> SigilBlock.SigilColor.BLUE;
                    case RED -> SigilBlock.SigilColor.ORANGE;
                    case YELLOW -> SigilBlock.SigilColor.YELLOW;
                };
                positionsByColor.get(sigilColor).add(relativePos);
            }
        }

        List<BlockPos> changedBlocks = new ArrayList<>();

        // First assign proper random icons to showcasedSigils list
        for (SigilBlock.SigilColor color : colors) {
            List<BlockPos> positions = positionsByColor.get(color);
            if (!positions.isEmpty()) {
                // One random cube per colour becomes the target, so the fallback yields at most
                // one target per colour, each with an icon from 1 to 15.
                BlockPos relativePos = positions.get(random.nextInt(positions.size()));
                BlockPos absolutePos = this.pos.m_141952_(relativePos);
                int icon = this.getRandomIcon(random);

                // The same object goes into both lists, so the wall spot is both what is shown and
                // what must be broken.
                SigilData data = new SigilData(relativePos, color, icon, SigilData.Placement.WALL);
                this.originalSigils.add(data);
                this.showcasedSigils.add(data);

                // Place on wall
                BlockState blockState = ModBlocks.SIGIL_BLOCK
                        .m_49966_()
                        .m_61124_(SigilBlock.COLOUR, color)
                        .m_61124_(SigilBlock.ICON, icon);

                IZonedWorld.runWithBypass(world, true, () -> {
                    world.m_46597_(absolutePos, blockState);
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                if (x != 0 || y != 0 || z != 0) {
                                    BlockPos adjacent = absolutePos.m_142082_(x, y, z);
                                    BlockState adjacentState = world.m_8055_(adjacent);

                                    if (isValidBorderTarget(adjacentState)) {
                                        world.m_46597_(adjacent, getHiddenSigilForColor(color));
                                        changedBlocks.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                });

                changedBlocks.add(absolutePos);

                // Remove this position from other color groups
                for (List<BlockPos> posList : positionsByColor.values()) {
                    posList.remove(relativePos);
                }
            }
        }

        // Any remaining cubes that aren't part of showcasedSigils should be hidden
        for (BlockPos relativePos : this.cubeBlockPositions) {
            BlockPos absolutePos = this.pos.m_141952_(relativePos);
            BlockState currentState = world.m_8055_(absolutePos);

            // Check if this cube still exists and is not part of showcasedSigils
            if (!currentState.m_60713_(ModBlocks.SIGIL_BLOCK) && currentState.m_60734_() instanceof CubeBlock) {
                // Chosen targets are already sigil blocks by now, so only the unchosen cubes reach
                // here and get hidden with their mapped colour.
                CubeBlock.CubeColor cubeColor = currentState.m_61143_(CubeBlock.COLOR);
                SigilBlock.SigilColor sigilColor = switch (cubeColor) {
                    case BLUE -> SigilBlock.SigilColor.AQUA;
                    case GREEN -> SigilBlock.SigilColor.BLUE;
                    case RED -> SigilBlock.SigilColor.ORANGE;
                    case YELLOW -> SigilBlock.SigilColor.YELLOW;
                };

                BlockState hiddenSigil = getHiddenSigilForColor(sigilColor);
                IZonedWorld.runWithBypass(world, true, () -> {
                    world.m_46597_(absolutePos, hiddenSigil);
                    for (int x = -2; x <= 2; x++) {
                        for (int y = -2; y <= 2; y++) {
                            for (int z = -2; z <= 2; z++) {
                                if (x != 0 || y != 0 || z != 0) {
                                    BlockPos adjacent = absolutePos.m_142082_(x, y, z);
                                    BlockState adjacentState = world.m_8055_(adjacent);

                                    if (isValidBorderTarget(adjacentState)) {
                                        world.m_46597_(adjacent, hiddenSigil);
                                        changedBlocks.add(adjacent);
                                    }
                                }
                            }
                        }
                    }
                });
                changedBlocks.add(absolutePos);
            }
        }

        sendBlockUpdates(world, changedBlocks);
    }

    private int getRandomIcon(Random random) {
        // nextInt(15) yields 0 to 14, so icons run from 1 to 15 and never hit 0, the hidden icon.
        return 1 + random.nextInt(15);
    }

    public void computeScheduledActions(ServerLevel world) {
        // One random source, seeded from the world's random, serves both lists so population and
        // flattening draw from one stream.
        RandomSource vaultRand = JavaRandom.ofInternal(world.m_5822_().nextLong());
        // Uses the vault's LEVEL when the world belongs to a vault, else getHighestVaultLevel.
        int vaultLevel = VaultUtils.getVault(world)
                .map(v -> v.get(Vault.LEVEL).get())
                .orElse(this.getHighestVaultLevel(world));

        // Each template is copied before populating, so the scheduled templates are not changed;
        // the copies are populated, flattened into concrete actions for the level, populated again
        // and merged.
        List<ChallengeAction<?>> success = ChallengeAction.merge(this.scheduledSuccessActions.stream()
                .map(ChallengeAction::copy)
                .peek(f -> f.onPopulate(vaultRand))
                .flatMap(f -> f.flatten(vaultRand, vaultLevel))
                .peek(f -> f.onPopulate(vaultRand))
                .collect(Collectors.toList()));
        // The result is merged into successActions instead of replacing it, so actions from
        // earlier calls remain.
        ChallengeAction.merge(this.successActions, success);

        List<ChallengeAction<?>> fail = ChallengeAction.merge(this.scheduledFailureActions.stream()
                .map(ChallengeAction::copy)
                .peek(f -> f.onPopulate(vaultRand))
                .flatMap(f -> f.flatten(vaultRand, vaultLevel))
                .peek(f -> f.onPopulate(vaultRand))
                .collect(Collectors.toList()));
        ChallengeAction.merge(this.failureActions, fail);

        // Clearing the templates keeps a second call from adding the same actions twice.
        this.scheduledSuccessActions.clear();
        this.scheduledFailureActions.clear();
    }

    private void endChallenge(ServerLevel world, boolean success) {
        // The phase is set first; once it leaves SELECTING, the mine listener ignores further
        // breaks.
        this.phase = success ? Phase.COMPLETED : Phase.FAILED;

        if (success) {
            ServerVaults.get(world).ifPresent(vault -> {
                // The event gets the world-space zone; this path is only reached from the mine
                // listener, which already required zone to be non-null.
                CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(vault, world, this.players, this, this.pos, this.zone.offset(this.pos));
            });
        } else {
            this.invokeFailEvent(world);
        }

        List<BlockPos> changed = new ArrayList<>();
        // On failure the showcased sigils are shown again with their icons, so players see what
        // was expected.
        if (!success) {
            for (SigilData sigilData : this.showcasedSigils) {
                applySigilState(world, sigilData, false, changed);
            }
        }

        // Clearing the predicate lifts the zone's break restriction for both outcomes.
        if (this.zoneId >= 0) {
            getWorldZone(world.m_142572_()).ifPresent(zone -> {
                zone.setAllowedBlockPredicate(null);
            });
        }

        // Scheduled actions are resolved before the outcome handlers run, since those only iterate
        // successActions and failureActions.
        this.computeScheduledActions(world);
        sendBlockUpdates(world, changed);

        if (success) {
            this.onChallengeCompleted(world);
            // Only success starts OPEN_GATE here; on failure onTick opens the gate after the
            // spawner completes.
            this.animation.onStart(MemoryAnimation.State.OPEN_GATE);
        } else {
            this.onChallengeFailed(world);
        }
    }

    private void onChallengeCompleted(ServerLevel world) {
        // Each outcome handler makes its own random source from the world random, shared by all
        // its actions.
        RandomSource vaultRand = JavaRandom.ofInternal(world.m_5822_().nextLong());
        for (ChallengeAction<?> action : this.successActions) {
            action.onActivate(world, this, vaultRand);
        }

        world.m_5594_(null, pos, ModSounds.PUZZLE_COMPLETION_MAJOR, SoundSource.MASTER, 0.6F, 1.0F);
    }

    private void onChallengeFailed(ServerLevel world) {
        RandomSource vaultRand = JavaRandom.ofInternal(world.m_5822_().nextLong());
        for (ChallengeAction<?> action : this.failureActions) {
            action.onActivate(world, this, vaultRand);
        }

        // Failure actions run before the guardians spawn at pos; spawner completion then drives
        // the FAILED phase in onTick.
        this.spawner.onSpawn(world, this.pos);
        world.m_5594_(null, pos, ModSounds.PUZZLE_COMPLETION_FAIL, SoundSource.MASTER, 0.6F, 1.0F);
    }

    private void onConcreteBlockMined(ServerLevel world, BlockPos pos, Player player) {
    }

    /**
     * Called once when MEMORISING ends; only showcased sigils are hidden, which in fallback mode
     * are the targets themselves.
     */
    private void hideSigils(ServerLevel world) {
        List<BlockPos> changedBlocks = new ArrayList<>();
        for (SigilData sigilData : this.showcasedSigils) {
            applySigilState(world, sigilData, true, changedBlocks);
        }
        sendBlockUpdates(world, changedBlocks);
    }

    private void applySigilState(ServerLevel world, SigilData sigilData, boolean hidden, Collection<BlockPos> changedBlocks) {
        // FLOOR entries take the flat 5x5 path; every other entry gets the same 5x5x5 border sweep
        // as randomizeSigils.
        if (sigilData.getPlacement() == SigilData.Placement.FLOOR) {
            applyFloorSigil(world, sigilData, hidden, changedBlocks);
            return;
        }

        BlockPos absolutePos = this.pos.m_141952_(sigilData.position);
        // Hidden means icon 0 in the same colour; shown means the stored icon.
        BlockState sigilState = hidden ? getHiddenSigilForColor(sigilData.getColor())
                : ModBlocks.SIGIL_BLOCK.m_49966_()
                    .m_61124_(SigilBlock.COLOUR, sigilData.getColor())
                    .m_61124_(SigilBlock.ICON, sigilData.icon);
        // The border is always the icon-0 form whether the centre is shown or hidden, and only
        // CONCRETES blocks are touched, so borders already turned into sigils keep their current
        // state.
        BlockState borderState = getHiddenSigilForColor(sigilData.getColor());

        IZonedWorld.runWithBypass(world, true, () -> {
            world.m_46597_(absolutePos, sigilState);
            for (int x = -2; x <= 2; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -2; z <= 2; z++) {
                        if (x != 0 || y != 0 || z != 0) {
                            BlockPos adjacent = absolutePos.m_142082_(x, y, z);
                            BlockState adjacentState = world.m_8055_(adjacent);
                            if (isValidBorderTarget(adjacentState)) {
                                world.m_46597_(adjacent, borderState);
                                changedBlocks.add(adjacent);
                            }
                        }
                    }
                }
            }
        });
        changedBlocks.add(absolutePos);
    }

    private void applyFloorSigil(ServerLevel world, SigilData sigilData, boolean hidden, Collection<BlockPos> changedBlocks) {
        BlockPos centerPos = this.pos.m_141952_(sigilData.position);
        // The centre keeps its colour and only switches its icon between 0 and the stored one.
        BlockState centerState = ModBlocks.SIGIL_BLOCK.m_49966_()
            .m_61124_(SigilBlock.COLOUR, sigilData.getColor())
            .m_61124_(SigilBlock.ICON, hidden ? 0 : sigilData.getIcon());

        IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(centerPos, centerState));
        changedBlocks.add(centerPos);

        BlockState borderState = getHiddenSigilForColor(sigilData.getColor());
        // World positions of every floor sigil centre, so neighbouring centres are not
        // overwritten.
        Set<BlockPos> floorCenters = getFloorCenters();

        // Restrict modifications to a 5x5 floor area centered around this sigil.
        for (int dx = -2; dx <= 2; dx++) {
            // Unlike the wall sweep, each tile in the 5x5 layer at the centre's height is replaced
            // whatever its current block, except the centre and other floor centres; a centre at
            // x=10, z=10 covers x and z from 8 to 12.
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue; // center tile handled above
                }

                BlockPos target = centerPos.m_142082_(dx, 0, dz);
                if (floorCenters.contains(target)) {
                    continue; // don't overwrite other sigils neighboring this one
                }

                final BlockPos finalTarget = target;
                final BlockState finalState = borderState;
                IZonedWorld.runWithBypass(world, true, () -> world.m_46597_(finalTarget, finalState));
                changedBlocks.add(finalTarget);
            }
        }
    }

    private Set<BlockPos> getFloorCenters() {
        // Rebuilt on each call from floorSigils, offset by pos.
        return this.floorSigils.stream()
                .map(data -> this.pos.m_141952_(data.position))
                .collect(Collectors.toSet());
    }

    public static void sendBlockUpdates(ServerLevel world, Collection<BlockPos> blocks) {
        // An empty collection schedules nothing.
        if (blocks.isEmpty()) return;

        ServerChunkCache chunkSource = world.m_7726_();
        // Blocks are grouped into their chunks, so each chunk is handled once however many blocks
        // changed in it.
        Set<ChunkPos> chunkPosList = blocks.stream().map(ChunkPos::new).collect(Collectors.toSet());
        // The work is queued as a TickTask stamped one past m_129921_ instead of running now;
        // blocks is captured by reference, so callers must not change the collection afterwards.
        world.m_142572_().m_6937_(new TickTask(world.m_142572_().m_129921_() + 1, () -> {
            for (ChunkPos pair : chunkPosList) {
                // For each player returned for the chunk, m_6522_ is called with the chunk's
                // coordinates and then callUpdateChunkTracking runs for that player.
                chunkSource.f_8325_.m_183262_(pair, false).forEach((player) -> {
                    world.m_6522_(pair.f_45578_, pair.f_45579_, ChunkStatus.f_62326_, true);
                    ((AccessorChunkMap) chunkSource.f_8325_).callUpdateChunkTracking(player,
                            pair, new MutableObject<>(), false, true);
                });
            }

            // After the chunk pass, each block position is passed to m_8450_ one by one.
            blocks.forEach(pos -> chunkSource.m_8450_(pos));
        }));
    }

    /**
     * Icon 0 is the hidden form: isAllowedSigil rejects it and the mine listener cancels breaks on
     * it.
     */
    private BlockState getHiddenSigilForColor(SigilBlock.SigilColor color) {
        return ModBlocks.SIGIL_BLOCK.m_49966_()
            .m_61124_(SigilBlock.COLOUR, color)
            .m_61124_(SigilBlock.ICON, 0);
    }

    /**
     * Falls through to AQUA when the block is neither a cube nor a sigil with a COLOUR property,
     * such as an empty cube position.
     */
    private SigilBlock.SigilColor resolveSigilColor(BlockState state) {
        if (state.m_60734_() instanceof CubeBlock) {
            CubeBlock.CubeColor cubeColor = state.m_61143_(CubeBlock.COLOR);
            return switch (cubeColor) {
                case BLUE -> SigilBlock.SigilColor.AQUA;
                case GREEN -> SigilBlock.SigilColor.BLUE;
                case RED -> SigilBlock.SigilColor.ORANGE;
                case YELLOW -> SigilBlock.SigilColor.YELLOW;
            };
        }

        if (state.m_60713_(ModBlocks.SIGIL_BLOCK) && state.m_61138_(SigilBlock.COLOUR)) {
            return state.m_61143_(SigilBlock.COLOUR);
        }

        return SigilBlock.SigilColor.AQUA;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Extends the base tag; if the base returns empty, nothing below is written.
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            // memoryTimeSeconds and the animation are not written, only the remaining ticks.
            nbt.m_128405_("ticksRemaining", this.initialRememberTicks);

            // Serialize runtime state
            CompoundTag cubePositions = new CompoundTag();
            // Lists are stored as a compound with keys pos0, pos1 and so on plus a size entry; a
            // position the adapter can't write leaves a gap that readNbt skips.
            for (int i = 0; i < this.cubeBlockPositions.size(); i++) {
                int finalI = i;
                Adapters.BLOCK_POS.writeNbt(this.cubeBlockPositions.get(i)).ifPresent(tag -> cubePositions.m_128365_("pos" + finalI, tag));
            }
            cubePositions.m_128405_("size", this.cubeBlockPositions.size());
            nbt.m_128365_("cubeBlockPositions", cubePositions);

            CompoundTag floorPositions = new CompoundTag();
            for (int i = 0; i < this.floorBlockPositions.size(); i++) {
                final int index = i;
                Adapters.BLOCK_POS.writeNbt(this.floorBlockPositions.get(i))
                        .ifPresent(tag -> floorPositions.m_128365_("pos" + index, tag));
            }
            floorPositions.m_128405_("size", this.floorBlockPositions.size());
            nbt.m_128365_("floorBlockPositions", floorPositions);

            // Serialize sigils
            CompoundTag originalSigilsTag = new CompoundTag();
            // Each sigil is a compound with pos, colour by serialised name, icon, mined and
            // placement, under keys sigil0, sigil1 and so on.
            for (int i = 0; i < this.originalSigils.size(); i++) {
                SigilData data = this.originalSigils.get(i);
                CompoundTag sigil = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(data.position).ifPresent(tag -> sigil.m_128365_("pos", tag));
                sigil.m_128359_("color", data.color.m_7912_());
                sigil.m_128405_("icon", data.icon);
                sigil.m_128379_("mined", data.hasMined());
                sigil.m_128359_("placement", data.placement.name());
                originalSigilsTag.m_128365_("sigil" + i, sigil);
            }
            originalSigilsTag.m_128405_("size", this.originalSigils.size());
            nbt.m_128365_("originalSigils", originalSigilsTag);

            CompoundTag showcasedSigilsTag = new CompoundTag();
            for (int i = 0; i < this.showcasedSigils.size(); i++) {
                SigilData data = this.showcasedSigils.get(i);
                CompoundTag sigil = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(data.position).ifPresent(tag -> sigil.m_128365_("pos", tag));
                sigil.m_128359_("color", data.color.m_7912_());
                sigil.m_128405_("icon", data.icon);
                sigil.m_128359_("placement", data.placement.name());
                sigil.m_128379_("mined", data.hasMined());
                showcasedSigilsTag.m_128365_("sigil" + i, sigil);
            }
            showcasedSigilsTag.m_128405_("size", this.showcasedSigils.size());
            nbt.m_128365_("showcasedSigils", showcasedSigilsTag);

            CompoundTag floorSigilsTag = new CompoundTag();
            for (int i = 0; i < this.floorSigils.size(); i++) {
                SigilData data = this.floorSigils.get(i);
                CompoundTag sigil = new CompoundTag();
                Adapters.BLOCK_POS.writeNbt(data.position).ifPresent(tag -> sigil.m_128365_("pos", tag));
                sigil.m_128359_("color", data.color.m_7912_());
                sigil.m_128405_("icon", data.icon);
                sigil.m_128359_("placement", data.placement.name());
                sigil.m_128379_("mined", data.hasMined());
                floorSigilsTag.m_128365_("sigil" + i, sigil);
            }
            floorSigilsTag.m_128405_("size", this.floorSigils.size());
            nbt.m_128365_("floorSigils", floorSigilsTag);

            // Stored under spawner; readNbt only reads it back when that key is present.
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));

            // Store current and scheduled actions
            ACTIONS.writeNbt(this.successActions.toArray(ChallengeAction<?>[]::new)).ifPresent(tag -> nbt.m_128365_("successActions", tag));
            ACTIONS.writeNbt(this.failureActions.toArray(ChallengeAction<?>[]::new)).ifPresent(tag -> nbt.m_128365_("failureActions", tag));
            ACTIONS.writeNbt(this.scheduledSuccessActions.toArray(ChallengeAction<?>[]::new)).ifPresent(tag -> nbt.m_128365_("scheduledSuccessActions", tag));
            ACTIONS.writeNbt(this.scheduledFailureActions.toArray(ChallengeAction<?>[]::new)).ifPresent(tag -> nbt.m_128365_("scheduledFailureActions", tag));

            // A missing phase tag reads back as IDLE.
            PHASE.asNullable().writeNbt(this.phase).ifPresent(tag -> nbt.m_128365_("phase", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // A missing or unreadable zone becomes null, which stops the mine listener from handling
        // any break.
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);

        if (nbt.m_128441_("spawner")) {
            this.spawner.readNbt(nbt.m_128469_("spawner"));
        }

        this.initialRememberTicks = nbt.m_128451_("ticksRemaining");

        // Deserialize cube block positions
        this.cubeBlockPositions.clear();
        // Each list is cleared first, so a tag without the key leaves it empty instead of keeping
        // old entries.
        if (nbt.m_128441_("cubeBlockPositions")) {
            CompoundTag cubePositions = nbt.m_128469_("cubeBlockPositions");
            int size = cubePositions.m_128451_("size");
            // Reads exactly size entries; entries that fail to read are dropped, so the list may
            // come back shorter.
            for (int i = 0; i < size; i++) {
                Adapters.BLOCK_POS.readNbt(cubePositions.m_128423_("pos" + i)).ifPresent(this.cubeBlockPositions::add);
            }
        }

        this.floorBlockPositions.clear();
        if (nbt.m_128441_("floorBlockPositions")) {
            CompoundTag floorPositions = nbt.m_128469_("floorBlockPositions");
            int size = floorPositions.m_128451_("size");
            for (int i = 0; i < size; i++) {
                Adapters.BLOCK_POS.readNbt(floorPositions.m_128423_("pos" + i))
                        .ifPresent(this.floorBlockPositions::add);
            }
        }

        // Deserialize original sigils
        this.originalSigils.clear();
        if (nbt.m_128441_("originalSigils")) {
            CompoundTag originalSigilsTag = nbt.m_128469_("originalSigils");
            int size = originalSigilsTag.m_128451_("size");
            for (int i = 0; i < size; i++) {
                CompoundTag sigil = originalSigilsTag.m_128469_("sigil" + i);
                String colorStr = sigil.m_128461_("color");
                int icon = sigil.m_128451_("icon");
                String placementStr = sigil.m_128461_("placement");
                // Missing or unknown placement defaults to WALL for these two lists and to FLOOR
                // for floorSigils.
                SigilData.Placement placement = SigilData.Placement.WALL;
                if (!placementStr.isEmpty()) {
                    try {
                        placement = SigilData.Placement.valueOf(placementStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                SigilData.Placement finalPlacement = placement;
                Adapters.BLOCK_POS.readNbt(sigil.m_128423_("pos")).ifPresent(position -> {
                    // An unknown colour name falls back to AQUA instead of dropping the sigil.
                    SigilBlock.SigilColor color = SigilBlock.byName(colorStr).orElse(SigilBlock.SigilColor.AQUA);
                    SigilData data = new SigilData(position, color, icon, finalPlacement);
                    // mined is restored, so a reloaded SELECTING phase still knows which targets
                    // were found.
                    data.setHasMined(sigil.m_128471_("mined"));
                    this.originalSigils.add(data);
                });
            }
        }

        // Deserialize showcased sigils
        this.showcasedSigils.clear();
        if (nbt.m_128441_("showcasedSigils")) {
            CompoundTag showcasedSigilsTag = nbt.m_128469_("showcasedSigils");
            int size = showcasedSigilsTag.m_128451_("size");
            for (int i = 0; i < size; i++) {
                CompoundTag sigil = showcasedSigilsTag.m_128469_("sigil" + i);
                String colorStr = sigil.m_128461_("color");
                int icon = sigil.m_128451_("icon");
                String placementStr = sigil.m_128461_("placement");
                SigilData.Placement placement = SigilData.Placement.WALL;
                if (!placementStr.isEmpty()) {
                    try {
                        placement = SigilData.Placement.valueOf(placementStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                SigilData.Placement finalPlacement = placement;
                Adapters.BLOCK_POS.readNbt(sigil.m_128423_("pos")).ifPresent(position -> {
                    SigilBlock.SigilColor color = SigilBlock.byName(colorStr).orElse(SigilBlock.SigilColor.AQUA);
                    SigilData data = new SigilData(position, color, icon, finalPlacement);
                    data.setHasMined(sigil.m_128471_("mined"));
                    this.showcasedSigils.add(data);
                });
            }
        }

        this.floorSigils.clear();
        if (nbt.m_128441_("floorSigils")) {
            CompoundTag floorSigilsTag = nbt.m_128469_("floorSigils");
            int size = floorSigilsTag.m_128451_("size");
            for (int i = 0; i < size; i++) {
                CompoundTag sigil = floorSigilsTag.m_128469_("sigil" + i);
                String colorStr = sigil.m_128461_("color");
                int icon = sigil.m_128451_("icon");
                String placementStr = sigil.m_128461_("placement");
                SigilData.Placement placement = SigilData.Placement.FLOOR;
                if (!placementStr.isEmpty()) {
                    try {
                        placement = SigilData.Placement.valueOf(placementStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                SigilData.Placement finalPlacement = placement;
                Adapters.BLOCK_POS.readNbt(sigil.m_128423_("pos")).ifPresent(position -> {
                    SigilBlock.SigilColor color = SigilBlock.byName(colorStr).orElse(SigilBlock.SigilColor.AQUA);
                    SigilData data = new SigilData(position, color, icon, finalPlacement);
                    data.setHasMined(sigil.m_128471_("mined"));
                    this.floorSigils.add(data);
                });
            }
        }

        // Deserialize actions
        this.successActions.clear();
        this.failureActions.clear();
        this.scheduledSuccessActions.clear();
        this.scheduledFailureActions.clear();

        ACTIONS.readNbt(nbt.m_128423_("successActions")).ifPresent(actions -> this.successActions.addAll(Arrays.asList(actions)));
        ACTIONS.readNbt(nbt.m_128423_("failureActions")).ifPresent(actions -> this.failureActions.addAll(Arrays.asList(actions)));
        ACTIONS.readNbt(nbt.m_128423_("scheduledSuccessActions")).ifPresent(actions -> this.scheduledSuccessActions.addAll(Arrays.asList(actions)));
        ACTIONS.readNbt(nbt.m_128423_("scheduledFailureActions")).ifPresent(actions -> this.scheduledFailureActions.addAll(Arrays.asList(actions)));

        this.phase = PHASE.readNbt(nbt.m_128423_("phase")).orElse(Phase.IDLE);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // While guardians are active the objectives stay hidden; they return once the spawner
        // completes.
        if (this.phase == Phase.FAILED) {
            return this.spawner.isCompleted();
        }

        // Otherwise objectives are hidden only while memorising and selecting.
        return this.phase != Phase.MEMORISING && this.phase != Phase.SELECTING;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        super.onRender(context);
        // The base overlay still draws in IDLE; only this manager's overlay is skipped.
        if (this.phase == Phase.IDLE) return;

        Component txt = null;
        // MEMORISING shows a live countdown and SELECTING a fixed instruction; STARTING and
        // COMPLETED return with no overlay, and FAILED continues.
        if (this.phase == Phase.MEMORISING) {
            int secondsLeft = this.getSecondsRemaining();
            txt = new TextComponent("Remember the sigils: " + secondsLeft + "s").m_130940_(ChatFormatting.WHITE);
        } else if (this.phase == Phase.SELECTING) {
            txt = new TextComponent("Break the sigils which you remember seeing!").m_130940_(ChatFormatting.WHITE);
        } else {
            if (this.phase != Phase.FAILED) return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        int midX = context.getWidth() / 2;
        // During FAILED the bar shows the spawner's current health as a share of its total until
        // the spawner completes; afterwards nothing is drawn.
        if (this.phase == Phase.FAILED && !this.spawner.isCompleted()) {
            context.push();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            context.setShaderTexture(HUD);
            double progress = this.spawner.getCurrentHealth() / this.spawner.getTotalHealth();
            this.renderProgressBar(context,
                    HUD,
                    progress,
                    new TextComponent("Memory failed, you have angered the guardians!")
                            .m_130940_(ChatFormatting.WHITE));
            context.pop();
        } else if (this.phase != Phase.FAILED && txt != null) {
            context.push();
            // The box is the text width plus 10 pixels of padding on each side, centred on midX;
            // text 180 wide gives a 200-wide box starting 100 left of centre, 30 down and 20 tall.
            int s = 10;
            int textWidth = font.m_92852_(txt);
            int w = textWidth + 2 * s;
            context.fill(midX - w / 2, 30, w, 20, Integer.MIN_VALUE);
            context.renderText(txt, midX, 35.f, true, false, 16777215, true);
            context.pop();
        }
    }

    public int getSecondsRemaining() {
        // Integer division rounds down, so 159 ticks shows 7s.
        return Math.max(0, this.initialRememberTicks / 20);
    }

    /**
     * Listed in lifecycle order; COMPLETED and FAILED are final and lead to deletion.
     */
    public enum Phase {
        IDLE,
        STARTING,
        MEMORISING,
        SELECTING,
        COMPLETED,
        FAILED
    }

    /**
     * One sigil: position relative to pos, colour, icon and where it sits; only hasMined changes
     * after construction.
     */
    public static class SigilData {
        public final BlockPos position;
        @Getter
        public final SigilBlock.SigilColor color;
        @Getter
        public final int icon;
        /**
         * Set by the mine listener when the correct block is broken; saved under mined.
         */
        @Setter
        public boolean hasMined = false;
        /**
         * Picks between the border sweep and the flat 5x5 path in applySigilState.
         */
        @Getter
        private final Placement placement;

        public SigilData(BlockPos position, SigilBlock.SigilColor color, int icon, Placement placement) {
            this.position = position;
            this.color = color;
            this.icon = icon;
            this.placement = placement;
        }

        public boolean hasMined() {
            return this.hasMined;
        }

        /**
         * Stored by name in NBT; a name that no longer matches falls back to the list's default on
         * reading.
         */
        public enum Placement {
            WALL,
            FLOOR
        }
    }
}
