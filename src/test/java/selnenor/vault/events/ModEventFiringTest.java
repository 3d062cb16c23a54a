/*
 * Drives mod behaviour inside real vaults and checks its results. The cases are greed bar progress
 * from a broken coin pile, loot from generated and placed ores in a royale vault, a grid gateway's
 * copy of completed bingos, and two timed-sink hazard cases. Every test runs its body through
 * inVault, which creates and registers the vault, moves the host player in, ticks the vault once,
 * runs the action, then moves the player back and deletes the world. The mine and tick helpers
 * make the break and the block-entity tick by direct calls instead of waiting on the level.
 */
package selnenor.vault.events;

import com.google.gson.JsonObject;

import selnenor.vault.TestHost;
import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.block.entity.GridGatewayTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.core.vault.objective.scavenger.ScavengerBingoTile;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod's own events reach their listeners from the code that makes them happen: breaking a
 * coin pile (coin stack loot), mining a vault ore (ore loot), a grid gateway's tick (gateway
 * update) and a block set in a level (block set).
 */
class ModEventFiringTest {

    /**
     * TestHost.get is called once before any test so the host is set up first; its result is
     * discarded.
     */
    @BeforeAll
    static void start() {
        TestHost.get();
    }

    @Test
    void breakingACoinPileInAGreedRushVaultFillsTheGreedBar() {
        CrystalData crystal = CrystalData.empty().setObjective(new GreedRushCrystalObjective(1));
        // The default greed bars start at level 100; below it every source is worth nothing.
        crystal.getProperties().setLevel(100);
        inVault(crystal, true, (vault, world) -> {
            GreedRushObjective greed = GreedRushObjective.findInVault(vault).orElseThrow();
            // Progress before the break is the baseline. The assert needs it only to grow, not to
            // grow by a set amount.
            int before = greed.getBarPosition(vault).progress();
            BlockPos pos = new BlockPos(5, 100, 5);
            world.m_7731_(pos, ModBlocks.COIN_PILE.m_49966_().m_61124_(CoinPileBlock.SIZE, 2), 3);
            BlockState pile = world.m_8055_(pos);
            // onDestroyedByPlayer is called directly with the player and true, as a player's break
            // would call it; this is the path that must feed the bar.
            pile.m_60734_().onDestroyedByPlayer(pile, world, pos, player(), true, world.m_6425_(pos));

            assertTrue(greed.getBarPosition(vault).progress() > before);
        });
    }

    @Test
    void generatedOresInARoyaleVaultDropOnlyCrownFragments() {
        inVault(CrystalData.empty().setObjective(new VaultRoyaleCrystalObjective()), false, (vault, world) -> {
            // GENERATED set to true stands for a world-made ore. The second mine call uses the
            // default state as a player-placed one.
            BlockState generated = ModBlocks.ALEXANDRITE_ORE.m_49966_().m_61124_(VaultOreBlock.GENERATED, true);
            List<ItemStack> drops = mine(world, new BlockPos(5, 100, 5), generated);
            // The drops are printed in the failure message.
            assertTrue(drops.stream().allMatch(stack -> stack.m_150930_(ModItems.CROWN_FRAGMENT)), drops.toString());

            List<ItemStack> placed = mine(world, new BlockPos(9, 100, 5), ModBlocks.ALEXANDRITE_ORE.m_49966_());
            assertTrue(placed.stream().anyMatch(stack -> stack.m_150930_(ModBlocks.ALEXANDRITE_ORE.m_5456_())), "ores a player placed keep their drops");
        });
    }

    @Test
    void aGridGatewayShowsTheBingosOfItsScavengerVault() {
        ScavengerBingoCrystalObjective crystal = new ScavengerBingoCrystalObjective();
        // The grid is 3 by 3. The loop below fills the first three entries of TILES, which the
        // test expects to complete exactly one bingo.
        CompoundTag shape = new CompoundTag();
        shape.m_128405_("width", 3);
        shape.m_128405_("height", 3);
        crystal.readNbt(shape);

        inVault(CrystalData.empty().setObjective(crystal), true, (vault, world) -> {
            ScavengerBingoObjective bingo = vault.get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class).get(0);
            List<ScavengerBingoTile> tiles = bingo.get(ScavengerBingoObjective.TILES);
            for (int col = 0; col < 3; col++) {
                // Setting CURRENT to the tile's own TOTAL counts that tile as done.
                tiles.get(col).set(ScavengerBingoTile.CURRENT, tiles.get(col).get(ScavengerBingoTile.TOTAL));
            }
            // A server tick lets the objective count the finished line before getCompletedBingos
            // is read.
            vault.tickServer(world);
            assertEquals(1, bingo.getCompletedBingos());

            BlockPos pos = new BlockPos(5, 100, 5);
            world.m_7731_(pos, ModBlocks.GRID_GATEWAY.m_49966_(), 3);
            GridGatewayTileEntity gateway = (GridGatewayTileEntity) world.m_7702_(pos);
            // The gateway's ticker runs once by hand, so the count is there when m_5995_ is read
            // under "CompletedBingos".
            tick(world, pos);

            assertEquals(1, gateway.m_5995_().m_128451_("CompletedBingos"));
        });
    }

    @Test
    void aTimedSinkHazardSinksAMatchingBlockSetInItsVault() {
        // The hazard is built from JSON as a config would supply it: timed_sink for stone only. A
        // delay_ticks of 1 and a sink_chance of 1.0 make the sink certain within one host tick.
        JsonObject json = new JsonObject();
        json.addProperty("type", "timed_sink");
        json.addProperty("id", "the_vault:test_sink");
        com.google.gson.JsonArray blocks = new com.google.gson.JsonArray();
        blocks.add("minecraft:stone");
        json.add("blocks", blocks);
        json.addProperty("delay_ticks", 1);
        json.addProperty("sink_chance", 1.0F);
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective());
        crystal.getHazards().addHazard(Hazard.ADAPTER.readJson(json).orElseThrow());

        inVault(crystal, false, (vault, world) -> {
            BlockPos pos = new BlockPos(5, 100, 5);
            // The block under pos is set before the stone, so the stone has a known block to move
            // into.
            world.m_7731_(pos.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            // One host tick is enough, because delay_ticks is 1.
            TestHost.get().tick();

            assertTrue(world.m_8055_(pos).m_60795_());
            assertTrue(world.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50069_));
        });
    }

    @Test
    void aTimedSinkHazardCarriesAChestsItemsDownWithoutDroppingThem() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "timed_sink");
        json.addProperty("id", "the_vault:test_sink");
        com.google.gson.JsonArray blocks = new com.google.gson.JsonArray();
        // The "*" entry lets the hazard match any block, here a wooden chest.
        blocks.add("*");
        json.add("blocks", blocks);
        json.addProperty("delay_ticks", 1);
        json.addProperty("sink_chance", 1.0F);
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective());
        crystal.getHazards().addHazard(Hazard.ADAPTER.readJson(json).orElseThrow());

        inVault(crystal, false, (vault, world) -> {
            BlockPos pos = new BlockPos(5, 100, 5);
            world.m_7731_(pos.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(pos, ModBlocks.WOODEN_CHEST.m_49966_(), 3);
            ((net.minecraft.world.Container) world.m_7702_(pos)).m_6836_(0, new ItemStack(net.minecraft.world.item.Items.f_42415_, 5));
            TestHost.get().tick();

            assertTrue(world.m_8055_(pos.m_7495_()).m_60713_(ModBlocks.WOODEN_CHEST));
            assertEquals(5, ((net.minecraft.world.Container) world.m_7702_(pos.m_7495_())).m_8020_(0).m_41613_());
            // No item entities within 3 blocks of pos means the contents moved with the chest and
            // did not spill.
            assertTrue(world.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(3)).isEmpty());
        });
    }

    private static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    /**
     * Opens the vault as a used crystal does (VaultFactory, then ServerVaults starts it), puts the
     * player in its world (as a runner when asked), and closes it again through ServerVaults' tick.
     */
    private static void inVault(CrystalData crystal, boolean asRunner, VaultAction action) {
        ServerPlayer player = player();
        // Level and position are saved first so the finally block can return the player exactly
        // where he was.
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // A Runner with the player's UUID is added to the vault's listeners only when asked;
            // the coin pile and bingo tests ask for it.
            if (asRunner) {
                Runner runner = new Runner();
                runner.set(Runner.ID, player.m_142081_());
                vault.get(Vault.LISTENERS).add(world, vault, runner);
            }
            // The player is moved into the vault world before the first tickServer call, so that
            // tick already sees him there.
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.tickServer(world);
            action.accept(vault, world);
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Breaks the block as the player does (playerDestroy drops its loot) and collects the items dropped. */
    private static List<ItemStack> mine(VirtualWorld world, BlockPos pos, BlockState state) {
        // The block is set and then removed with m_7471_; only afterwards is m_6240_ called on the
        // old state, with the player, no block entity and an empty tool.
        world.m_7731_(pos, state, 3);
        world.m_7471_(pos, false);
        state.m_60734_().m_6240_(world, player(), pos, state, null, ItemStack.f_41583_);
        List<ItemStack> drops = new ArrayList<>();
        // The gathered item entities are removed, so a later mine call in the same test counts
        // only its own drops.
        for (Entity entity : world.m_6249_(null, new AABB(pos).m_82400_(2.0), e -> e instanceof ItemEntity)) {
            drops.add(((ItemEntity) entity).m_32055_());
            entity.m_146870_();
        }
        return drops;
    }

    /** Runs the block's server ticker once, as the level does each tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void tick(VirtualWorld world, BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        // The ticker is fetched for the block entity's own type (m_58903_) and called once. Raw
        // types are used because the generic type is not known here.
        BlockEntityTicker ticker = ((EntityBlock) state.m_60734_()).m_142354_(world, state, world.m_7702_(pos).m_58903_());
        ticker.m_155252_(world, pos, state, world.m_7702_(pos));
    }

    /**
     * Lets inVault hand the test body both the vault and its world.
     */
    private interface VaultAction {
        void accept(Vault vault, VirtualWorld world);
    }
}
