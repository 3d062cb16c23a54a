/*
 * Turns a challenge room's reward actions into placed loot. rain takes free spots from RaidPayout
 * around a centre and builds ThrownBlocks throws. Each throw's landing callback places a tile or
 * spawns floating items, and the whole batch goes to RaidPayout.rainFromSky in one call.
 * moundSpots only works out an ordered list of spots and places nothing itself. placeUniqueCrate
 * sets the crate block directly, with no throw. The methods share no state beyond the two
 * constants.
 */
package selnenor.vault.core.vault.challenge.base;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.entity.BreakableCrateTileEntity;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.FloatingItemRewardChallengeAction;
import selnenor.vault.core.vault.challenge.action.TileRewardChallengeAction;
import selnenor.vault.core.vault.modifier.modifier.NoLootModifier;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.vault.objective.raid.RaidPayout;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.ThrownBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.ChestBlock;

/**
 * The reward drops shared by challenge rooms: sky drops of tile and floating item rewards, the
 * spot plan of a reward mound, and the unique crate placement. Every branch that places loot does
 * nothing under the no loot modifier.
 */
public final class ChallengeRewardDrop {
    /**
     * How far a floating item reward hovers above its landing spot.
     */
    private static final double FLOAT_HEIGHT = 1.2;

    /**
     * How many layers of fill order every block of distance from the centre costs in the mound.
     */
    private static final double MOUND_LAYERS_PER_BLOCK_OUT = 0.8;

    private ChallengeRewardDrop() {
    }

    /**
     * Rains the rewards from the sky onto free spots in a circle around the centre: each tile reward
     * throws a chest or coin pile per count, each floating item reward spawns its items floating
     * where they land. Tile throws come before the floating ones in the batch.
     */
    public static void rain(VirtualWorld world, Vault vault, BlockPos centre, int radius,
            List<ChallengeAction<?>> rewards, RandomSource random) {
        if (vault.get(Vault.MODIFIERS).hasModifierOfType(NoLootModifier.class)) {
            return;
        }
        // One iterator of spots serves every reward in order, and each spot taken goes to exactly
        // one throw. When spots run out, the remaining counts and rewards are skipped without
        // error.
        var spots = RaidPayout.freeSpotsInCircle(world, centre, radius, random).iterator();
        var tileThrows = new ArrayList<ThrownBlocks.Throw>();
        var floats = new ArrayList<ThrownBlocks.Throw>();
        for (var reward : rewards) {
            if (reward instanceof TileRewardChallengeAction tileReward) {
                var config = tileReward.getConfig();
                var placeholder = config.tile;
                // The placeholder's TYPE must map to a tile hoard kind. Any other placeholder
                // aborts the whole rain with an exception, and nothing is thrown, because
                // rainFromSky is only called at the end.
                var kind = RaidHoardKind.ofPlaceholder(placeholder.getState().get(PlaceholderBlock.TYPE))
                        .filter(RaidHoardKind::isTile)
                        .orElseThrow(() -> new IllegalStateException("challenge room reward "
                                + tileReward.getText().getString() + " is not a chest or coin pile placeholder"));
                for (int i = 0; i < config.count && spots.hasNext(); i++) {
                    var spot = spots.next();
                    // One of four facings is picked at random; the flying block and the tile
                    // placed on landing share it.
                    var facing = Direction.m_122407_(random.nextInt(4));
                    // The throw carries a flight block state for the fall and a callback that
                    // places the real tile at the same spot and facing when it lands.
                    tileThrows.add(new ThrownBlocks.Throw(spot, facing, kind.requireFlightBlock().m_49966_(),
                            () -> RaidPayout.placeTile(world, vault, kind, placeholder, spot, facing, random)));
                }
                continue;
            }
            if (reward instanceof FloatingItemRewardChallengeAction itemReward) {
                for (int i = 0; i < itemReward.getRewardCount() && spots.hasNext(); i++) {
                    var spot = spots.next();
                    // Floating rewards fly as a streak with no block. On landing, the items spawn
                    // FLOAT_HEIGHT above the spot and the flourish plays.
                    floats.add(ThrownBlocks.Throw.streakOnly(spot, () -> {
                        itemReward.spawnFloating(world, vault, spot, FLOAT_HEIGHT);
                        RaidPayout.landingFlourish(world, spot);
                    }));
                }
            }
        }
        tileThrows.addAll(floats);
        // An empty batch, from having no rewards or no free spots, skips the sky drop entirely.
        if (!tileThrows.isEmpty()) {
            RaidPayout.rainFromSky(world, centre, tileThrows);
        }
    }

    /**
     * The air spots of a mound in the ring between the two radii around the centre, up to the given
     * number of layers per column, ordered for filling: lower layers and spots nearer the centre
     * come first, with a random jitter per column.
     */
    public static List<BlockPos> moundSpots(VirtualWorld world, BlockPos centre, int minRadius, int radius, int height,
            RandomSource random) {
        var slots = new ArrayList<MoundSlot>();
        // Squared distances avoid a square root for columns outside the ring; both radii are
        // inclusive bounds.
        int minRadiusSquared = minRadius * minRadius;
        int radiusSquared = radius * radius;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int distanceSquared = x * x + z * z;
                if (distanceSquared < minRadiusSquared || distanceSquared > radiusSquared) {
                    continue;
                }
                double distance = Math.sqrt(distanceSquared);
                // The jitter is drawn before the column is checked, so every ring column uses up
                // one random value whether or not it yields spots. Within a column, the jitter is
                // the same for every layer.
                double jitter = random.nextDouble() * MOUND_LAYERS_PER_BLOCK_OUT;
                // The fill order is layer + distance * 0.8 + jitter, with the jitter in [0, 0.8).
                // A column 5 blocks out starts at 4.0 to 4.8, so its bottom spot sorts after the
                // centre's layer 3 (3.0 to 3.8) and mixes in with the centre's layer 4.
                RaidPayout.landingSpotInColumn(world, centre, x, z).ifPresent(floor -> {
                    for (int layer = 0; layer < height; layer++) {
                        var spot = floor.m_6630_(layer);
                        // A column stops at its first non-air block. Every column is therefore a
                        // gap-free stack up from its floor, and spots above an obstruction are
                        // never listed.
                        if (!world.m_8055_(spot).m_60795_()) {
                            break;
                        }
                        slots.add(new MoundSlot(spot,
                                layer + distance * MOUND_LAYERS_PER_BLOCK_OUT + jitter));
                    }
                });
            }
        }
        // List.sort is stable, so spots with equal fill orders keep their scan order of x, then z,
        // then layer.
        slots.sort(Comparator.comparingDouble(MoundSlot::fillOrder));
        var spots = new ArrayList<BlockPos>(slots.size());
        slots.forEach(slot -> spots.add(slot.spot()));
        return spots;
    }

    /**
     * One row of the mound plan: a spot and where in the fill order it lands, lower fills first.
     */
    private record MoundSlot(BlockPos spot, double fillOrder) {
    }

    /**
     * Places a unique crate facing the given way with its loot table set, then plays the landing
     * flourish. Under the no loot modifier nothing is placed.
     */
    public static void placeUniqueCrate(VirtualWorld world, Vault vault, BlockPos spot, Direction facing,
            ResourceLocation lootTable) {
        if (vault.get(Vault.MODIFIERS).hasModifierOfType(NoLootModifier.class)) {
            return;
        }
        IZonedWorld.runWithBypass(world, true, () -> {
            // Flags 3 both update neighbours and send the change to clients.
            world.m_7731_(spot,
                    ModBlocks.UNIQUE_CRATE.m_49966_().m_61124_(ChestBlock.f_51478_, facing), 3);
            // If the block entity at the spot is not a crate, the block stays in place but no loot
            // table is set.
            if (world.m_7702_(spot) instanceof BreakableCrateTileEntity crate) {
                // The loot seed is drawn from the world's own random.
                crate.m_59626_(lootTable, world.m_5822_().nextLong());
            }
        });
        // The flourish plays after the bypass block has finished, whatever the block entity check
        // found.
        RaidPayout.landingFlourish(world, spot);
    }
}
