/*
 * Opens vaults through VaultRuns and checks systems inside them, such as modifiers, hazards,
 * stats, sounds, admin commands and spawners. Time is driven three ways: serverTicks posts tick
 * events on the Forge bus, TestHost.tick runs a host tick, and levelTicks ticks one vault world
 * and then its vault. Tests that add modifiers take a snapshot of the registry, reload it with
 * their own, and reload the snapshot in finally. Tests that move the host's player record the
 * position first and put them back in finally. Event listeners are released under the owner they
 * were registered with.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.PandoraBoxBlock;
import selnenor.vault.block.entity.PandoraBoxTileEntity;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.event.common.VaultSpawnerEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.SoundManager;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.companion.HuntInstance;
import selnenor.vault.core.vault.dungeons.DungeonInstance;
import selnenor.vault.core.vault.modifier.modifier.EmptyModifier;
import selnenor.vault.core.vault.modifier.modifier.PlayerHealCutModifier;
import selnenor.vault.core.vault.modifier.modifier.TickingModifierAdderModifier;
import selnenor.vault.core.vault.modifier.modifier.VaultTimeModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.EntityAttributeModifier;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.pandora.AddModifierPandoraAction;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.pylon.StatPylonBuff;
import selnenor.vault.core.vault.stat.ChestStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.wave.VaultSpawnerRegistry;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.util.calc.ManaCostHelper;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.PlayerPylons;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Vault-wide systems in a vault a crystal opened, driven by server ticks and by the blocks players use. */
class VaultSystemsTest {

    @BeforeAll
    static void start() {
        // Called only so the shared host exists before any test runs; the result is unused.
        TestHost.get();
    }

    /**
     * Posts a START and then an END ServerTickEvent per tick straight on the Forge bus, so only
     * that event's handlers run, not a full host tick; zero or fewer ticks post nothing.
     */
    static void serverTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    static VaultModifier.Display display(String name) {
        // White #FFFFFF and the fixed string test, shared by every test modifier in this class.
        return new VaultModifier.Display(name, TextColor.m_131268_("#FFFFFF"), "test");
    }

    @Test
    void timedModifierAdderAddsOnItsIntervalAndStopsOnceExpired() {
        // Snapshot of the live registry, collected into a list before the reload replaces it;
        // finally reloads it so later tests never see the test modifiers.
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        EmptyModifier added = new EmptyModifier(VaultMod.id("test_added"), new EmptyModifier.Properties(), display("Added"));
        TickingModifierAdderModifier adder = new TickingModifierAdderModifier(VaultMod.id("test_adder"),
                new TickingModifierAdderModifier.Properties(10, List.of(added.getId())), display("Adder"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(added);
        with.add(adder);
        VaultModifierRegistry.reload(with);

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Modifiers modifiers = run.vault().get(Vault.MODIFIERS);
            // One stack, with the context's TICKS_LEFT set to 25, which is when the adder runs
            // out.
            modifiers.addModifier(adder, 1, true, JavaRandom.ofInternal(3L), context -> context.set(ModifierContext.TICKS_LEFT, 25));
            run.vault().get(Vault.CLOCK).remove(TickClock.PAUSED); // the timer has started (a runner left the start room)

            // 24 ticks with a 10-tick interval give additions at ticks 10 and 20, hence 2 added
            // entries, while the adder, still under its 25, is live.
            serverTicks(24);
            assertEquals(2, modifiers.countLiveEntries(added));
            assertEquals(1, modifiers.countLiveEntries(adder));

            // 30 more ticks bring the total to 54, past the adder's 25, so the adder is gone and
            // the count of added stays 2.
            serverTicks(30);
            assertEquals(0, modifiers.countLiveEntries(adder));
            assertEquals(2, modifiers.countLiveEntries(added), "an expired adder adds nothing more");
        } finally {
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void twoVaultsWithTheSameAdderEachGetTheirModifier() {
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        EmptyModifier added = new EmptyModifier(VaultMod.id("test_added"), new EmptyModifier.Properties(), display("Added"));
        TickingModifierAdderModifier adder = new TickingModifierAdderModifier(VaultMod.id("test_adder"),
                new TickingModifierAdderModifier.Properties(10, List.of(added.getId())), display("Adder"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(added);
        with.add(adder);
        VaultModifierRegistry.reload(with);

        try (VaultRuns.Run first = VaultRuns.open(new MonolithCrystalObjective());
             VaultRuns.Run second = VaultRuns.open(new MonolithCrystalObjective())) {
            for (VaultRuns.Run run : List.of(first, second)) {
                // The same adder instance and seed for both vaults, with no context setup this
                // time; each vault's clock is unpaused.
                run.vault().get(Vault.MODIFIERS).addModifier(adder, 1, true, JavaRandom.ofInternal(3L));
                run.vault().get(Vault.CLOCK).remove(TickClock.PAUSED);
            }

            // 14 ticks pass one 10-tick interval, so each vault must hold exactly one added entry;
            // a shared adder must not give both to one vault.
            serverTicks(14);
            assertEquals(1, first.vault().get(Vault.MODIFIERS).countLiveEntries(added));
            assertEquals(1, second.vault().get(Vault.MODIFIERS).countLiveEntries(added));
        } finally {
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void openingADungeonDoorRecordsTheDungeon() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            BlockPos door = new BlockPos(40, 70, 40);
            // The lower half is the default DUNGEON_DOOR state; the upper half is the same state
            // with the half flipped, placed one block up at door.m_7494_().
            BlockState lower = ModBlocks.DUNGEON_DOOR.m_49966_().m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
            run.world().m_7731_(door, lower, 3);
            run.world().m_7731_(door.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
            // Placing the door alone records no dungeon.
            assertTrue(run.vault().get(Vault.DUNGEONS).get(door).isEmpty());

            BlockState upper = run.world().m_8055_(door.m_7494_());
            // Used on the upper half, while the record is looked up by the lower half's position;
            // the test sets no type, so the expected SPIDER comes from the default state.
            upper.m_60734_().m_6227_(upper, run.world(), door.m_7494_(), TestHost.get().getPlayer(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(door.m_7494_()), Direction.NORTH, door.m_7494_(), false));

            DungeonInstance dungeon = run.vault().get(Vault.DUNGEONS).get(door).orElseThrow();
            assertEquals(door, dungeon.getDoorPos());
            assertEquals(DungeonDoorBlock.Type.SPIDER, dungeon.getType());
            // Exactly one dungeon, so the single use recorded it once.
            assertEquals(1, run.vault().get(Vault.DUNGEONS).getAll().size());
        }
    }

    @Test
    void statPylonBuffChangesItsPlayersStatUntilItRunsOutAndIsReplacedBySameSource() {
        ServerPlayer player = TestHost.get().getPlayer();
        // Baseline with no buff: a cost of 10 stays 10.
        assertEquals(10.0F, ManaCostHelper.adjustManaCost(player, null, 10.0F));

        // The same source test both times, so the -4 buff replaces the -2 one instead of stacking:
        // 10 - 4 = 6, not 10 - 2 - 4 = 4.
        PlayerPylons.addReplacing(null, player, StatPylonBuff.Config.of(PlayerStat.MANA_COST, -2.0F, 5, null, 0.0F, 0xFFFFFF, "test"), "test");
        PlayerPylons.addReplacing(null, player, StatPylonBuff.Config.of(PlayerStat.MANA_COST, -4.0F, 5, null, 0.0F, 0xFFFFFF, "test"), "test");
        assertEquals(6.0F, ManaCostHelper.adjustManaCost(player, null, 10.0F));

        // The 5 in each config is read as its length in ticks: 6 ticks later the buff has run out
        // and the cost is back to 10.
        serverTicks(6);
        assertEquals(10.0F, ManaCostHelper.adjustManaCost(player, null, 10.0F));
    }

    @Test
    void aVaultIsFoundByItsLevelAndTakesItsHardestRunnersDifficultyUntilLocked() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            // The vault is found from its own world, while the home level has none.
            assertSame(vault, VaultUtils.getVault(run.world()).orElseThrow());
            assertTrue(VaultUtils.getVault(TestHost.get().getServer().m_129783_()).isEmpty());

            // EASY then HARD is set on whatever join() returns, and the hardest of them, HARD, is
            // expected.
            run.join().set(Runner.DIFFICULTY, VaultDifficulty.EASY);
            run.join().set(Runner.DIFFICULTY, VaultDifficulty.HARD);
            assertEquals(VaultDifficulty.HARD, VaultDifficultyLock.of(vault));

            // Once locked, shouldLock is false and a later IMPOSSIBLE leaves HARD in place.
            VaultDifficultyLock.lock(vault);
            assertFalse(VaultDifficultyLock.shouldLock(vault));
            run.join().set(Runner.DIFFICULTY, VaultDifficulty.IMPOSSIBLE);
            assertEquals(VaultDifficulty.HARD, VaultDifficultyLock.of(vault));
        }
    }

    @Test
    void aPlayerStepsThroughACrystalsPortalIntoANewVaultAndIsSentBackOnLeaving() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        Vec3 at = player.m_20182_();
        BlockPos portal = new BlockPos(300, 70, 300);
        // The portal block is placed by hand at 300, 70, 300 in the home level, with monolith
        // crystal data on its tile entity, so no frame or altar is involved.
        home.m_7731_(portal, ModBlocks.VAULT_PORTAL.m_49966_(), 3);
        ((VaultPortalTileEntity) home.m_7702_(portal)).setCrystalData(CrystalData.empty().setObjective(new MonolithCrystalObjective()));
        // Stays null if no vault came of the portal call, so finally then only restores the player
        // and the block.
        Vault vault = null;
        for (int i = 0; i < 101; i++) {
            TestHost.get().tick(); // the portal's entry cooldown
        }

        try {
            BlockState state = home.m_8055_(portal);
            // Calling the portal block with the player creates the vault, whose id is then read
            // from the tile entity.
            state.m_60734_().m_7892_(state, home, portal, player);

            UUID id = ((VaultPortalTileEntity) home.m_7702_(portal)).getVaultId();
            vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            assertTrue(vault.get(Vault.LISTENERS).contains(player.m_142081_()));
            assertEquals(player.m_142081_(), vault.get(Vault.OWNER));
            assertTrue(vault.get(Vault.STATS).get(player.m_142081_()) != null, "runners get a stat collector");

            // The player is moved into the vault world before the listener is removed, so the
            // removal is what must send them back to the recorded position.
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
            assertSame(home, player.m_183503_());
            assertEquals(at, player.m_20182_());
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            home.m_7731_(portal, Blocks.f_50016_.m_49966_(), 3);
            if (vault != null) {
                ServerVaults.getWorld(vault).ifPresent(VirtualWorld::markForDeletion);
                // Marks the world, then calls ServerVaults' END tick handler directly instead of
                // running a whole host tick.
                ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
        }
    }

    @Test
    void aRunnerOpeningAVaultChestIsCountedOnceInTheirStats() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            // The player is added as a Runner with their id, so the chest calls find a stat
            // collector for them.
            vault.get(Vault.LISTENERS).add(run.world(), vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                BlockPos pos = new BlockPos(2, 80, 2);
                // A WOODEN_CHEST whose tile entity gets the wooden chest loot table.
                run.world().m_7731_(pos, ModBlocks.WOODEN_CHEST.m_49966_(), 3);
                VaultChestTileEntity chest = (VaultChestTileEntity) run.world().m_7702_(pos);
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("LootTable", "the_vault:chest/wooden");
                chest.m_142466_(tag);

                // The same call is made twice for the same player, yet the stats must hold one
                // entry, of type WOODEN.
                chest.m_5856_(player);
                chest.m_5856_(player);

                ChestStat.List chests = vault.get(Vault.STATS).get(player.m_142081_()).get(StatCollector.CHESTS);
                assertEquals(1, chests.size());
                assertEquals(VaultChestType.WOODEN, chests.get(0).get(ChestStat.TYPE));
            } finally {
                // The runner is removed and the player sent back before the outer try closes the
                // run.
                vault.get(Vault.LISTENERS).remove(run.world(), vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }

    @Test
    void breakingAPandorasBoxRunsItsActionOnceAndRemovesTheBox() {
        // Only the prize modifier is added; the box's action refers to it by its id string.
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        EmptyModifier prize = new EmptyModifier(VaultMod.id("test_pandora"), new EmptyModifier.Properties(), display("Prize"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(prize);
        VaultModifierRegistry.reload(with);
        ServerPlayer player = TestHost.get().getPlayer();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            BlockPos pos = new BlockPos(6, 80, 6);
            run.world().m_7731_(pos, ModBlocks.PANDORA_BOX.m_49966_(), 3);
            PandoraBoxTileEntity box = (PandoraBoxTileEntity) run.world().m_7702_(pos);
            AddModifierPandoraAction.Config config = new AddModifierPandoraAction.Config();
            config.modifierId = prize.getId().toString();
            config.time = 100;
            // The box's action is set directly: add test_pandora with a time of 100.
            box.action = new AddModifierPandoraAction(config);
            BlockState state = run.world().m_8055_(pos);

            ((PandoraBoxBlock) state.m_60734_()).onDestroyedByPlayer(state, run.world(), pos, player, true, Fluids.f_76191_.m_76145_());

            // After the destroy call the prize must be added once with 100 time left, the box must
            // be marked opened, and pos must no longer hold the box.
            Modifiers modifiers = run.vault().get(Vault.MODIFIERS);
            assertEquals(1, modifiers.countLiveEntries(prize));
            assertEquals(100, modifiers.getEntriesOf(prize).get(0).getContext().getTimeLeft().orElseThrow());
            assertTrue(box.isOpened());
            assertTrue(run.world().m_8055_(pos).m_60795_());
        } finally {
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void aCrystalsHarmonicLockSlowsMiningWhereRunnersKeepMiningTheLockedBlock() {
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective());
        // A single harmonic lock hazard on minecraft:stone, with a 0.25 penalty per stack.
        crystal.getHazards().readJson(JsonParser.parseString(
                "{\"hazards\":[{\"type\":\"harmonic_lock\",\"id\":\"the_vault:test_lock\",\"blocks\":[\"minecraft:stone\"],\"penalty_per_stack\":0.25}]}").getAsJsonObject());
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(crystal)) {
            // The hazard must be carried from the crystal into the vault's hazard list.
            assertEquals(1, run.vault().get(Vault.HAZARDS).getHazards().size());
            // The player has to stand in the vault world, because breakSpeed reads the block state
            // from the player's f_19853_.
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                BlockPos stone = new BlockPos(1, 60, 1);
                BlockPos glass = new BlockPos(2, 60, 1);
                run.world().m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
                run.world().m_7731_(glass, Blocks.f_50058_.m_49966_(), 3);

                // Breaking glass, which the lock does not list, leaves the speed at 1.0.
                MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(run.world(), glass, run.world().m_8055_(glass), player));
                assertEquals(1.0F, breakSpeed(player, glass), 1e-6);

                // Two stone breaks give two stacks, 1.0 - 2 x 0.25 = 0.5, and the speed is
                // measured on the glass block, so the slowdown covers the area and not only stone.
                MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(run.world(), stone, run.world().m_8055_(stone), player));
                MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(run.world(), stone, run.world().m_8055_(stone), player));
                assertEquals(0.5F, breakSpeed(player, glass), 1e-6, "the whole area is slowed");
                // At 40, 60, 40 the speed is back to 1.0, so the slowed area ends before there.
                assertEquals(1.0F, breakSpeed(player, new BlockPos(40, 60, 40)), 1e-6);
            } finally {
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }

    /**
     * Posts a BreakSpeed event with 1.0 as the original speed and returns the new speed the
     * handlers left, so 1.0 means no slowdown.
     */
    static float breakSpeed(ServerPlayer player, BlockPos pos) {
        PlayerEvent.BreakSpeed event =
                new PlayerEvent.BreakSpeed(player, player.f_19853_.m_8055_(pos), 1.0F, pos);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewSpeed();
    }

    @Test
    void aRoomIsRecordedOnceOnARunnersMapAndAnnouncedOnlyWhenNew() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            ServerPlayer player = TestHost.get().getPlayer();
            // join() gives the Runner whose stats are read below.
            Runner runner = run.join();
            DiscoveredRoomStat rooms = run.vault().get(Vault.STATS).get(runner).get(StatCollector.ROOMS_DISCOVERED);
            List<ResourceLocation> announced = new ArrayList<>();
            Object owner = new Object();
            // Collects each announced room id, and is released in finally under the same owner.
            CommonEvents.DISCOVER_ROOM_EVENT.register(owner, data -> announced.add(data.getRoomId()));

            try {
                ResourceLocation ore = VaultMod.id("vault/rooms/ore/ore_1");
                // Region cell 1, 2, with cells 47 by 47.
                RegionPos region = RegionPos.of(1, 2, 47, 47);
                DiscoveredRoomStat.RoomDiscovery found = new DiscoveredRoomStat.RoomDiscovery(new BlockPos(1, 0, 2), region, ore,
                        DiscoveredRoomStat.inferRoomType(ore));

                // The first record returns true and announces the room; the same discovery again,
                // even in the SHARED context, returns false and is neither announced nor counted
                // again.
                assertTrue(DiscoveredRoomStat.recordDiscovery(player, run.vault(), rooms, found, DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED));
                assertFalse(DiscoveredRoomStat.recordDiscovery(player, run.vault(), rooms, found, DiscoverVaultRoomEvent.Context.SHARED));
                assertEquals(List.of(ore), announced);
                assertEquals(1, rooms.getTotalDiscoveredRooms());
                assertEquals(RoomCache.RoomType.ORE, found.type());
                // The folder decides the type: a room under challenge whose name starts with ore
                // is CHALLENGE, not ORE.
                assertEquals(RoomCache.RoomType.CHALLENGE, DiscoveredRoomStat.inferRoomType(VaultMod.id("vault/rooms/challenge/ore_cave")));
            } finally {
                CommonEvents.DISCOVER_ROOM_EVENT.release(owner);
            }
        }
    }

    @Test
    void aServerBackgroundOverrideHoldsForItsDurationThenTheHighestLiveOneWins() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            SoundManager sound = run.vault().get(Vault.SOUND);
            ResourceLocation alarm = VaultMod.id("test_alarm");
            ResourceLocation drums = VaultMod.id("test_drums");
            // Going by the test's name, the last two arguments act as duration and rank: drums
            // gets 100 and 1, alarm gets 10 and 5.
            sound.pushBackgroundOverride(drums, SoundSource.MUSIC, 1.0F, true, 0, 0, 100, 1);
            sound.pushBackgroundOverride(alarm, SoundSource.MUSIC, 1.0F, true, 0, 0, 10, 5);

            // After 1 tick both are live, and alarm, with 5 over 1, is the active background.
            levelTicks(run, 1);
            assertEquals(alarm, sound.get(SoundManager.ACTIVE_BACKGROUND).get(SoundManager.BackgroundState.SOUND));

            // 13 ticks in all take alarm past its 10, leaving drums, still within its 100, as the
            // highest live override.
            levelTicks(run, 12);
            assertEquals(drums, sound.get(SoundManager.ACTIVE_BACKGROUND).get(SoundManager.BackgroundState.SOUND));
        }
    }

    /** The vault's own level ticks (it counts its ticks), then the vault. */
    static void levelTicks(VaultRuns.Run run, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // m_8793_ is given a supplier that always returns true.
            run.world().m_8793_(() -> true);
            run.vault().tickServer(run.world());
        }
    }

    /** A command line as the host's player types it (the dispatcher alone: no server tick follows). */
    static int command(String line) {
        // Runs through the server's command dispatcher with the player's command source and
        // returns the dispatcher's result.
        return TestHost.get().getServer().m_129892_().m_82117_(TestHost.get().getPlayer().m_20203_(), line);
    }

    @Test
    void vaultAdminCommandsAddTimeAndModifiersToTheRunnersVault() {
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        // Each stack of test_time carries 200.
        VaultTimeModifier extraTime = new VaultTimeModifier(VaultMod.id("test_time"), new VaultTimeModifier.Properties(200), display("Time"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(extraTime);
        VaultModifierRegistry.reload(with);
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            vault.get(Vault.LISTENERS).add(run.world(), vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                TickClock clock = vault.get(Vault.CLOCK);
                // One tick first, and the time is read after it, so the commands' changes are
                // measured from there.
                run.tick(1);
                int time = clock.get(TickClock.DISPLAY_TIME);

                // HostPlayer names the host's player; 2 stacks of 200 each add 400 to the display
                // time.
                command("/the_vault vault addModifier HostPlayer the_vault:test_time 2");
                assertEquals(2, vault.get(Vault.MODIFIERS).countLiveEntries(extraTime));
                assertEquals(time + 400, clock.get(TickClock.DISPLAY_TIME));

                // addTime takes the vault id and 90, which the assert expects as 90 x 20 = 1800
                // ticks more.
                command("/the_vault vault addTime " + vault.get(Vault.ID) + " 90");
                assertEquals(time + 400 + 1800, clock.get(TickClock.DISPLAY_TIME));

                // Removing 1 of the 2 stacks leaves 1.
                command("/the_vault vault removeModifier HostPlayer the_vault:test_time 1");
                assertEquals(1, vault.get(Vault.MODIFIERS).countLiveEntries(extraTime));
            } finally {
                vault.get(Vault.LISTENERS).remove(run.world(), vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        } finally {
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void removingOneStackAtATimeTakesAnotherStackEachTime() {
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        EmptyModifier marker = new EmptyModifier(VaultMod.id("test_marker"), new EmptyModifier.Properties(), display("Marker"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(marker);
        VaultModifierRegistry.reload(with);
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            vault.get(Vault.LISTENERS).add(run.world(), vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                // Two stacks of the marker, then two commands removing 1 each: the second must
                // find the stack the first left, ending at 0.
                vault.get(Vault.MODIFIERS).addModifier(marker, 2, true, JavaRandom.ofInternal(3L));

                command("/the_vault vault removeModifier HostPlayer the_vault:test_marker 1");
                command("/the_vault vault removeModifier HostPlayer the_vault:test_marker 1");
                assertEquals(0, vault.get(Vault.MODIFIERS).countLiveEntries(marker));
            } finally {
                vault.get(Vault.LISTENERS).remove(run.world(), vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        } finally {
            VaultModifierRegistry.reload(before);
        }
    }

    @Test
    void aHealCutStillCarriedWhenItsStackIsReleasedComesOffOutsideTheVault() {
        ServerPlayer player = TestHost.get().getPlayer();
        // The attribute id comes from healCut.getId on the context's random UUID, so the modifier
        // added by hand and the heal cut's release refer to the same id.
        PlayerHealCutModifier healCut = new PlayerHealCutModifier(VaultMod.id("test_heal_cut"), new EntityAttributeModifier.Properties(), display("Heal Cut"));
        ModifierContext context = new ModifierContext(UUID.randomUUID());
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        UUID cut = healCut.getId(context.getUUID());
        // A -6.0 ADDITION on Attributes.f_22276_ under that id, as if the cut were still carried.
        maxHealth.m_22118_(new AttributeModifier(cut, "Heal Cut", -6.0, AttributeModifier.Operation.ADDITION));
        try {
            // Released with no vault opened by this test, then 10 host ticks, after which the
            // modifier must be gone.
            healCut.releaseServer(context);
            for (int i = 0; i < 10; i++) {
                TestHost.get().tick();
            }

            assertNull(maxHealth.m_22111_(cut));
        } finally {
            // Removed by id in finally in case the release left it on.
            maxHealth.m_22120_(cut);
        }
    }

    @Test
    void anOfferedCompanionEggHuntPlacesTheEggInARoomTheRunnerFound() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            Vault vault = run.vault();
            vault.get(Vault.LISTENERS).add(run.world(), vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(run.world(), 0.5, 80, 0.5, 0, 0);
            try {
                // Offered before any room is discovered, the hunt has no spawned position.
                command("/the_vault vault offer_companion_egg_hunt");
                assertFalse(vault.get(Vault.COMPANION_EGG_HUNT).get(CompanionEggHunt.HUNTS).get(player.m_142081_())
                        .has(HuntInstance.SPAWNED_POSITION), "no room found yet");

                StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
                ResourceLocation room = VaultMod.id("vault/rooms/common/cave_1");
                // This overload also takes the detailed room list; the room is cave_1 in region
                // cell 2, 1 with cells of size 47.
                DiscoveredRoomStat.recordDiscovery(player, vault, stats.get(StatCollector.ROOMS_DISCOVERED), stats.getDetailedRoomsDiscovered(),
                        new DiscoveredRoomStat.RoomDiscovery(new BlockPos(2, 0, 1), RegionPos.of(2, 1, 47, 47), room, DiscoveredRoomStat.inferRoomType(room)),
                        DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED);

                command("/the_vault vault offer_companion_egg_hunt");
                BlockPos egg = vault.get(Vault.COMPANION_EGG_HUNT).get(CompanionEggHunt.HUNTS).get(player.m_142081_())
                        .get(HuntInstance.SPAWNED_POSITION);
                // Cell 2, 1 of size 47 spans x from 2 x 47 = 94 up to 141 and z from 47 up to 94,
                // upper ends excluded.
                assertTrue(egg.m_123341_() >= 94 && egg.m_123341_() < 141 && egg.m_123343_() >= 47 && egg.m_123343_() < 94, "inside cell (2, 1): " + egg);
                // Exactly one FloatingItemEntity holding a COMPANION_EGG within one block of the
                // egg position.
                assertTrue(run.world().m_6443_(FloatingItemEntity.class, new AABB(egg).m_82400_(1.0), e -> e.m_32055_().m_150930_(ModItems.COMPANION_EGG)).size() == 1);
            } finally {
                vault.get(Vault.LISTENERS).remove(run.world(), vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }

    @Test
    void aSpawnerIsAnnouncedDoneThenClearedOnceWhenItsLastMobIsGone() {
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            VaultSpawnerRegistry spawners = run.world().getSpawnerRegistry();
            BlockPos spawner = new BlockPos(8, 30, 8);
            List<VaultSpawnerEvent.Data> events = new ArrayList<>();
            Object owner = new Object();
            CommonEvents.VAULT_SPAWNER.register(owner, events::add);

            try {
                UUID first = UUID.randomUUID();
                UUID second = UUID.randomUUID();
                // Two mobs from one spawner in the group the_vault:horde, then the finish is
                // reported twice.
                spawners.onMobSpawned(spawner, first, "the_vault:horde");
                spawners.onMobSpawned(spawner, second, "the_vault:horde");
                spawners.onSpawningFinished(run.world(), spawner, "", false);
                spawners.onSpawningFinished(run.world(), spawner, "", false);

                // The doubled finish gives a single DONE_SPAWNING event, and it counts both mobs.
                assertEquals(1, events.size());
                assertEquals(VaultSpawnerEvent.Phase.DONE_SPAWNING, events.get(0).phase());
                assertEquals(2, events.get(0).mobsSpawned());
                assertEquals("the_vault:horde", events.get(0).group());

                // Losing the same mob twice counts once: one mob stays alive and no event fires.
                spawners.onMobGone(run.world(), spawner, first);
                spawners.onMobGone(run.world(), spawner, first);
                assertEquals(1, spawners.aliveFrom(spawner));
                assertEquals(1, events.size());

                // When the last mob goes, the spawner is announced CLEARED and none remain.
                spawners.onMobGone(run.world(), spawner, second);
                assertEquals(2, events.size());
                assertEquals(VaultSpawnerEvent.Phase.CLEARED, events.get(1).phase());
                assertEquals(0, spawners.aliveFrom(spawner));
            } finally {
                CommonEvents.VAULT_SPAWNER.release(owner);
            }
        }
    }
}
