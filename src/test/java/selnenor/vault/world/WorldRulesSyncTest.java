/*
 * Checks that the world rules the client keeps in step actually reach it: a joining player's
 * client receives the current values, and changing one of these rules sends the new value. Each
 * test builds a bare client level and local player on the shared Minecraft instance, so the
 * received messages have a level to update, and clears both in finally. The first test uses a
 * level keyed to the vault dimension to read the Xaero allowance and the vault timer. The second
 * reads the level lock both from the overlay's maxLevel and from the client level's rules.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.integration.IntegrationXaero;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 22 and 46 (cmd-net-world): the client's copy of the world rules (Xaero allowance, vault timer, locker,
 * tracker) comes from ClientboundSyncWorldRulesMessage, which a joining player gets and every player gets again when
 * one of those rules changes; the level lock likewise reaches the client as its max level.
 */
class WorldRulesSyncTest {

    @Test
    void aJoiningPlayerAndARuleChangeReachTheClientsRules() {
        MinecraftServer server = TestHost.get().getServer();
        GameRules rules = server.m_129900_();
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        // The level is keyed to the mod's vault dimension, which is the level the Xaero check
        // below is asked about.
        ClientLevel vaultLevel = new ClientLevel(connection, ResourceKey.m_135785_(Registry.f_122819_, VaultMod.id("vault")),
                new DimensionType(-64, 384, false));
        mc.f_91073_ = vaultLevel;
        mc.f_91074_ = new LocalPlayer(mc, vaultLevel, connection);
        // The current timer is saved so the finally block can put it back.
        int timer = rules.m_46215_(ModGameRules.VAULT_TIMER);
        ServerPlayer joined = null;
        try {
            // As a saved world's rules are read: no change callback runs.
            rules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(true, null);
            // The join must deliver the rules message, because setting the rule above notified no
            // one.
            joined = HostPlayers.join("RulesWatcher");
            assertFalse(IntegrationXaero.isTurnedOffIn(vaultLevel), "the joining client learns Xaero is allowed");

            // The server is passed this time, so the change is sent out and the client's copy
            // follows.
            rules.m_46170_(ModGameRules.VAULT_TIMER).m_151489_(timer + 5, server);
            assertEquals(timer + 5, vaultLevel.m_46469_().m_46215_(ModGameRules.VAULT_TIMER));
        } finally {
            // Restored with the server passed, so the client also learns Xaero is off again; the
            // assertion after this block relies on that.
            rules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(false, server);
            rules.m_46170_(ModGameRules.VAULT_TIMER).m_151489_(timer, server);
            if (joined != null) {
                HostPlayers.leave(joined);
            }
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        }
        // Checked after cleanup, so it shows that the restore in the finally block reached the
        // client level.
        assertTrue(IntegrationXaero.isTurnedOffIn(vaultLevel));
    }

    /** The level lock reaches the client as its max level (ClientboundSyncMaxLevelMessage), which the forge screens clamp to. */
    @Test
    void theLevelLockReachesTheClientOnJoinAndOnChange() {
        MinecraftServer server = TestHost.get().getServer();
        GameRules rules = server.m_129900_();
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        ClientLevel level = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(mc, level, connection);
        int lock = rules.m_46215_(ModGameRules.LEVEL_LOCK);
        ServerPlayer joined = null;
        try {
            // Zeroed first, so the value seen after the join can only have come from the message
            // sent at join.
            VaultBarOverlay.maxLevel = 0;
            joined = HostPlayers.join("LockWatcher");
            assertEquals(lock, VaultBarOverlay.maxLevel);

            // Lowering the lock by 10 gives a value that differs from the one sent at join.
            rules.m_46170_(ModGameRules.LEVEL_LOCK).m_151489_(lock - 10, server);
            assertEquals(lock - 10, VaultBarOverlay.maxLevel);
            assertEquals(lock - 10, level.m_46469_().m_46215_(ModGameRules.LEVEL_LOCK));
        } finally {
            // The lock is restored with the server passed, so the change is sent out like any
            // other.
            rules.m_46170_(ModGameRules.LEVEL_LOCK).m_151489_(lock, server);
            if (joined != null) {
                HostPlayers.leave(joined);
            }
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        }
    }
}
