/*
 * Builds the reward show at the end of a raid. start orders the gate floor pads by angle around
 * the centre and asks a SpotFinder for one standing spot per chest or coin-pile prize, taken in
 * TILE_ORDER. For each prize it queues a throw whose landing callback places the real tile through
 * placeTile. Items are queued as streak-only throws, cycled over the pads, and each one spawns a
 * floating item through spawnItem. All throws go to ThrownBlocks in one batch from the sky, and
 * the returned tick count covers the flights plus SHOW_TAIL_TICKS. Separate helpers find landing
 * spots in a circle, recognise payout blocks and build an exit portal that is registered with the
 * vault's portal logic.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.VaultPortalBlock;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.config.raid.RaidVaultConfig;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.PortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.ReferenceTileProcessor;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.world.ThrownBlocks;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class RaidPayout {
    /**
     * STAGGER_MILLIS and MAX_FLIGHTS are only passed on to ThrownBlocks.throwFrom, so that call
     * decides how they are used.
     */
    private static final int STAGGER_MILLIS = 40;
    private static final int MAX_FLIGHTS = 160;
    /**
     * A half width of 2 gives a 5 by 5 square: 24 ring cells around each pad, and 25 cells
     * reserved around the centre.
     */
    private static final int PAD_HALF_WIDTH = 2;
    /**
     * The overflow search covers 13 by 13 columns at three heights around the spot above a pad.
     */
    private static final int OVERFLOW_RADIUS = 6;
    /**
     * Floating items spawn at the pad's y + 1.0 + 1.2, which is 2.2 above the pad block's base.
     */
    private static final double FLOAT_HEIGHT = 1.2;
    private static final int SHOW_TAIL_TICKS = 24;
    private static final int PLACE_ATTEMPTS = 4;
    private static final int PORTAL_HALF_WIDTH = 1;
    private static final int LANDING_PUFF_PIXELS = 18;
    private static final int CIRCLE_SEARCH_UP = 3;
    private static final int CIRCLE_SEARCH_DOWN = 3;
    private static final float LANDING_PUFF_RADIUS = 0.8F;

    /** Show order: chests first, then the coin pile, then every item. */
    private static final RaidHoardKind[] TILE_ORDER = {
            RaidHoardKind.ORNATE_CHEST, RaidHoardKind.LIVING_CHEST, RaidHoardKind.GILDED_CHEST,
            RaidHoardKind.WOODEN_CHEST, RaidHoardKind.COIN_PILE
    };

    private RaidPayout() {}

    /** Schedules the reward show and returns its length, including a short tail. */
    static long start(
            VirtualWorld world,
            Vault vault,
            RaidVaultConfig config,
            BlockPos centre,
            List<BlockPos> gateFloors,
            RaidHoard.Payout payout,
            List<ServerPlayer> runners,
            RandomSource random
    ) {
        // Pads are sorted by their angle around the centre.
        List<BlockPos> pads = new ArrayList<>(gateFloors);
        // atan2 of the pad's z and x offsets from the centre gives an angle in (-pi, pi], so the
        // pads are walked in one rotation. List.sort is stable, so pads at the same angle keep
        // their gateFloors order.
        pads.sort(Comparator.comparingDouble(pad -> Math.atan2(pad.m_123343_() - centre.m_123343_(), pad.m_123341_() - centre.m_123341_())));
        // SpotFinder keeps this sorted list and builds its ring order from it, so it has to be
        // created after the sort.
        SpotFinder spots = new SpotFinder(world, pads, centre);

        List<ThrownBlocks.Throw> throwsToMake = new ArrayList<>();

        for (RaidHoardKind kind : TILE_ORDER) {
            // A kind missing from the payout map counts as zero and throws nothing.
            int count = payout.tiles().getOrDefault(kind, 0);
            for (int index = 0; index < count; index++) {
                BlockPos spot = spots.next();
                // The break only ends the current kind; the following kinds still ask for spots.
                if (spot == null) break; // arena is out of room — better no prize than one inside a wall
                // A random index from 0 to 3 picks the facing, which is used for the flight block
                // and again when a chest is placed.
                Direction facing = Direction.m_122407_(random.nextInt(4));
                // The placeholder carries the kind's placeholder type, and placeTile turns it into
                // a real block through the kind's palette.
                PartialTile placeholder = PartialTile.of(ModBlocks.PLACEHOLDER.m_49966_()
                        .m_61124_(PlaceholderBlock.TYPE, kind.requirePlaceholder()));
                // The flight shows the kind's flight block. The supplier captures this spot,
                // facing and random and runs placeTile when the throw lands.
                throwsToMake.add(new ThrownBlocks.Throw(
                        spot, facing, kind.requireFlightBlock().m_49966_(),
                        () -> placeTile(world, vault, kind, placeholder, spot, facing, random)
                ));
            }
        }

        // Items cycle through the pads and float above them.
        List<BlockPos> itemPads = pads.isEmpty() ? List.of(centre.m_7495_()) : pads;
        // Only the first runner rolls catalyst crate loot. With no runners the roller is null and
        // crates keep their initialised loot.
        ServerPlayer roller = runners.isEmpty() ? null : runners.get(0);
        List<RaidHoard.Item> items = payout.items();
        for (int index = 0; index < items.size(); index++) {
            RaidHoard.Item item = items.get(index);
            // Items go to pads by index modulo the pad count, so with 3 pads items 0, 1, 2, 3 land
            // on pads 0, 1, 2, 0. With no pads, every item goes to the single fallback position
            // below the centre.
            BlockPos pad = itemPads.get(index % itemPads.size());
            // A streak-only throw aims at the spot above the pad and spawns the item through its
            // supplier instead of placing a block.
            throwsToMake.add(ThrownBlocks.Throw.streakOnly(
                    pad.m_7494_(),
                    () -> spawnItem(world, vault, item, pad, roller)
            ));
        }

        // Tiles and items are thrown together in one batch.
        return throwsToMake.isEmpty() ? SHOW_TAIL_TICKS : rainFromSky(world, centre, throwsToMake);
    }

    /**
     * Throws the prizes down from the sky around {@code centre} and returns the show's length,
     * including the tail.
     */
    public static long rainFromSky(VirtualWorld world, BlockPos centre, List<ThrownBlocks.Throw> throwsToMake) {
        // The length is throwFrom's result plus SHOW_TAIL_TICKS, matching the 24-tick length that
        // start returns for an empty show.
        return ThrownBlocks.throwFrom(world, centre, false, ThrownBlocks.Path.FROM_SKY,
                STAGGER_MILLIS, MAX_FLIGHTS, throwsToMake) + SHOW_TAIL_TICKS;
    }

    /**
     * Free landing spots within {@code radius} blocks of {@code centre} (the centre column excluded),
     * one per column, in shuffled order. Pure world reads.
     */
    public static List<BlockPos> freeSpotsInCircle(VirtualWorld world, BlockPos centre, int radius, RandomSource random) {
        List<BlockPos> spots = new ArrayList<>();
        // Squared distances avoid square roots. With radius 2, offset (1,1) is kept because 2 ≤ 4,
        // and (2,1) is dropped because 5 > 4.
        int radiusSquared = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (dx * dx + dz * dz > radiusSquared) continue;
                // Each column gives at most one spot: the highest free height found by
                // landingSpotInColumn.
                landingSpotInColumn(world, centre, dx, dz).ifPresent(spots::add);
            }
        }
        // Fisher-Yates shuffle.
        for (int index = spots.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            // set returns the element it replaced, so this one line swaps the entries at index and
            // swap.
            spots.set(index, spots.set(swap, spots.get(index)));
        }
        return spots;
    }

    /**
     * The landing spot in one column (dx, dz from centre): the highest free spot from a few blocks above
     * the centre down to a few blocks below it. Empty when the column has none.
     */
    public static Optional<BlockPos> landingSpotInColumn(VirtualWorld world, BlockPos centre, int dx, int dz) {
        // Seven heights are tried, from dy = 3 down to -3, and the first match is returned, so the
        // highest free spot wins.
        for (int dy = CIRCLE_SEARCH_UP; dy >= -CIRCLE_SEARCH_DOWN; dy--) {
            BlockPos spot = centre.m_142082_(dx, dy, dz);
            if (isFreeLandingSpot(world, spot)) {
                return Optional.of(spot);
            }
        }
        return Optional.empty();
    }

    /** The impact tell: a quiet ground puff and a soft thud where the prize comes to rest. */
    public static void landingFlourish(VirtualWorld world, BlockPos standSpot) {
        GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(standSpot), false,
                LANDING_PUFF_PIXELS, LANDING_PUFF_RADIUS);
        // The sound is played at the landing spot with pitch 1.4, higher than the placement sound
        // in placeTile.
        world.m_5594_(null, standSpot, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.4F);
    }

    private static void spawnItem(VirtualWorld world, Vault vault, RaidHoard.Item item, BlockPos pad, @Nullable ServerPlayer roller) {
        // Initialize the vault loot; catalyst crates are then rolled for the roller's vault level.
        ItemStack stack = LootInitialization.initializeVaultLoot(item.stack().m_41777_(), vault, pad);

        // The crate is re-rolled only when a roller exists, and its level comes from that player's
        // vault stats, not from the vault.
        if (item.kind() == RaidHoardKind.CATALYST_CRATE && roller != null) {
            int level = PlayerVaultStatsData.get(world).getVaultStats(roller).getVaultLevel();
            stack = VaultCrateBlock.withRolledBountyCrateLoot(stack, roller, level);
        }

        // The +0.5 offsets centre the item over the pad column.
        FloatingItemEntity floating = new FloatingItemEntity(
                world, pad.m_123341_() + 0.5, pad.m_123342_() + 1.0 + FLOAT_HEIGHT, pad.m_123343_() + 0.5, stack);
        world.m_7967_(floating);
        landingFlourish(world, pad.m_7494_());
    }

    /**
     * Settles one prize into its spot: rolls a palette variant of its kind, skipping any roll that came
     * out empty, for a limited number of attempts.
     */
    public static void placeTile(
            VirtualWorld world,
            Vault vault,
            RaidHoardKind kind,
            PartialTile tile,
            BlockPos spot,
            Direction facing,
            RandomSource random
    ) {
        // One context is shared by every attempt, so each retry draws further from the same
        // random.
        ProcessorContext context = new ProcessorContext(vault, random);
        // The weighted list holds only the kind's palette id, with weight 1, so every roll uses
        // that palette and any variety comes from inside it.
        ReferenceTileProcessor palette = new ReferenceTileProcessor(new WeightedList<ResourceLocation>()
                .add(kind.requirePaletteId(), 1));

        for (int attempt = 0; attempt < PLACE_ATTEMPTS; attempt++) {
            // Each attempt works on a fresh copy, so the placeholder passed in stays unchanged
            // between retries.
            PartialTile processed = palette.process(tile.copy().setPos(spot), context);
            // A null result, or a state with no whole form, counts as empty through orElse(true)
            // and is retried.
            if (processed == null || processed.getState().asWhole().map(BlockState::m_60795_).orElse(true)) {
                continue;
            }

            // Bypass zone protection so the prize can be placed.
            IZonedWorld.runWithBypass(world, true, () -> {
                processed.place(world, spot, 3);
                BlockState placed = world.m_8055_(spot);
                // When the placed block has the chest facing property, it is turned to the random
                // facing from start, using flag 2 for this second write.
                if (placed.m_61138_(ChestBlock.f_51478_)) {
                    world.m_7731_(spot, placed.m_61124_(ChestBlock.f_51478_, facing), 2);
                }
            });

            // The sound plays only after a successful placement. If all four attempts come out
            // empty, nothing is placed and nothing is heard.
            world.m_5594_(null, spot, SoundEvents.f_144053_, SoundSource.BLOCKS, 1.0F, 1.2F);
            return;
        }
    }

    /**
     * Any vault chest, coin pile or vault crate matches, whatever placed it.
     */
    public static boolean isPayoutBlock(BlockState state) {
        Block block = state.m_60734_();
        return block instanceof VaultChestBlock
                || block instanceof CoinPileBlock
                || block instanceof VaultCrateBlock;
    }

    /**
     * The way out: a frame of the given block around a core of portal blocks at {@code centre},
     * registered as an exit portal.
     */
    static void placeExitPortal(VirtualWorld world, Vault vault, BlockPos centre, Block frame) {
        // min and max bound the 3 by 3 core that is registered with the portal logic; the frame
        // ring lies outside this area.
        BlockPos min = centre.m_142082_(-PORTAL_HALF_WIDTH, 0, -PORTAL_HALF_WIDTH);
        BlockPos max = centre.m_142082_(PORTAL_HALF_WIDTH, 0, PORTAL_HALF_WIDTH);
        BlockState portal = ModBlocks.VAULT_PORTAL.m_49966_().m_61124_(VaultPortalBlock.HORIZONTAL, true);
        // The core blocks carry crystal data with the raid objective for their look.
        CrystalData portalLook = raidPortalLook();

        IZonedWorld.runWithBypass(world, true, () -> {
            // The loops run over offsets -2 to 2. A cell with either offset of magnitude 2 gets
            // the frame, and the inner 3 by 3 cells get portal blocks.
            for (int dx = -PORTAL_HALF_WIDTH - 1; dx <= PORTAL_HALF_WIDTH + 1; dx++) {
                for (int dz = -PORTAL_HALF_WIDTH - 1; dz <= PORTAL_HALF_WIDTH + 1; dz++) {
                    boolean onEdge = Math.abs(dx) > PORTAL_HALF_WIDTH || Math.abs(dz) > PORTAL_HALF_WIDTH;
                    BlockPos pos = centre.m_142082_(dx, 0, dz);
                    world.m_7731_(pos, onEdge ? frame.m_49966_() : portal, 2);
                    if (!onEdge) {
                        BlockEntity core = world.m_7702_(pos);
                        if (core instanceof VaultPortalTileEntity tile) {
                            // Each core tile receives its own copy of the crystal data.
                            tile.setCrystalData(portalLook.copy());
                        }
                    }
                }
            }
        });

        WorldManager worldManager = vault.get(Vault.WORLD);
        PortalLogic logic = worldManager.get(WorldManager.PORTAL_LOGIC);
        // The exit is registered after the blocks are in place, so the registered area already
        // holds the portal.
        logic.addPortal(min, max, List.of(ClassicPortalLogic.EXIT));

        // The puff uses 6 * 9 = 54 pixels spread over a radius of 2.5.
        GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(centre), false, 6 * 9, 2.5F);
        world.m_5594_(null, centre, SoundEvents.f_11860_, SoundSource.BLOCKS, 0.8F, 1.2F);
    }

    /** Crystal data carrying the raid objective, used for the exit portal's look. */
    private static CrystalData raidPortalLook() {
        CrystalData crystal = CrystalData.empty();
        crystal.setObjective(new RaidCrystalObjective());
        return crystal;
    }

    /** Two clear blocks to stand in, with a sturdy top face below. */
    private static boolean isFreeLandingSpot(VirtualWorld world, BlockPos spot) {
        // Both the spot and the block above it must be air.
        if (!world.m_8055_(spot).m_60795_() || !world.m_8055_(spot.m_7494_()).m_60795_()) return false;
        BlockPos below = spot.m_7495_();
        BlockState support = world.m_8055_(below);
        // The support block needs a sturdy upward face and must not have the BlockStateProperties
        // property checked here.
        return support.m_60783_(world, below, Direction.UP) && !support.m_61138_(BlockStateProperties.f_61362_);
    }

    /** Hands out standing spots: the 24 cells circling every pad first, then nearest-free by pad. */
    private static final class SpotFinder {
        private final VirtualWorld world;
        private final List<BlockPos> pads;
        /**
         * padCells holds the ordered ring candidates; cursor is how far next has read into them.
         */
        private final List<BlockPos> padCells = new ArrayList<>();
        /**
         * used grows for the finder's whole life and nothing is ever removed, so a spot is never
         * handed out twice.
         */
        private final Set<BlockPos> used = new HashSet<>();
        private final BlockPos centre;
        private int cursor;
        /**
         * overflowPad is a round-robin counter, so overflow spots rotate across the pads.
         */
        private int overflowPad;

        private SpotFinder(VirtualWorld world, List<BlockPos> pads, BlockPos centre) {
            this.world = world;
            this.pads = pads;
            this.centre = centre;

            // Ring cells sorted by reach (Chebyshev, then straight-line); each cell is taken around
            // every pad before the next one, so prizes spread across the pads nearest-first.
            List<int[]> ring = new ArrayList<>();
            for (int dx = -PAD_HALF_WIDTH; dx <= PAD_HALF_WIDTH; dx++) {
                for (int dz = -PAD_HALF_WIDTH; dz <= PAD_HALF_WIDTH; dz++) {
                    if (dx != 0 || dz != 0) ring.add(new int[] { dx, dz });
                }
            }
            // Sort key examples: (1,0) scores 1 + 0.1 = 1.1, (1,1) scores 1 + 0.141 ≈ 1.14 and
            // (2,0) scores 2.2. So the 8 inner cells come before the 16 outer ones, and straight
            // neighbours come before diagonals.
            ring.sort(Comparator.comparingDouble(cell -> Math.max(Math.abs(cell[0]), Math.abs(cell[1])) + Math.hypot(cell[0], cell[1]) / 10.0));
            for (int[] cell : ring) {
                // Within each cell, every pad is listed in turn: with pads A and B the order is
                // A+c1, B+c1, A+c2, B+c2 and so on.
                for (BlockPos pad : pads) padCells.add(pad.m_7494_().m_142082_(cell[0], 0, cell[1]));
            }

            // Reserve the area around the centre and the spot above each pad.
            for (int dx = -PAD_HALF_WIDTH; dx <= PAD_HALF_WIDTH; dx++) {
                for (int dz = -PAD_HALF_WIDTH; dz <= PAD_HALF_WIDTH; dz++) {
                    // The reserved centre square lies at the centre's own height only.
                    used.add(centre.m_142082_(dx, 0, dz));
                }
            }
            for (BlockPos pad : pads) {
                // The spot above each pad is kept free for the floating items.
                used.add(pad.m_7494_());
            }
        }

        private BlockPos next() {
            // Ring cells around the pads first.
            while (cursor < padCells.size()) {
                // cursor moves past taken cells too, so a cell that failed once is never checked
                // again.
                BlockPos cell = padCells.get(cursor++);
                if (isFree(cell)) {
                    used.add(cell);
                    return cell;
                }
            }
            // Overflow: the nearest free spot around each pad in turn.
            for (int tries = 0; tries < pads.size(); tries++) {
                BlockPos pad = pads.get(overflowPad++ % Math.max(1, pads.size()));
                BlockPos spot = nearestFree(pad.m_7494_());
                if (spot != null) {
                    used.add(spot);
                    return spot;
                }
            }
            return null; // the arena is full; this prize simply isn't placed rather than being built into a wall
        }

        /**
         * Returns the free spot with the lowest weighted distance, or null. Height counts at half
         * weight, and the strict < keeps the first spot scanned when distances tie.
         */
        private BlockPos nearestFree(BlockPos from) {
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dx = -OVERFLOW_RADIUS; dx <= OVERFLOW_RADIUS; dx++) {
                for (int dz = -OVERFLOW_RADIUS; dz <= OVERFLOW_RADIUS; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos spot = from.m_142082_(dx, dy, dz);
                        double distance = dx * dx + dz * dz + dy * dy * 0.5;
                        if (distance < bestDistance && isFree(spot)) {
                            best = spot;
                            bestDistance = distance;
                        }
                    }
                }
            }
            return best;
        }

        private boolean isFree(BlockPos spot) {
            if (used.contains(spot)) return false;
            // Keep clear of the centre.
            if (spot.m_123331_(centre) < 4.0) return false;
            // Free in, free under.
            return RaidPayout.isFreeLandingSpot(world, spot);
        }
    }
}
