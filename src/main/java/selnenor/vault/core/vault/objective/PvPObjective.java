/*
 * Runs a PvP race vault. Once a join leaves at least two runners, a countdown of COUNTDOWN_TICKS
 * starts. When it runs out, runners are sent to distinct random rooms of the grid layout and get
 * GRACE_PERIOD ticks of cancelled damage. State lives in data fields (START_TICK,
 * COUNTDOWN_FINISHED, GRACE_TICKS) marked for disk and client; the handlers registered in
 * initServer and teleportRunners read and write them, while tickServer and tickListener advance
 * the countdown and grace timers. When a runner leaves, either everyone else fails (the leaver had
 * completed) or the single runner left wins a trophy, and the objective draws nothing on screen.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.block.item.PvPTrophyItem;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.number.LegacySegmentedIntAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.IntList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.ClassicCircleLayout;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.ClassicPolygonLayout;
import selnenor.vault.core.world.generator.layout.ClassicSpiralLayout;
import selnenor.vault.core.world.generator.layout.DIYVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class PvPObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("pvp_race", Objective.class).with(Version.v1_38, PvPObjective::new);

    /**
     * Starts from the base Objective fields, so the keys below are added on top of them.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<Long> START_TICK = FieldKey.of("start_tick", Long.class)
            .with(Version.v1_38, Adapters.LONG, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * A Void flag: only its presence matters, tested with has() and set once with
     * set(COUNTDOWN_FINISHED), after which it stays set.
     */
    public static final FieldKey<Void> COUNTDOWN_FINISHED = FieldKey.of("countdown_finished", Void.class)
            .with(Version.v1_38, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Compared in tickServer against the current world.m_46467_() value minus START_TICK.
     */
    public static final int COUNTDOWN_TICKS = 2400; // 120 seconds
    /**
     * Remaining grace per player, keyed by player UUID; the presence of an entry is what the
     * damage handler registered in teleportRunners checks.
     */
    public static final FieldKey<GraceMap> GRACE_TICKS = FieldKey.of("grace_ticks", GraceMap.class)
            .with(Version.v1_38, CompoundAdapter.of(GraceMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * With the decrement in tickListener, 600 counts down to 0 over 600 listener ticks and the
     * entry is removed on the next one, so damage stays cancelled for 601 ticks.
     */
    public static final int GRACE_PERIOD = 600;

    /**
     * Starts with an empty map so every get(GRACE_TICKS) in the handlers and tick methods finds a
     * value.
     */
    protected PvPObjective() {
        this.set(GRACE_TICKS, new GraceMap());
    }

    public static PvPObjective create() {
        return new PvPObjective();
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {

        // Each handler is registered with this objective as owner and returns early for other
        // vaults or for listeners that are not runners.
        CommonEvents.LISTENER_JOIN.register(this, data -> {
            if (data.getVault() != vault) return;

            Listener listener = data.getListener();
            if (!(listener instanceof Runner runner)) return;

            long runnerCount = vault.get(Vault.LISTENERS).getAll(Runner.class).size();

            // Once the countdown has finished, place the start trapdoors again for the joining runner.
            if (has(COUNTDOWN_FINISHED)) {
                Object portalLogic = vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);
                if (portalLogic instanceof ClassicPortalLogic logic) {
                    logic.placeStartTrapdoors(world, vault);
                }
            }

            // START_TICK is written only once: the first join that sees two or more runners starts
            // the countdown, and later joins leave it unchanged.
            if (runnerCount >= 2 && !has(START_TICK)) {
                set(START_TICK, world.m_46467_());
            }

            // Add pvp protection
            runner.getPlayer().ifPresent(player -> ModEffects.PVP_PROTECTION.addTo(player, 0));
        });

        // Mining in the start room is cancelled unless the player's m_7500_() is true; the world
        // check leaves mining in other worlds alone.
        CommonEvents.PLAYER_MINE.register(this, event -> {
            if (event.getWorld() != world) return;
            if (event.getPlayer().m_7500_()) return;

            BlockPos pos = event.getPos();
            if (VaultUtils.isInStartRoom(pos)) {
                event.setCanceled(true);
            }
        });

        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() != vault) return;

            Listener listener = data.getListener();
            if (!(listener instanceof Runner leaving)) return;

            StatCollector statCollector = vault.get(Vault.STATS).get(leaving.getId());

            // A missing StatCollector counts as not completed.
            boolean completed = statCollector != null && statCollector.getCompletion() == Completion.COMPLETED;
            // Copied into a new list so the remove calls in the loops below do not change the
            // collection being iterated.
            List<Runner> remaining = new ArrayList<>(vault.get(Vault.LISTENERS).getAll(Runner.class));

            // The leaver finished the race, so every other runner is marked FAILED and removed.
            if (completed) {
                for (Runner runner : remaining) {
                    StatCollector stats = vault.get(Vault.STATS).get(runner.getId());

                    if (stats != null) {
                        stats.set(StatCollector.COMPLETION, Completion.FAILED);
                    }

                    vault.get(Vault.LISTENERS).remove(world, vault, runner);
                }
            }

            else if (remaining.size() == 1){
                Runner winner = remaining.get(0);
                StatCollector stats = vault.get(Vault.STATS).get(winner.getId());

                if (stats != null) {
                    stats.set(StatCollector.COMPLETION, Completion.COMPLETED);
                    winner.getPlayer().ifPresent(winnerPlayer -> {
                        stats.get(StatCollector.REWARD)
                                .add(PvPTrophyItem.create(winnerPlayer, vault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME)));
                    });
                }

                VaultMod.LOGGER.info("Last player {} remaining in PvP vault, declaring winner", winner.getId());
                vault.get(Vault.LISTENERS).remove(world, vault, winner);
            }

            get(GRACE_TICKS).remove(leaving.getId());
            // The leaver's grace entry is dropped first, then its PVP_PROTECTION effect is removed
            // if its player is present.
            leaving.getPlayer().ifPresent(serverPlayer -> {
                serverPlayer.m_21195_(ModEffects.PVP_PROTECTION);
            });

        });

        // The base setup runs after these handlers are registered.
        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {

        // This only runs between the countdown's start and its end. Example: with START_TICK 1000,
        // elapsed reaches 2400 at m_46467_() 3400 and the runners are moved.
        if (has(START_TICK) && !has(COUNTDOWN_FINISHED)) {
            long elapsed = world.m_46467_() - get(START_TICK);

            if (elapsed >= COUNTDOWN_TICKS) {
                // COUNTDOWN_FINISHED is set even when teleportRunners returns early for a non-grid
                // generator or layout, so the teleport is attempted only once.
                this.teleportRunners(world, vault);
                set(COUNTDOWN_FINISHED);
            }
        }

        super.tickServer(world, vault);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // A runner whose priority for this objective is negative gets it added here, so every
        // runner ticked by the vault ends up tracking it.
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        // Each tick takes one off the runner's grace counter until it reaches 0.
        if (get(GRACE_TICKS).containsKey(listener.getId())) {
            int ticks = get(GRACE_TICKS).get(listener.getId());

            if (ticks <= 0) {
                get(GRACE_TICKS).remove(listener.getId());
                // Removing the entry stops the damage cancel from teleportRunners, so damage
                // resumes when grace ends.
                CommonEvents.release(listener.getId());
            } else {
                get(GRACE_TICKS).put(listener.getId(), ticks - 1);
            }
        }

        super.tickListener(world, vault, listener);
    }

    /**
     * Picks one distinct room cell per runner inside the square given by getVaultRadius. It then
     * builds that cell, drops the runner on the first matching block found going down, and starts
     * that runner's damage grace.
     */
    private void teleportRunners(VirtualWorld world, Vault vault) {
        if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator gridGenerator)) return;

        VaultLayout layout = gridGenerator.get(GridGenerator.LAYOUT);
        if (!(layout instanceof VaultGridLayout gridLayout)) return;

        int cellX = gridGenerator.get(GridGenerator.CELL_X);
        int cellZ = gridGenerator.get(GridGenerator.CELL_Z);

        BlockPos start = BlockPos.f_121853_;
        Object portalLogic = vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);
        if (portalLogic instanceof ClassicPortalLogic logic) {
            start = logic.getPlayerStartPos(vault).orElse(start);
        }

        Direction direction = vault.get(Vault.WORLD).get(WorldManager.FACING);

        List<BlockPos> positions = new ArrayList<>();
        // Caps the random tries. If too few room cells lie in range, positions ends up shorter
        // than playerCount and the runners past it are not moved.
        int maxAttempts = 1000;
        int playerCount = vault.get(Vault.LISTENERS).getAll(Runner.class).size();

        // Get the radius of the vault in rooms
        int radius = getVaultRadius(gridLayout, vault);

        VaultMod.LOGGER.info(gridLayout);
        VaultMod.LOGGER.info("PvP teleport radius: {} rooms", radius);

        while (positions.size() < playerCount && maxAttempts-- > 0) {
            // nextInt(2r+1) - r yields -r to r; with radius 6, nextInt(13) gives 0 to 12, so x
            // spans -6 to 6. A radius of 0 only yields (0,0), which is skipped, so all 1000 tries
            // are spent and nobody is moved.
            int x = world.m_5822_().nextInt(radius * 2 + 1) - radius;
            int z = world.m_5822_().nextInt(radius * 2 + 1) - radius;

            // Don't put anyone on start room
            if (x == 0 && z == 0) continue;

            RegionPos regionPos = RegionPos.of(x, z, cellX, cellZ);

            // Only cells whose PieceType is ROOM are accepted; any other type is retried.
            VaultLayout.PieceType type = gridLayout.getType(vault, regionPos);
            if (type != VaultLayout.PieceType.ROOM) continue;

            // Stored as cell indices in x and z with y 0, so contains() rejects a cell already
            // picked.
            BlockPos pos = new BlockPos(x, 0, z);

            if (positions.contains(pos)) continue;

            positions.add(pos);
        }

        int index = 0;

        // Runners without a present player are skipped without using up a position, so positions
        // go to online runners in listener order.
        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            ServerPlayer player = runner.getPlayer().orElse(null);

            if (player == null) continue;
            if (index >= positions.size()) break;

            BlockPos pos = positions.get(index++);

            // The room is built before the runner arrives (rooms build around the runners).
            gridGenerator.generateNow(vault, world, RegionPos.of(pos.m_123341_(), pos.m_123343_(), cellX, cellZ));

            // Turns the cell index into the block at the cell's centre: with cellX 47 and cell x
            // 2, x = 94 + 23 = 117.
            int x = pos.m_123341_() * cellX + (cellX / 2);
            int z = pos.m_123343_() * cellZ + (cellZ / 2);
            int y = 33;

            // Checks the block below the candidate height; the loop lowers y until that block's
            // material passes m_76333_() or y reaches world.m_141937_().
            BlockPos bluestone = new BlockPos(x, y - 1, z);

            while (y > world.m_141937_() && !world.m_8055_(bluestone).m_60767_().m_76333_()) {
                y--;
                bluestone = bluestone.m_7495_();
            }

            // Centred on the block with +0.5 and placed at y + 1.
            Vec3 vecPos = new Vec3(x + 0.5, y + 1, z + 0.5);

            VaultMod.LOGGER.info("Teleporting runner {} to {}", player.m_7755_().getString(), vecPos);

            // Faces the vault's FACING direction, using its m_122435_() value as the first
            // rotation component.
            VaultUtils.moveTo(world, player, vecPos, new Vec2(direction.m_122435_(), 0));

            get(GRACE_TICKS).put(player.m_142081_(), GRACE_PERIOD);

            // Damage to this player is cancelled while their grace entry remains.
            CommonEvents.ENTITY_DAMAGE.register(this, event -> {
                // One handler is registered per teleported player. It stays registered after grace
                // ends but only cancels damage while that player's GRACE_TICKS entry exists.
                if (event.getEntity().equals(player) && get(GRACE_TICKS).containsKey(player.m_142081_())) {
                    event.setCanceled(true);
                }
            });
        }
    }

    /**
     * Returns the half-width, in grid cells, of the square teleportRunners samples from, as a
     * layout size value times (TUNNEL_SPAN + 1). A branch whose size field is absent falls through
     * to the later checks.
     */
    private int getVaultRadius(VaultGridLayout layout, Vault vault) {
        int radius;

        // ClassicSpiralLayout has HALF_LENGTH and TUNNEL_SPAN fields
        if (layout instanceof ClassicSpiralLayout spiralLayout &&
                spiralLayout.has(ClassicSpiralLayout.HALF_LENGTH)) {

            int tunnelSpan = spiralLayout.get(ClassicInfiniteLayout.TUNNEL_SPAN);
            int halfLength = spiralLayout.get(ClassicSpiralLayout.HALF_LENGTH);

            // Example: HALF_LENGTH 3 and TUNNEL_SPAN 2 give a radius of 9.
            radius = halfLength * (tunnelSpan + 1);
        }

        else if (layout instanceof ClassicCircleLayout circleLayout && circleLayout.has(ClassicCircleLayout.RADIUS)) {

            int tunnelSpan = circleLayout.get(ClassicInfiniteLayout.TUNNEL_SPAN);
            int circleRadius = circleLayout.get(ClassicCircleLayout.RADIUS);

            radius = circleRadius * (tunnelSpan + 1);
        }

        else if (layout instanceof ClassicPolygonLayout polygonLayout && polygonLayout.has(ClassicPolygonLayout.VERTICES)) {

            IntList vertices = polygonLayout.get(ClassicPolygonLayout.VERTICES);
            int maxVertex = 0;

            for (int i = 0; i < vertices.size(); i++) {
                // Takes the largest absolute vertex value: vertices -4, 2, 5 and -1 give 5, and
                // with TUNNEL_SPAN 1 the radius is 10.
                maxVertex = Math.max(maxVertex, Math.abs(vertices.get(i)));
            }

            int tunnelSpan = polygonLayout.get(ClassicInfiniteLayout.TUNNEL_SPAN);
            radius = maxVertex * (tunnelSpan + 1);
        }

        else if (layout instanceof ArchitectVaultLayout architectLayout) {

            int roomCount = architectLayout.get(ArchitectVaultLayout.ROOM_ENTRIES).getTotalCount();
            int tunnelSpan = architectLayout.get(ArchitectVaultLayout.TUNNEL_SPAN);

            // Estimate the radius based on a spiral pattern
            radius = estimateSpiralRadius(roomCount, tunnelSpan);
        }

        else if (layout instanceof DIYVaultLayout diyLayout) {

            int roomCount = diyLayout.get(DIYVaultLayout.ROOM_ENTRIES).getTotalCount();
            int tunnelSpan = diyLayout.get(DIYVaultLayout.TUNNEL_SPAN);

            // Estimate the radius based on a spiral pattern
            radius = estimateSpiralRadius(roomCount, tunnelSpan);
        }

        else if (layout instanceof ClassicInfiniteLayout infiniteLayout) {
            int tunnelSpan = infiniteLayout.get(ClassicInfiniteLayout.TUNNEL_SPAN);
            // No size field is read here, so six spans are used: TUNNEL_SPAN 2 gives 18.
            radius = 6 * (tunnelSpan + 1);
        }

        // Default fallback radius if we can't determine it from the layout
        else {
            // Used for any other VaultGridLayout.
            radius = 6;
        }

        return radius;
    }

    /**
     * A square of k rings around the centre holds (2k+1)^2 cells, so the rooms plus the centre
     * need k = ceil((sqrt(n+1) - 1) / 2). 24 rooms give sqrt 25 = 5 and 2 rings; 10 rooms give
     * 1.16, rounded up to 2; 0 rooms give 0.
     */
    private int estimateSpiralRadius(int roomCount, int tunnelSpan) {
        // Number of square rings needed to hold the rooms, scaled by the room spacing
        double ringCount = Math.ceil((Math.sqrt(roomCount + 1) - 1) / 2);
        return (int) ringCount * (tunnelSpan + 1);
    }

    /**
     * Returns 0 when the player has no grace entry, including after grace has ended.
     */
    public int getGraceTicks(UUID uuid) {
        return get(GRACE_TICKS).getOrDefault(uuid, 0);
    }

    /**
     * No HUD is drawn: both render hooks return false.
     */
    @Override
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        return false;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Only this objective itself counts as active.
        return objective == this;
    }

    @Override
    public void releaseServer() {
        super.releaseServer();
    }

    /**
     * Maps UUID keys to int values over a HashMap, stored through Adapters.UUID and
     * LegacySegmentedIntAdapter._7.
     */
    private static class GraceMap extends DataMap<GraceMap, UUID, Integer> {
        public GraceMap() {
            super(new HashMap<>(), Adapters.UUID, LegacySegmentedIntAdapter._7);
        }
    }
}
