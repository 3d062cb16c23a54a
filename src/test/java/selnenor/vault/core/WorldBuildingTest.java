/*
 * Tests the world-building pieces of a vault: batch placement of parsed tiles, template pool
 * conditions judged against live vault runs, a self-referring template pool, loot odds over nested
 * pools, crystals drawn from loot, sealing the faces of a grid cell, and spawner tile processing.
 * Tests that need a world open runs through VaultRuns in try-with-resources so each is closed when
 * its test ends; the rest work on plain objects with seeded JavaRandom instances.
 */
package selnenor.vault.core;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultLevel;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.generator.BatchBlockPlacer;
import selnenor.vault.core.world.generator.GridCellFaces;
import selnenor.vault.core.world.loot.LootPool;
import selnenor.vault.core.world.loot.LootTable;
import selnenor.vault.core.world.loot.LootTableOdds;
import selnenor.vault.core.world.loot.entry.CrystalLootEntry;
import selnenor.vault.core.world.loot.entry.ItemLootEntry;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.SpawnerElementTileProcessor;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.IndirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.core.world.template.data.condition.HasObjectiveCondition;
import selnenor.vault.core.world.template.data.condition.IfElseCondition;
import selnenor.vault.core.world.template.data.condition.IsLevelCondition;
import selnenor.vault.core.world.template.data.condition.NegateCondition;
import selnenor.vault.core.world.template.data.condition.TemplatePoolCondition;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Building a vault's world: batch tile placement, pool conditions on a running vault, loot odds. */
class WorldBuildingTest {

    @Test
    void batchPlacementWritesEveryTileAndMarksUnknownBlocks() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            BlockPos a = new BlockPos(10, 40, 10);
            BlockPos b = new BlockPos(11, 40, 10);
            BlockPos unknown = new BlockPos(12, 40, 10);
            // The stream ends with a null entry, so placeTiles has to get past nulls without
            // failing; an unknown block id is parsed with the same flag as the real ones.
            Stream<PartialTile> tiles = Stream.of(
                    PartialTile.parse("minecraft:stone", true).orElseThrow().setPos(a),
                    PartialTile.parse("minecraft:glass", true).orElseThrow().setPos(b),
                    PartialTile.parse("the_vault:no_such_block", true).orElseThrow().setPos(unknown),
                    null);

            BatchBlockPlacer.placeTiles(run.world(), tiles, null, 3);

            assertTrue(run.world().m_8055_(a).m_60713_(Blocks.f_50069_));
            assertTrue(run.world().m_8055_(b).m_60713_(Blocks.f_50058_));
            // The unknown id still yields a tile, and its position ends up holding
            // ModBlocks.ERROR_BLOCK instead of being left empty.
            assertTrue(run.world().m_8055_(unknown).m_60713_(ModBlocks.ERROR_BLOCK));
        }
    }

    @Test
    void poolConditionsJudgeTheRunningVault() {
        try (VaultRuns.Run royale = VaultRuns.open(new VaultRoyaleCrystalObjective());
             VaultRuns.Run monolith = VaultRuns.open(new MonolithCrystalObjective())) {
            TemplatePoolCondition isRoyale = new HasObjectiveCondition(VaultMod.id("vault_royale"));
            // Only the monolith run gets level 50, which the level conditions below are judged
            // against.
            monolith.vault().get(Vault.LEVEL).set(VaultLevel.VALUE, 50);
            TemplatePoolContext royaleContext = TemplatePoolContext.of(royale.vault());
            TemplatePoolContext monolithContext = TemplatePoolContext.of(monolith.vault());

            assertTrue(isRoyale.test(royaleContext));
            assertFalse(isRoyale.test(monolithContext));
            // A null context, meaning no vault, is judged false rather than throwing.
            assertFalse(isRoyale.test(null), "outside any vault");
            assertTrue(new NegateCondition(isRoyale).test(monolithContext));
            // 50 lies between 40 and 60, so the check passes.
            assertTrue(new IsLevelCondition(40, 60).test(monolithContext));
            // 50 is below the first bound of 51, so this fails.
            assertFalse(new IsLevelCondition(51, -1).test(monolithContext));

            // The if-else condition is written to JSON through the adapter and read back; the copy
            // must give the same answers as built, true for the royale run and false for the
            // monolith run at level 50.
            TemplatePoolCondition copy = TemplatePoolCondition.ADAPTER.readJson(
                    TemplatePoolCondition.ADAPTER.writeJson(new IfElseCondition(isRoyale, new IsLevelCondition(-1, 10))).orElseThrow()).orElseThrow();
            assertTrue(copy.test(royaleContext));
            assertFalse(copy.test(monolithContext));
        }
    }

    @Test
    void aPoolThatRefersBackToItselfDrawsNothing() {
        // The pool is registered under a test id so its only leaf, an indirect entry, can point
        // back at the pool itself.
        TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.register(TemplatePoolKey.create(VaultMod.id("test/self_referring"), "test/self_referring"));
        // Content is attached at v1_0 while the draw below asks for the latest version, so the
        // lookup must resolve to this pool.
        key.with(Version.v1_0, new TemplatePool().setKey(key).addLeaf(new IndirectTemplateEntry(key.getId(), List.of()), 1));

        // Drawing from a pool that only leads back to itself gives an empty Optional rather than
        // recursing.
        assertEquals(Optional.empty(), key.get(Version.latest()).getRandomFlattened(Version.latest(), JavaRandom.ofInternal(3L), null));
    }

    /**
     * Builds an item entry the way loaded data does: the item is written with Adapters.ITEM under
     * the "item" key and read back through readNbt.
     */
    static ItemLootEntry item(Item item) {
        ItemLootEntry entry = new ItemLootEntry();
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("item", Adapters.ITEM.writeNbt(item).orElseThrow());
        entry.readNbt(nbt);
        return entry;
    }

    @Test
    void dropOddsFollowThePoolTreeAndTheRolls() {
        // Worked odds: per roll the outer pool picks f_42416_ or the inner tree half the time
        // each, and the inner pool splits its half evenly, so f_42415_ and f_42417_ each get 0.25
        // per roll.
        LootPool inner = new LootPool().addLeaf(item(Items.f_42415_), 1).addLeaf(item(Items.f_42417_), 1);
        LootPool pool = new LootPool().addLeaf(item(Items.f_42416_), 1).addTree(inner, 1);
        // The constant roll of 2 draws the pool twice, and an item's chance is one minus its miss
        // chance over both draws.
        LootTable table = new LootTable().addEntry(IntRoll.ofConstant(2), pool);

        // toMap would throw on a repeated item key; each item appears once here.
        Map<Item, Double> odds = LootTableOdds.chanceOfEachItem(table, Version.latest()).stream()
                .collect(Collectors.toMap(o -> o.stack().m_41720_(), LootTableOdds.ItemOdds::chance));

        assertEquals(0.75, odds.get(Items.f_42416_), 1e-9);      // 1 - 0.5^2
        assertEquals(0.4375, odds.get(Items.f_42415_), 1e-9);    // 1 - 0.75^2
        assertEquals(0.4375, odds.get(Items.f_42417_), 1e-9);
        // A 0.25 per-roll chance is missed with 0.75 each time, and 0.75 squared is 0.5625.
        assertEquals(0.5625, LootTableOdds.missChanceOver(IntRoll.ofConstant(2), 0.25), 1e-9);
        // A table with no entries gives an empty list, not items at zero chance.
        assertEquals(List.of(), LootTableOdds.chanceOfEachItem(new LootTable(), Version.latest()));
    }

    @Test
    void aCrystalFromALootTableOpensTheVaultItDescribes() {
        CrystalLootEntry entry = new CrystalLootEntry();
        // The entry's JSON sets a greed rush objective with base tier 3 and a sigil string.
        entry.readJson(JsonParser.parseString(
                "{\"objective\":{\"type\":\"greed_rush\",\"base_tier\":3},\"sigil\":\"loot_sigil\"}").getAsJsonObject());

        List<ItemStack> drops = entry.getStack(JavaRandom.ofInternal(9L));
        // With seed 9 the entry yields exactly one stack, and it must be a vault crystal.
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).m_150930_(ModItems.VAULT_CRYSTAL));

        CrystalData crystal = CrystalData.read(drops.get(0));
        assertEquals("loot_sigil", crystal.getSigil());
        // Opening a run from the dropped crystal's data checks that the tier and sigil survive
        // into the vault itself.
        try (VaultRuns.Run run = VaultRuns.open(crystal)) {
            assertEquals(3, GreedRushObjective.getBaseTier(run.vault()));
            assertEquals("loot_sigil", run.vault().get(Vault.SIGIL));
        }
    }

    @Test
    void sealingACellReplacesMatchingBlocksOnItsChosenFacesOnly() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            // NORTH is the z = 47 edge and WEST the x = 47 edge, so (47, 30, 47) lies on both
            // chosen faces while (93, 30, 60) lies on the east edge.
            RegionPos cell = RegionPos.of(1, 1, 47, 47); // blocks 47..93 on x and z
            BlockState glass = Blocks.f_50058_.m_49966_();
            BlockPos north = new BlockPos(60, 30, 47);
            BlockPos corner = new BlockPos(47, 30, 47);
            BlockPos east = new BlockPos(93, 30, 60);
            BlockPos inside = new BlockPos(60, 30, 60);
            for (BlockPos pos : List.of(north, corner, east, inside)) {
                run.world().m_7731_(pos, glass, 3);
            }
            // A stone block on the north face checks that blocks failing the predicate are left
            // alone even on a chosen face.
            run.world().m_7731_(new BlockPos(61, 30, 47), Blocks.f_50069_.m_49966_(), 3);

            // The return value counts replaced blocks: north and the shared corner give 2, the
            // corner counted once, while east, inside and the stone stay as they were.
            int sealed = GridCellFaces.replaceOnFaces(run.world(), cell, List.of(Direction.NORTH, Direction.WEST),
                    state -> state.m_60713_(Blocks.f_50058_), Blocks.f_50752_.m_49966_());

            assertEquals(2, sealed);
            assertTrue(run.world().m_8055_(north).m_60713_(Blocks.f_50752_));
            assertTrue(run.world().m_8055_(corner).m_60713_(Blocks.f_50752_));
            assertTrue(run.world().m_8055_(east).m_60713_(Blocks.f_50058_));
            assertTrue(run.world().m_8055_(inside).m_60713_(Blocks.f_50058_));
            assertTrue(run.world().m_8055_(new BlockPos(61, 30, 47)).m_60713_(Blocks.f_50069_));
        }
    }

    @Test
    void spawnerMobsAreSwappedOnlyInTheTilesTheProcessorTargets() throws Exception {
        CompoundTag skeleton = TagParser.m_129359_("{id:\"minecraft:skeleton\"}");
        // The processor only targets vault spawner tiles; EntityPredicate.TRUE matches any mob
        // entry, which is swapped for a skeleton.
        SpawnerElementTileProcessor processor = new SpawnerElementTileProcessor().target(TilePredicate.of(ModBlocks.VAULT_SPAWNER))
                .setElement(EntityPredicate.TRUE).into(PartialEntity.of(null, null, PartialCompoundNbt.of(skeleton)), 1);
        // The context has no world and a fixed seed, so processing works on the partial tiles
        // alone.
        ProcessorContext context = new ProcessorContext(null, JavaRandom.ofInternal(42L));
        String mobs = "{mobs:[{entity:{id:\"minecraft:zombie\"}}]}";
        PartialTile spawner = PartialTile.of(PartialBlockState.of(ModBlocks.VAULT_SPAWNER.m_49966_()), PartialCompoundNbt.of(TagParser.m_129359_(mobs)));
        // The stone tile carries the same mob NBT as the spawner, so only the block target tells
        // the two apart.
        PartialTile stone = PartialTile.of(PartialBlockState.of(Blocks.f_50069_.m_49966_()), PartialCompoundNbt.of(TagParser.m_129359_(mobs)));

        processor.process(spawner, context);
        processor.process(stone, context);

        assertEquals("minecraft:skeleton", firstMob(spawner));
        // The stone keeps its zombie, showing the target predicate gates the swap.
        assertEquals("minecraft:zombie", firstMob(stone));
    }

    /**
     * Reads the "mobs" list as compound tags (NBT type 10) and returns the id of the first entry's
     * entity; it throws if the tile has no whole NBT.
     */
    private static String firstMob(PartialTile tile) {
        ListTag mobs = tile.getEntity().asWhole().orElseThrow().m_128437_("mobs", 10);
        return mobs.m_128728_(0).m_128469_("entity").m_128461_("id");
    }
}
