package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.ServerScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * When a whitelisted vault chest is looted, this places fresh copies nearby after a delay. The
 * copies are tagged and never respawn themselves.
 */
public class ChestRespawnModifier extends VaultModifier<ChestRespawnModifier.Properties> {

    private static final String RESPAWNED_CHEST_TAG = "the_vault_respawned_chest";
    private static final int DEFAULT_DELAY_TICKS = 60;
    private static final int DEFAULT_RADIUS = 4;

    private static final int RESPAWN_PIXEL_COUNT = 40;
    private static final float RESPAWN_PUFF_RADIUS = 0.9F;

    // delayed respawn callbacks check this before running, so a callback
    // whose stack has since been released does not place chests.
    private final Set<UUID> liveContexts = ConcurrentHashMap.newKeySet();

    public ChestRespawnModifier(ResourceLocation id, Properties properties, VaultModifier.Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((t, p, s) -> t.formatted((int) Math.abs(p.getChance() * s * 100)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // Scheduled respawns run only while this context is in the set, and releaseServer removes
        // it.
        this.liveContexts.add(context.getUUID());

        CommonEvents.CHEST_LOOT_GENERATION.post().register(context.getUUID(), data -> {
            VaultChestTileEntity lootedChest = data.getTileEntity();
            if (lootedChest.m_58904_() != world) {
                return;
            }

            Block block = data.getState().m_60734_();
            if (!(block instanceof VaultChestBlock chestBlock)) {
                return;
            }

            if (!this.properties.respawnsChestType(chestBlock.getType())) {
                return;
            }

            // respawned copies never respawn again
            if (isCopiedChest(lootedChest)) {
                return;
            }

            UUID looterId = data.getPlayer().m_142081_();
            // Only the first live stack for the looter acts. It counts every live stack itself, so
            // the chance is not applied twice.
            if (!this.isFirstLiveStackFor(vault, context, looterId)) {
                return;
            }

            // each live stack for this player adds its chance to the roll,
            // so the respawn count scales linearly
            int respawnCount = rollRespawnCount(
                    this.getLiveStacksFor(vault, looterId).count() * this.properties.getChance(),
                    data.getRandom());
            // Totals below any roll produce zero copies and schedule nothing.
            if (respawnCount == 0) {
                return;
            }

            // snapshot the freshly-opened chest - with its items/rarity stripped
            // so each copy rolls its own loot - and create it after the delay.
            CompoundTag freshChestData = createFreshChestData(lootedChest);

            BlockPos origin = data.getPos();
            BlockState chestState = data.getState();
            UUID contextId = context.getUUID();

            // Each copy is a separate delayed callback, so each picks its own facing and spot.
            for (int i = 0; i < respawnCount; ++i) {
                ServerScheduler.INSTANCE.schedule(this.properties.getDelayTicks(), () ->
                        this.respawnChest(world, contextId, origin, chestState, freshChestData));
            }
        });
    }

    @Override
    public void releaseServer(ModifierContext context) {
        this.liveContexts.remove(context.getUUID());
        super.releaseServer(context);
    }

    // the whole part of the chance always respawns, the fractional remainder
    // respawns one more with that odds
    private static int rollRespawnCount(float totalChance, RandomSource random) {
        int respawnCount = 0;
        // Total 2.4 passes at 2.4 and 1.4 for certain, then at 0.4 with 40% odds, so it yields 2
        // or 3.
        for (float granted = totalChance; granted > 0; --granted) {
            if (random.nextFloat() < granted) {
                ++respawnCount;
            }
        }
        return respawnCount;
    }

    // the chest's save data, minus the loot, so a copy rolls its own.
    public static CompoundTag createFreshChestData(VaultChestTileEntity lootedChest) {
        CompoundTag data = lootedChest.m_187482_();
        data.m_128473_("Items");
        data.m_128473_("Rarity");
        // The generation flags are reset so the copy does not count as already generated.
        data.m_128379_("Generated", false);
        data.m_128405_("GeneratedStacksCount", 0);
        return data;
    }

    private void respawnChest(VirtualWorld world, UUID contextId, BlockPos origin, BlockState chestState,
                              CompoundTag freshChestData) {
        // stale delayed callback: the stack that scheduled it has since been released
        if (!this.liveContexts.contains(contextId)) {
            return;
        }
        // never load a chunk for this - bail out if the opened chest's chunk has
        // since unloaded
        if (!world.m_46749_(origin)) {
            return;
        }

        // a respawned chest is always a single chest with a random horizontal facing
        BlockState respawnedState = singleChestFacing(chestState,
                Direction.m_122407_(world.f_46441_.nextInt(4)));

        // candidate spots come from DecoratorCascadeModifier.getValidPositions
        List<BlockPos> freeSpots = findFreeChestSpots(world, origin, this.properties.getRadius(), respawnedState);

        // The random here is seeded from the clock, not drawn from the world's random.
        BlockPos spot = DecoratorCascadeModifier.getRandomValidPosition(world, freeSpots,
                JavaRandom.ofNanoTime());
        if (spot == null) {
            // no free space within the whole radius - respawn nothing
            return;
        }

        // Failed placement also skips the effects.
        if (!placeCopiedChest(world, spot, respawnedState, freshChestData)) {
            return;
        }

        // ground puff and sound at the new chest
        GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(spot), false,
                RESPAWN_PIXEL_COUNT, RESPAWN_PUFF_RADIUS);

        world.m_5594_(null, spot, SoundEvents.f_144053_, SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    // was this chest respawned from another? read from the chest's own tile-data tag.
    public static boolean isCopiedChest(VaultChestTileEntity chest) {
        return chest.getTileData().m_128471_(RESPAWNED_CHEST_TAG);
    }

    // a single chest facing the given horizontal direction.
    public static BlockState singleChestFacing(BlockState chestState, Direction facing) {
        return chestState.m_61124_(ChestBlock.f_51478_, facing).m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
    }

    // candidate spots for a copied chest: valid positions around the origin
    // where the chest can still be opened.
    public static List<BlockPos> findFreeChestSpots(VirtualWorld world, BlockPos origin, int radius,
                                                    BlockState chestState) {
        List<BlockPos> freeSpots = DecoratorCascadeModifier.getValidPositions(world, origin, radius, null);
        freeSpots.removeIf(spot -> !canHoldOpenableChest(world, spot, chestState));
        return freeSpots;
    }

    // place a copied chest at the spot, load the stripped snapshot and tag it as
    // a copy. Returns false if the spot is neither air nor replaceable, or no
    // vault chest tile entity ends up there
    public static boolean placeCopiedChest(VirtualWorld world, BlockPos spot, BlockState chestState,
                                           CompoundTag freshChestData) {
        // only air or replaceable blocks may be replaced.
        if (!world.m_8055_(spot).m_60795_() && !world.m_8055_(spot).m_60767_().m_76336_()) return false;

        // waterlog the chest if the spot holds water, then place it bypassing
        // the zone checks
        BlockState placedState = chestState.m_61124_(BlockStateProperties.f_61362_, world.m_6425_(spot).m_205070_(FluidTags.f_13131_));

        // Flag 3 updates neighbours and sends the change to clients.
        IZonedWorld.runWithBypass(world, true, () -> world.m_7731_(spot, placedState, 3));

        if (!(world.m_7702_(spot) instanceof VaultChestTileEntity freshChest)) {
            return false;
        }

        // The tag is set after loading, so the loaded snapshot cannot overwrite it.
        freshChest.m_142466_(freshChestData.m_6426_());

        // mark it a copy so it never respawns again
        freshChest.getTileData().m_128379_(RESPAWNED_CHEST_TAG, true);
        freshChest.m_6596_();

        return true;
    }

    // a chest cannot open under a solid block above, and nothing may obstruct
    // the chest at its spot.
    private static boolean canHoldOpenableChest(VirtualWorld world, BlockPos spot, BlockState chestState) {
        BlockPos above = spot.m_7494_();
        if (world.m_8055_(above).m_60796_(world, above)) {
            return false;
        }
        // The collision check uses the rotated single-chest state that will actually be placed.
        return world.m_45752_(chestState, spot, CollisionContext.m_82749_());
    }

    public static class Properties {
        @Expose private final List<VaultChestType> whitelist;
        @Expose private final float chance;
        @Expose private final int delayTicks;
        @Expose private final int radius;

        public Properties(List<VaultChestType> whitelist, float chance, int delayTicks, int radius) {
            this.whitelist = whitelist;
            this.chance = chance;
            this.delayTicks = delayTicks;
            this.radius = radius;
        }

        public boolean respawnsChestType(VaultChestType type) {
            // A null whitelist respawns no chest type.
            return this.whitelist != null && this.whitelist.contains(type);
        }

        public float getChance() {
            return chance;
        }

        public int getDelayTicks() {
            // Non-positive values fall back to 60 ticks.
            return this.delayTicks > 0 ? this.delayTicks : DEFAULT_DELAY_TICKS;
        }

        public int getRadius() {
            // Non-positive values fall back to a radius of 4.
            return this.radius > 0 ? this.radius : DEFAULT_RADIUS;
        }
    }
}
