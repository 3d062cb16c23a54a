/*
 * Verifies that a VaultRulesUpdateMessage changes the server's GameRules only when its sender has
 * operator rights. update copies every current rule into a message and takes only loot and death
 * restore from its arguments. send routes the message through ModNetwork with NetworkRegistry's
 * local sender set to the chosen player. The test snapshots loot, death restore and the timer
 * before any send, so the finally block can put the first two back and the timer can show that
 * untouched rules stay put. Choice rules travel as the strings their m_7912_ gives, which the
 * server maps back to values.
 */
package selnenor.vault.network;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultRulesUpdateMessage;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultModeRules;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 32 (cmd-net-world): the vault world rules an operator edits on the rules screen reach the server's game rules
 * through VaultRulesUpdateMessage as their named values; a player without operator rights changes nothing.
 */
class VaultRulesMessagesTest {

    /** The screen sends every rule back: here the current ones, with loot and death restore as given. */
    static VaultRulesUpdateMessage update(GameRules rules, String loot, String deathRestore) {
        // The 25 arguments follow the constructor's order, with loot fifth and deathRestore
        // twenty-first; swapping two would set the wrong rule. Every other value is read from the
        // live rules, so a message built here changes only loot and death restore.
        return new VaultRulesUpdateMessage(
                rules.m_46207_(ModGameRules.JOIN_REQUIRE_PARTY),
                rules.m_46215_(ModGameRules.VAULT_TIMER),
                rules.m_46207_(ModGameRules.ALLOW_WAYPOINTS),
                rules.m_46170_(ModGameRules.MODE).get().m_7912_(),
                loot,
                rules.m_46170_(ModGameRules.EXPERIENCE).get().m_7912_(),
                rules.m_46170_(ModGameRules.CRYSTAL_MODE).get().m_7912_(),
                rules.m_46207_(ModGameRules.ALLOW_MENTOR_BREW),
                rules.m_46207_(ModGameRules.ALLOW_KNOWLEDGE_BREW),
                rules.m_46207_(ModGameRules.BOOST_PENALTY),
                rules.m_46215_(ModGameRules.LEVEL_LOCK),
                rules.m_46170_(ModGameRules.PARTY_EXP_SHARING).get().m_7912_(),
                rules.m_46170_(ModGameRules.CRYSTAL_RECIPE_SCALING).get().m_7912_(),
                rules.m_46170_(ModGameRules.SPECTATOR_MODE).get().m_7912_(),
                rules.m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY),
                rules.m_46207_(ModGameRules.PARTY_MAP_SHARING),
                rules.m_46207_(ModGameRules.LOCKER),
                rules.m_46207_(ModGameRules.VAULT_DOLL_AI),
                rules.m_46207_(ModGameRules.PRELOAD_TEMPLATES),
                rules.m_46215_(ModGameRules.TEAM_MAX_SIZE),
                deathRestore,
                rules.m_46207_(ModGameRules.RESEARCH_LOCK),
                rules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY),
                rules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED),
                rules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY));
    }

    static void send(ServerPlayer from, VaultRulesUpdateMessage message) {
        // The local sender decides which player the server handler sees as the sender. It is reset
        // to null in finally, even when the send throws, so a later send does not inherit it.
        NetworkRegistry.setLocalSender(() -> from);
        try {
            ModNetwork.sendToServer(message);
        } finally {
            NetworkRegistry.setLocalSender(null);
        }
    }

    @Test
    void anOperatorsEditSetsTheRulesAndAnotherPlayersEditIsIgnored() {
        MinecraftServer server = TestHost.get().getServer();
        GameRules rules = server.m_129900_();
        String loot = rules.m_46170_(ModGameRules.LOOT).get().m_7912_();
        String restore = rules.m_46170_(ModGameRules.DEATH_RESTORE).get().m_7912_();
        // Read before any send; the assertion further down shows that a rule sent back unchanged
        // is not disturbed.
        int timer = rules.m_46215_(ModGameRules.VAULT_TIMER);
        ServerPlayer other = HostPlayers.join("NotAnOp");

        try {
            // The host player's edit sends the names "plenty" and "entry". The checks below show
            // the handler turned those strings into VaultLoot.PLENTY and an entry-inventory
            // restore.
            send(TestHost.get().getPlayer(), update(rules, "plenty", "entry"));
            assertEquals(VaultLoot.PLENTY, rules.m_46170_(ModGameRules.LOOT).get());
            assertTrue(VaultModeRules.restoresEntryInventory(server));
            assertEquals(timer, rules.m_46215_(ModGameRules.VAULT_TIMER), "rules sent unchanged stay as they were");

            // The non-operator asks for "extreme" loot and the original restore. PLENTY and entry
            // restore staying in place proves that the message was ignored.
            send(other, update(rules, "extreme", restore));
            assertEquals(VaultLoot.PLENTY, rules.m_46170_(ModGameRules.LOOT).get());
            assertTrue(VaultModeRules.restoresEntryInventory(server));
        } finally {
            // The restore goes through the host player's message, so it takes the same operator
            // path. It runs even if an assertion above failed.
            send(TestHost.get().getPlayer(), update(rules, loot, restore));
            HostPlayers.leave(other);
        }
        // Checked after finally to confirm the restoring message actually put the original loot
        // and death restore back.
        assertEquals(loot, rules.m_46170_(ModGameRules.LOOT).get().m_7912_());
        assertEquals(restore, rules.m_46170_(ModGameRules.DEATH_RESTORE).get().m_7912_());
    }
}
