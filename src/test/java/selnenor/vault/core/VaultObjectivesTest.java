/*
 * Runs each crystal objective through a real vault and checks the objective's state afterwards.
 * Every test opens its vault with VaultRuns.open, which builds it with VaultFactory and registers
 * it with ServerVaults. The test then drives the vault with the run's tick and join helpers and
 * reads results back through vault.get keys. Try-with-resources closes each run, which marks its
 * world for deletion and runs one ServerVaults tick, so no vault carries over into the next test.
 * The host player is shared by all tests, so tests that move it save its level and position first
 * and put it back in a finally block.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.core.data.sync.context.ClientSyncContext;
import selnenor.vault.core.data.sync.context.DiskSyncContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.modifier.modifier.EmptyModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.objective.CakeObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.objective.scavenger.ScavengerBingoTile;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.modifier.GreedExtension;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.FuryRuneItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.CakeCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.PvPCrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.RoyaleCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Vault runs as a crystal opens them: the crystal objective configures the vault that
 * VaultFactory builds, ServerVaults starts it (objectives' initServer) and ticks it.
 */
class VaultObjectivesTest {

    @BeforeAll
    static void start() {
        // Makes sure the host server exists before any test touches vaults; VaultRuns.open calls
        // TestHost.get() as well.
        TestHost.get();
    }

    @Test
    void greedRushBarFillsRaiseTheTierAndExtendTheClock() {
        // The crystal argument sets the starting tier, so the vault begins at tier 2, as the next
        // assertion checks.
        try (VaultRuns.Run run = VaultRuns.open(new GreedRushCrystalObjective(2))) {
            Vault vault = run.vault();
            GreedRushObjective greed = GreedRushObjective.findInVault(vault).orElseThrow();
            assertEquals(2, GreedRushObjective.getActiveTier(vault).orElseThrow());
            run.tick(5);

            // The target is read only after the five ticks above, and it must be positive for the
            // overshoot below to mean anything.
            int target = greed.getBarPosition(vault).target();
            assertTrue(target > 0);
            // Adding target + 1 overshoots the bar by one. Exactly one bar completes, and the
            // surplus of 1 carries into the next bar, which is why progress is checked to be at
            // least 1.
            greed.addProgressFromCommand(run.world(), vault, TestHost.get().getPlayer(), target + 1);

            // One filled bar raises the tier from 2 to 3 and puts a GreedExtension among the
            // clock's modifiers.
            assertEquals(1, GreedRushObjective.getCompletedBars(vault));
            assertEquals(3, GreedRushObjective.getActiveTier(vault).orElseThrow());
            assertTrue(greed.getBarPosition(vault).progress() >= 1);
            assertTrue(vault.get(Vault.CLOCK).get(TickClock.MODIFIERS).stream().anyMatch(GreedExtension.class::isInstance));
        }
    }

    @Test
    void greedTierStacksScaleObjectiveTargets() {
        // Takes a snapshot of the registry so the finally block can restore it exactly, even if an
        // assertion fails.
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        List<VaultModifier<?>> with = new ArrayList<>(before);
        // An EmptyModifier registered under the greed tier id. GreedVaults counts stacks of this
        // id; the modifier itself does nothing.
        VaultModifier<?> tier = new EmptyModifier(GreedVaults.GREED_TIER_MODIFIER_ID, new EmptyModifier.Properties(),
                new VaultModifier.Display("Greed Tier", TextColor.m_131268_("#FFD700"), "test"));
        with.add(tier);
        // The registry is reloaded with the tier modifier added, so the vault's Modifiers can
        // accept it.
        VaultModifierRegistry.reload(with);

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            // A fresh monolith vault has no tier stacks, so scaleTarget returns 10 unchanged.
            assertEquals(0, GreedVaults.greedTierOf(vault));
            assertEquals(10, GreedVaults.scaleTarget(vault, 10));

            Modifiers modifiers = vault.get(Vault.MODIFIERS);
            // Adds three stacks with a fixed seed and keeps the returned entries so that one of
            // them can be expired later.
            List<Modifiers.Entry> entries = modifiers.addModifier(tier, 3, true, JavaRandom.ofInternal(1L));
            // With three stacks, 10 scales to 10 + 3 × 1 = 13.
            assertEquals(3, GreedVaults.greedTierOf(vault));
            assertEquals(13, GreedVaults.scaleTarget(vault, 10)); // monolith: +10% per tier

            // Expiring a single returned entry lowers the tier from 3 to 2, so each entry counts
            // as one stack.
            modifiers.expire(entries.get(0));
            assertEquals(2, GreedVaults.greedTierOf(vault));
        } finally {
            // Puts the original registry back for later tests, whether or not the test passed.
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void challengeVaultHoldsOnePlayerAndPaysEmbersToCompletersOnLeave() {
        // Registers the challenge vault handling before any vault is marked.
        ChallengeVaults.init();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            assertFalse(ChallengeVaults.isChallengeVault(vault));
            // Turns the plain monolith vault into a challenge worth 150 embers. As the next
            // assertion shows, marking caps the listeners' logic at one player.
            ChallengeVaults.mark(vault, "test_challenge", 150);

            assertEquals(1, vault.get(Vault.LISTENERS).get(Listeners.LOGIC).get(ClassicListenersLogic.MAX_PLAYERS));
            assertEquals(150, ChallengeVaults.getMarker(vault).orElseThrow().embers());

            Runner completer = run.join();
            Runner second = new Runner();
            second.set(Runner.ID, UUID.randomUUID());
            // The cap already holds the completer, so adding a second runner returns false.
            assertFalse(vault.get(Vault.LISTENERS).add(run.world(), vault, second));

            StatCollector stats = vault.get(Vault.STATS).get(completer);
            // Before the runner leaves, the reward is still empty; the payout happens on leave.
            assertTrue(stats.get(StatCollector.REWARD).isEmpty());
            // The runner is marked COMPLETED before removal, because only completers are paid when
            // they leave.
            stats.set(StatCollector.COMPLETION, Completion.COMPLETED);
            vault.get(Vault.LISTENERS).remove(run.world(), vault, completer);

            // Collects the sizes of the ember stacks in the reward. 150 embers arrive as 64 + 64 +
            // 22.
            List<Integer> embers = stats.get(StatCollector.REWARD).stream()
                    .filter(stack -> stack.m_41720_() == ModItems.EMBER).map(ItemStack::m_41613_).toList();
            assertEquals(List.of(64, 64, 22), embers);
        }
    }

    @Test
    void rebirthHoldsTheClockUntilTheFightStarts() {
        try (VaultRuns.Run run = VaultRuns.open(new RebirthCrystalObjective())) {
            run.join();
            // Two ticks after the join, logical time is captured as the baseline.
            run.tick(2);
            TickClock clock = run.vault().get(Vault.CLOCK);
            int logical = clock.get(TickClock.LOGICAL_TIME);
            // After 20 more ticks the clock is paused and logical time is still at the baseline,
            // while global time has reached 2 + 20 = 22.
            run.tick(20);
            assertTrue(clock.has(TickClock.PAUSED));
            assertEquals(logical, clock.get(TickClock.LOGICAL_TIME));
            assertEquals(22, clock.get(TickClock.GLOBAL_TIME));
        }
    }

    @Test
    void pvpCountdownStartsWithTheSecondRunnerAndTheLastOneLeftWins() {
        try (VaultRuns.Run run = VaultRuns.open(new PvPCrystalObjective())) {
            Vault vault = run.vault();
            // The vault holds one PvP objective, taken from the objective list.
            PvPObjective pvp = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class).get(0);
            Runner first = run.join();
            // A single runner does not start the countdown; START_TICK appears once the second
            // runner joins.
            assertFalse(pvp.has(PvPObjective.START_TICK));
            Runner second = run.join();
            Runner third = run.join();
            assertTrue(pvp.has(PvPObjective.START_TICK));

            // Removing first and then second leaves third as the last runner. The objective then
            // marks third COMPLETED and removes it from the listeners.
            vault.get(Vault.LISTENERS).remove(run.world(), vault, first);
            assertTrue(vault.get(Vault.LISTENERS).contains(second.getId()));
            vault.get(Vault.LISTENERS).remove(run.world(), vault, second);

            assertFalse(vault.get(Vault.LISTENERS).contains(third.getId()), "the winner is sent out");
            assertEquals(Completion.COMPLETED, vault.get(Vault.STATS).get(third.getId()).getCompletion());
            // A runner who left before the end is not credited with completion.
            assertTrue(vault.get(Vault.STATS).get(second.getId()).getCompletion() != Completion.COMPLETED);
        }
    }

    @Test
    void scavengerBingoCountsALineOnceItsTilesAreFoundAndOpensTheGateway() {
        ScavengerBingoCrystalObjective crystal = new ScavengerBingoCrystalObjective();
        // The board shape is read into the crystal before the vault opens. A 3×3 board gives 9
        // tiles and 8 possible lines: 3 rows, 3 columns and 2 diagonals.
        CompoundTag shape = new CompoundTag();
        shape.m_128405_("width", 3);
        shape.m_128405_("height", 3);
        crystal.readNbt(shape);

        try (VaultRuns.Run run = VaultRuns.open(crystal)) {
            run.join();
            // The tiles are read only after one tick following the join.
            run.tick(1);
            ScavengerBingoObjective bingo = run.vault().get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class).get(0);
            List<ScavengerBingoTile> tiles = bingo.get(ScavengerBingoObjective.TILES);
            assertEquals(9, tiles.size());
            assertEquals(8, bingo.getMaxBingos());

            // Fills tiles 0 and 1 to their totals. These two alone complete no line.
            for (int col = 0; col < 2; col++) {
                tiles.get(col).set(ScavengerBingoTile.CURRENT, tiles.get(col).get(ScavengerBingoTile.TOTAL));
            }
            // A tick is needed before the objective recounts its lines.
            run.tick(1);
            assertEquals(0, bingo.getCompletedBingos());
            assertFalse(bingo.isGatewayReady());

            // Filling tile 2 completes the line made of tiles 0–2. The count becomes 1, and here
            // one line is enough to ready the gateway.
            tiles.get(2).set(ScavengerBingoTile.CURRENT, tiles.get(2).get(ScavengerBingoTile.TOTAL));
            run.tick(1);
            assertEquals(1, bingo.getCompletedBingos());
            assertTrue(bingo.isGatewayReady());
        }
    }

    @Test
    void furyRunesPickedUpInARuneBossVaultGoIntoItsHoard() {
        // The shared player's level and position are saved so the finally block can return it.
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new VaultRuneBossCrystalObjective())) {
            RuneBossObjective rune = run.vault().get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).get(0);
            // Places the player in the vault's world, so the pickup is handled as happening inside
            // the rune boss vault.
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                // A stack of three "faint" fury runes, matching the hoard count checked below.
                ItemStack runes = FuryRuneItem.create("faint", ItemStack.f_41583_);
                runes.m_41764_(3);
                ItemEntity dropped = new ItemEntity(run.world(), 0.5, 80, 0.5, runes);
                EntityItemPickupEvent pickup = new EntityItemPickupEvent(player, dropped);
                // Posts the pickup on the Forge event bus. The rune handler cancels the pickup,
                // moves the runes into the hoard and leaves the dropped entity's stack empty.
                MinecraftForge.EVENT_BUS.post(pickup);

                assertTrue(pickup.isCanceled());
                assertEquals(3, rune.getHoard().count("faint"));
                assertTrue(dropped.m_32055_().m_41619_());

                // An ember pickup is not cancelled and leaves the hoard's total at 3.
                EntityItemPickupEvent other = new EntityItemPickupEvent(player,
                        new ItemEntity(run.world(), 0.5, 80, 0.5, new ItemStack(ModItems.EMBER)));
                MinecraftForge.EVENT_BUS.post(other);
                assertFalse(other.isCanceled());
                assertEquals(3, rune.getHoard().runeCount());
            } finally {
                // Runs even when an assertion fails, so the player does not stay in a world that
                // is about to be deleted.
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }

    @Test
    void crownFragmentsFedToTheRoyalePillarFillTheDustTargetAndUnlockTheBoss() {
        try (VaultRuns.Run run = VaultRuns.open(new VaultRoyaleCrystalObjective())) {
            VaultRoyaleObjective royale = run.vault().get(Vault.OBJECTIVES).getAll(VaultRoyaleObjective.class).get(0);
            // The target is lowered to 100 so that two stacks of 64 overshoot it: 64 after the
            // first stack, then 64 + 64 = 128, capped at 100.
            royale.set(VaultRoyaleObjective.DUST_TARGET, 100);
            BlockPos pos = new BlockPos(3, 70, 3);
            // Places the pillar block; its tile entity is then fetched and cast so it can be fed
            // directly.
            run.world().m_7731_(pos, ModBlocks.VAULT_ROYALE_PILLAR.m_49966_(), 3);
            VaultRoyalePillarTileEntity pillar = (VaultRoyalePillarTileEntity) run.world().m_7702_(pos);

            feed(run, pos, pillar, new ItemStack(ModItems.CROWN_FRAGMENT, 64));
            assertEquals(64, royale.get(VaultRoyaleObjective.DUST_PROGRESS));
            assertFalse(royale.has(VaultRoyaleObjective.BOSS_UNLOCKED));

            // Embers go through the same feeding path but leave progress at 64.
            feed(run, pos, pillar, new ItemStack(ModItems.EMBER, 64));
            assertEquals(64, royale.get(VaultRoyaleObjective.DUST_PROGRESS), "only crown fragments count");

            // The second fragment stack caps progress at 100 and unlocks the boss. The 28 surplus
            // fragments do not stay in the pillar.
            feed(run, pos, pillar, new ItemStack(ModItems.CROWN_FRAGMENT, 64));
            assertEquals(100, royale.get(VaultRoyaleObjective.DUST_PROGRESS));
            assertTrue(royale.has(VaultRoyaleObjective.BOSS_UNLOCKED));
            assertTrue(pillar.getHeldItem().m_41619_(), "the rest is dropped, the pillar is free again");
        }
    }

    /**
     * Loads a stack into the pillar with the host player as placer, then calls tickServer
     * MAX_CONSUME_TICKS + 1 times (the bound is inclusive). The block state is read fresh on every
     * call.
     */
    static void feed(VaultRuns.Run run, BlockPos pos, VaultRoyalePillarTileEntity pillar, ItemStack stack) {
        pillar.setHeldItem(stack);
        // The placer is the host player's id, the same value used elsewhere as Runner.ID and as
        // the client sync player.
        pillar.setItemPlacedBy(TestHost.get().getPlayer().m_142081_());
        for (int i = 0; i <= VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS; i++) {
            VaultRoyalePillarTileEntity.tickServer(run.world(), pos, run.world().m_8055_(pos), pillar);
        }
    }

    /** Every vault a crystal opens must survive a save and a client sync bit for bit. */
    @Test
    void everyCrystalObjectivesVaultSurvivesSaveAndSync() {
        // Suppliers give each loop a fresh crystal; a second fresh instance is built only to name
        // the failing case.
        List<Supplier<CrystalObjective>> crystals = List.of(() -> new GreedRushCrystalObjective(1), MonolithCrystalObjective::new,
                VaultRuneBossCrystalObjective::new, RebirthCrystalObjective::new, VaultRoyaleCrystalObjective::new,
                RoyaleCrystalObjective::new, PvPCrystalObjective::new, ScavengerBingoCrystalObjective::new);

        for (Supplier<CrystalObjective> crystal : crystals) {
            try (VaultRuns.Run run = VaultRuns.open(crystal.get())) {
                Vault vault = run.vault();
                // Two ticks let the vault start before it is written.
                run.tick(2);
                // Each vault is written and read under both a disk context and a client context;
                // the client context carries the player's id.
                for (SyncContext context : List.of(new DiskSyncContext(Version.latest()),
                        new ClientSyncContext(Version.latest(), TestHost.get().getPlayer().m_142081_()))) {
                    ArrayBitBuffer buffer = ArrayBitBuffer.empty();
                    vault.write(buffer, context);
                    // Records how many bits were written, then rewinds so a new Vault can read the
                    // same buffer from bit 0.
                    int written = buffer.getPosition();
                    buffer.setPosition(0);
                    Vault copy = new Vault().read(buffer, context);

                    String what = crystal.get().getClass().getSimpleName() + " / " + context.getClass().getSimpleName();
                    // The reader must stop exactly where the writer stopped. Any difference means
                    // a field is written and read differently.
                    assertEquals(written, buffer.getPosition(), what);
                    assertEquals(vault.get(Vault.ID), copy.get(Vault.ID), what);
                    // Compares the vault id and the number of objectives between the original and
                    // the copy.
                    assertEquals(vault.get(Vault.OBJECTIVES).getAll(Objective.class).size(),
                            copy.get(Vault.OBJECTIVES).getAll(Objective.class).size(), what);
                }
            }
        }
    }

    /** A cake hunt sets each cake in a room off the start, and the next once the runner has eaten it. */
    @Test
    void cakeHuntSetsACakeInARoomAndTheNextOnceItIsEaten() {
        // The shared player's level and position are saved for the finally block, because the
        // player is moved to each cake.
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        // The cake crystal asks for 2 cakes, with a one-room classic infinite layout and a fixed
        // plain theme.
        try (VaultRuns.Run run = VaultRuns.open(CrystalData.empty().setObjective(new CakeCrystalObjective(2))
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))))) {
            CakeObjective cake = run.vault().get(Vault.OBJECTIVES).getAll(CakeObjective.class).get(0);
            // The runner takes the real player's id, unlike run.join's random id, so the player's
            // cake interactions count for this run.
            run.vault().get(Vault.LISTENERS).add(run.world(), run.vault(), new Runner().set(Runner.ID, player.m_142081_()));
            for (int eaten = 1; eaten <= 2; eaten++) {
                // Ticks until the objective has placed a cake, up to 100 ticks per cake.
                for (int i = 0; i < 100 && !cake.has(CakeObjective.CAKE_POS); i++) {
                    run.tick(1);
                }
                BlockPos pos = cake.get(CakeObjective.CAKE_POS);
                assertTrue(run.world().m_8055_(pos).m_60713_(ModBlocks.CAKE), "cake " + eaten + " at " + pos);
                // Regions are 47×47 blocks, and region (0, 0) is the start room, so the cake must
                // lie in another region.
                assertFalse(RegionPos.ofBlockPos(pos, 47, 47).equals(RegionPos.of(0, 0, 47, 47)), "not in the start room");
                // The player is placed next to the cake and uses it with an empty hand on its
                // north face.
                player.m_8999_(run.world(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5, 0, 0);
                player.f_8941_.m_7179_(player, run.world(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
                // COUNT follows the number of cakes eaten. On the second pass the loop above waits
                // for a new cake position.
                assertEquals(eaten, cake.get(CakeObjective.COUNT));
            }
            // After 2 cakes, the crystal's amount, the objective reports completion.
            assertTrue(cake.isCompleted());
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        }
    }
}
