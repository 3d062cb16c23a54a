/*
 * Exercises the operator commands under /the_vault by typing them through TestHost.run as the
 * host's player, then checks the printed text and the data, config or client fields each command
 * changed. The server and player are fetched once before all tests and shared, so each test that
 * alters something puts it back in a finally block: levels, held items, game rules, world settings
 * and config files. HostPlayers supplies extra joined players and a way to run a line at
 * permission level 0.
 */
package selnenor.vault.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.VaultSyncDebug;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.config.AscensionForgeConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModCommands;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.item.TitleScrollItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultModeRules;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldSettings;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The operator commands under /the_vault, one job each, typed by the host's player. */
class CommandJobsTest {

    /**
     * Shared by every test in the class; set once by start before any test runs.
     */
    private static MinecraftServer server;
    private static ServerPlayer me;

    @BeforeAll
    static void start() {
        server = TestHost.get().getServer();
        me = TestHost.get().getPlayer();
    }

    private static String run(String line) {
        return TestHost.run(line);
    }

    @Test
    void everyCommandIsRegisteredUnderTheRootWithItsPermissionLevel() {
        // A fresh dispatcher filled only by ModCommands.register with the DEDICATED selection, so
        // the name set below is exactly what registration adds.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ModCommands.register(dispatcher, Commands.CommandSelection.DEDICATED);
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("the_vault");
        // Only the direct children of the the_vault node are collected; if the root were not
        // registered, getChild would return null and this line would throw.
        Set<String> names = root.getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
        // The host runs as a dedicated server, which has no client-only particle census.
        assertEquals(Set.of("admin", "ascension_title", "client", "give", "greed", "level_sync", "modify",
                "local_crystal_mode", "vault_mode", "reset", "spawners", "spectate", "team", "vault"), names);

        // The same level-0 source that HostPlayers.runWithoutOp uses.
        CommandSourceStack nonOp = me.m_20203_().m_81325_(0);
        for (selnenor.vault.command.Command command : ModCommands.commands()) {
            // A node must be usable by the level-0 source exactly when its command asks for level
            // 0; the command name is the failure message.
            assertEquals(command.getRequiredPermissionLevel() == 0, root.getChild(command.getName()).canUse(nonOp), command.getName());
        }
        // Through the server's own dispatcher: a player without operator rights is refused.
        String refused = HostPlayers.runWithoutOp("/the_vault reset level HostPlayer");
        // The marker is part of a Brigadier parse error, so seeing it shows the line did not even
        // parse for the non-op source.
        assertTrue(refused.contains("<--[HERE]"), refused);
    }

    @Test
    void giveCompanionEggPutsTheEggInTheInventory() {
        // The arguments are the remaining time 1200 and the series PET, both read back from the
        // stack below.
        String out = run("/the_vault give companion_egg 1200 PET");
        assertFalse(out.contains("command.failed"), out);
        // Every inventory stack holding a companion egg is gathered; exactly one is expected, so
        // an egg left behind by another test would fail the size check.
        List<ItemStack> eggs = me.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(ModItems.COMPANION_EGG)).toList();
        try {
            assertEquals(1, eggs.size());
            assertEquals(1200, CompanionEggItem.getRemainingTime(eggs.get(0)));
            assertEquals(CompanionSeries.PET, CompanionEggItem.getSeries(eggs.get(0)));
        } finally {
            // Runs even when an assertion failed, so the egg does not stay with the shared player.
            eggs.forEach(stack -> stack.m_41764_(0));
        }
    }

    @Test
    void resetLevelSetsTheTargetsVaultLevelToZero() {
        PlayerVaultStats stats = PlayerVaultStatsData.get(server).getVaultStats(me);
        int before = stats.getVaultLevel();
        // Level 25 and exp 40 give the reset two non-zero values to clear; the overlay check that
        // follows shows this call already reached the client fields.
        stats.setLevelAndExp(server, 25, 40);
        try {
            assertEquals(25, VaultBarOverlay.vaultLevel);
            String out = run("/the_vault reset level HostPlayer");
            assertTrue(out.contains("Reset level for player HostPlayer"), out);
            assertEquals(0, stats.getVaultLevel());
            assertEquals(0, stats.getExp());
            // The player's client was told through VaultLevelMessage.
            assertEquals(0, VaultBarOverlay.vaultLevel);
            assertEquals(0, VaultBarOverlay.vaultExp);
        } finally {
            // Puts the earlier level back with exp 0.
            stats.setLevelAndExp(server, before, 0);
        }
    }

    @Test
    void modifyInscriptionSetsOneEntryOnTheHeldInscription() {
        // With nothing held, the command answers with this message and changes nothing.
        String empty = run("/the_vault modify inscription setentry CHALLENGE");
        assertTrue(empty.contains("Hold an inscription."), empty);

        ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
        // The item starts with one COMMON entry of count 3 and color 0xFFFFFF, so the checks below
        // show setentry replaced the entry list instead of adding to it.
        InscriptionData.empty().add(ArchitectRoomEntry.Type.COMMON, 3, 0xFFFFFF).write(inscription);
        me.m_21008_(InteractionHand.MAIN_HAND, inscription);
        try {
            String out = run("/the_vault modify inscription setentry CHALLENGE");
            assertTrue(out.contains("Set inscription room to Challenge."), out);
            // Read back from the stack the player holds after the command ran.
            List<InscriptionData.Entry> entries = InscriptionData.from(me.m_21205_()).getEntries();
            assertEquals(1, entries.size());
            assertEquals(ArchitectRoomEntry.Type.CHALLENGE, entries.get(0).getType());
            assertEquals(1, entries.get(0).getCount());
            // The entry is now CHALLENGE with count 1 and color 0xFF55FF.
            assertEquals(0xFF55FF, entries.get(0).getColor());
        } finally {
            me.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void vaultCommandsReportAPlayerOutsideAnyVaultAndToggleTheSyncLog() {
        // HostPlayer is in no vault, so both kick and debug list report that instead of acting.
        String kick = run("/the_vault vault kick");
        assertTrue(kick.contains("Player is not in a vault"), kick);
        String list = run("/the_vault vault debug list HostPlayer");
        assertTrue(list.contains("HostPlayer is not registered with any active vaults."), list);

        try {
            // Turns the sync log on with a rate limit of 40 ticks, which the status line echoes
            // back.
            run("/the_vault vault debug syncLog on 40");
            assertTrue(VaultSyncDebug.isEnabled());
            String status = run("/the_vault vault debug syncLog status");
            assertTrue(status.contains("Vault syncLog is enabled (rateLimitTicks=40)."), status);
            run("/the_vault vault debug syncLog off");
            assertFalse(VaultSyncDebug.isEnabled());
        } finally {
            // Disabled in finally so a failure between on and off does not leave the log running
            // for later tests.
            VaultSyncDebug.disable();
        }
    }

    @Test
    void greedSetTierIsStoredAndShownByInfo() {
        PlayerGreedTreeData data = PlayerGreedTreeData.get(server);
        // The earlier tier is kept to be set back in finally.
        int before = data.getGreedTier(me);
        try {
            String set = run("/the_vault greed set_tier HostPlayer 3");
            assertTrue(set.contains("Set greed tier of HostPlayer to 3"), set);
            assertEquals(3, data.getGreedTier(me));
            String info = run("/the_vault greed info HostPlayer");
            // Only the start of the info line is matched, because the reputation shown depends on
            // data the test does not set.
            assertTrue(info.contains("HostPlayer - Greed Tier: 3, Reputation: "), info);
        } finally {
            data.setGreedTier(me, before);
        }
    }

    @Test
    void vaultModePickIsStoredAndCleared() {
        // The earlier pick may be absent; orElse(null) passes that on to setPick in finally.
        Optional<VaultMode> before = VaultModeRules.getPick(server, me.m_142081_());
        try {
            String out = run("/the_vault vault_mode HostPlayer hardcore");
            assertEquals(Optional.of(VaultMode.HARDCORE), VaultModeRules.getPick(server, me.m_142081_()));
            // The world is not in mixed mode, so the pick is stored but the operator is warned.
            assertTrue(out.contains("is not mixed"), out);
            // The value unpicked removes the stored pick, which reads back as Optional.empty.
            run("/the_vault vault_mode HostPlayer unpicked");
            assertEquals(Optional.empty(), VaultModeRules.getPick(server, me.m_142081_()));
        } finally {
            VaultModeRules.setPick(server, me.m_142081_(), before.orElse(null));
        }
    }

    @Test
    void localCrystalModeIsSetOnceClearedOnceAndGatedByTheGameRule() {
        WorldSettings settings = WorldSettings.get(server);
        try {
            run("/the_vault local_crystal_mode HostPlayer grindy");
            assertEquals(VaultCrystalMode.GRINDY, settings.getPlayerCrystalMode(me.m_142081_()));
            // Setting the same mode a second time does not count as a change and reports that the
            // mode is already grindy.
            String again = run("/the_vault local_crystal_mode HostPlayer grindy");
            assertTrue(again.contains("The crystal mode of HostPlayer is already grindy"), again);

            // A player without operator rights may only query, unless the rule lets them set their own mode.
            String query = HostPlayers.runWithoutOp("/the_vault local_crystal_mode HostPlayer");
            assertTrue(query.contains("The crystal mode of HostPlayer is grindy"), query);
            // While NO_OP_CRYSTAL_MODE is off, this non-op attempt leaves the stored mode in
            // place; once the rule is switched on, the same line clears it.
            HostPlayers.runWithoutOp("/the_vault local_crystal_mode HostPlayer default");
            assertTrue(settings.hasPlayerCrystalMode(me.m_142081_()));
            server.m_129900_().m_46170_(ModGameRules.NO_OP_CRYSTAL_MODE).m_46246_(true, server);
            HostPlayers.runWithoutOp("/the_vault local_crystal_mode HostPlayer default");
            assertFalse(settings.hasPlayerCrystalMode(me.m_142081_()));
        } finally {
            // Switches the rule off again and clears the mode, however far the test got.
            server.m_129900_().m_46170_(ModGameRules.NO_OP_CRYSTAL_MODE).m_46246_(false, server);
            settings.clearPlayerCrystalMode(me.m_142081_());
        }
    }

    @Test
    void adminSoulShardParticlesSwitchTheWorldSetting() {
        WorldSettings settings = WorldSettings.get(server);
        // The earlier setting is restored in finally.
        boolean before = settings.areSoulShardParticlesEnabled();
        try {
            String off = run("/the_vault admin soul_shard_particles false");
            assertTrue(off.contains("Soul shard particles turned off"), off);
            assertFalse(settings.areSoulShardParticlesEnabled());
            String shown = run("/the_vault admin soul_shard_particles");
            assertTrue(shown.contains("Soul shard particles are off"), shown);
        } finally {
            settings.setSoulShardParticlesEnabled(before);
        }
    }

    @Test
    void spectateIsRefusedWhileTheRuleIsOffOrTheTargetIsNotInAVault() {
        // The spectator rule is not turned on here, so the command is refused; stop is refused too
        // because the player is not spectating.
        String disabled = run("/the_vault spectate HostPlayer");
        assertTrue(disabled.contains("Spectator mode is disabled"), disabled);
        String stop = run("/the_vault spectate stop");
        assertTrue(stop.contains("You are not in spectator mode"), stop);
    }

    @Test
    void aSpectatorIsSentBackWhenTheVaultHeWatchesEnds() {
        // A second player joins, gets a vault made from an empty crystal, is added as its runner
        // and is moved into that vault's world at 0.5, 80, 0.5.
        ServerPlayer runner = HostPlayers.join("Watched");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), runner);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, runner.m_142081_()));
        runner.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        // Spectating is opened to players and not limited to parties, so the host player may watch
        // a runner who is not in its party.
        server.m_129900_().m_46170_(ModGameRules.SPECTATOR_MODE).setMode(SpectatorMode.PLAYER, server);
        server.m_129900_().m_46170_(ModGameRules.SPECTATOR_PARTY_ONLY).m_46246_(false, server);
        try {
            String watching = run("/the_vault spectate Watched");
            assertTrue(watching.contains("You are now spectating Watched"), watching);
            // The last runner leaves: the vault ends and its level goes.
            run("/the_vault vault kick Watched true");
            ServerPlayer spectator = TestHost.get().getPlayer();
            // Once the watched vault ends, the spectator is back in survival and in the level
            // given by Level.f_46428_.
            assertEquals(GameType.SURVIVAL, spectator.f_8941_.m_9290_());
            assertEquals(Level.f_46428_, spectator.m_183503_().m_46472_());
        } finally {
            // Puts both spectator rules back to OFF and party-only, and takes the joined player
            // off the server.
            server.m_129900_().m_46170_(ModGameRules.SPECTATOR_MODE).setMode(SpectatorMode.OFF, server);
            server.m_129900_().m_46170_(ModGameRules.SPECTATOR_PARTY_ONLY).m_46246_(true, server);
            HostPlayers.leave(runner);
        }
    }

    @Test
    void ascensionTitleCreateWritesTheTitleAndItsForgeListing() throws Exception {
        // middle is not an affix type, so the command fails before writing anything.
        String bad = run("/the_vault ascension_title create middle some_id Tab \"#ffffff\" Chat \"#ffffff\"");
        assertTrue(bad.contains("Invalid affix type"), bad);

        // The live listing list is kept so its growth can be seen directly; the new listing is
        // expected at index listed.
        List<AscensionForgeConfig.AscensionForgeListing> listings = ModConfigs.ASCENSION_FORGE.getListings();
        int listed = listings.size();
        try {
            String out = run("/the_vault ascension_title create prefix test_title \"Tab Text\" \"#aa00aa\" \"Chat Text\" \"#00aa00\" 7");
            assertTrue(out.contains("Added Ascension title test_title"), out);
            assertEquals(listed + 1, listings.size());
            AscensionForgeConfig.AscensionForgeListing listing = listings.get(listed);
            assertEquals(7, listing.cost());
            assertEquals("Tab Text", TitleScrollItem.getTabText(listing.stack()));
            assertEquals("Chat Text", TitleScrollItem.getChatText(listing.stack()));
            // Both configs went to disk.
            PlayerTitlesConfig written = ModConfigs.PLAYER_TITLES.readConfig();
            assertTrue(written.get(PlayerTitlesConfig.Affix.PREFIX, "test_title").isPresent());
            AscensionForgeConfig forge = ModConfigs.ASCENSION_FORGE.readConfig();
            assertEquals(listed + 1, forge.getListings().size());
        } finally {
            // Cleanup removes the title, trims the listings back to their earlier count, then
            // writes both configs so the files lose the test title as well.
            ModConfigs.PLAYER_TITLES.getAll(PlayerTitlesConfig.Affix.PREFIX).remove("test_title");
            while (listings.size() > listed) {
                listings.remove(listings.size() - 1);
            }
            ModConfigs.PLAYER_TITLES.writeConfig();
            ModConfigs.ASCENSION_FORGE.writeConfig();
        }
    }
}
