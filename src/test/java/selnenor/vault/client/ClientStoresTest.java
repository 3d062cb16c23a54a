/*
 * Feeds server messages into the client through ClientSide.toClient, then reads each static client
 * store to check what it kept: the team feed, the invite popup, downed state, the vault-mode
 * picker, scrap filter rules and companion data. join() starts the host and joins a local player
 * before each test. Because the stores are static, leave() clears the feed, invite, downed data
 * and picker flag and closes any screen, so the next test starts empty. Within a test the order
 * matters: a message must reach the client before a getter is read, and a pending picker opens
 * only when clientTick() runs.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientInviteState;
import selnenor.vault.client.data.ClientScrapFilterRules;
import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.client.data.ClientVaultModePick;
import selnenor.vault.client.gui.screen.VaultModePickScreen;
import selnenor.vault.network.message.ClientboundDownedLegWiggleMessage;
import selnenor.vault.network.message.ClientboundDownedStateMessage;
import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundInvitePopupMessage;
import selnenor.vault.network.message.ClientboundScrapFilterRulesMessage;
import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.network.message.ClientboundVaultModePickMessage;
import selnenor.vault.network.message.RequestCompanionDataMessage;
import selnenor.vault.world.data.PlayerCompanionData;
import selnenor.vault.world.data.PlayerInviteTracker;
import selnenor.vault.world.data.PlayerScrapFilterData;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client jobs 2, 6, 7: what the server sends is decoded and handled into the client's stores, and the rules those
 * stores keep (merging, caps, expiry by kind, downed self vs. teammate, the vault-mode picker's flip).
 */
class ClientStoresTest {

    @BeforeEach
    void join() {
        ClientSide.host();
        // Whatever an earlier test left open on the client.
        ClientSide.closeScreen();
        // Each test begins with a local player present; downedUpdateBeforeJoiningIsDropped leaves
        // again to test the case with none.
        ClientSide.joinLocalPlayer();
    }

    @AfterEach
    void leave() {
        ClientTeamData.clearClientCache();
        ClientInviteState.clearInvite();
        DownedClientData.reset();
        // A false pick clears the pending flag and also closes an open picker, as the picker test
        // shows, so one message undoes both.
        ClientSide.toClient(new ClientboundVaultModePickMessage(false));
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void teamFeedMergesRepeatedGainsAndKeepsTheNewestFour() {
        // Two gains from the same teammate merge into one line: 50 + 30 gives a single "+80 XP"
        // head.
        ClientSide.toClient(ClientboundTeamFeedMessage.vaultExp("Ann", 50));
        ClientSide.toClient(ClientboundTeamFeedMessage.vaultExp("Ann", 30));
        List<ClientTeamData.TeamFeedLine> lines = ClientTeamData.getVisibleFeedLines(System.currentTimeMillis());
        assertEquals(1, lines.size());
        assertEquals("+80 XP", lines.get(0).getHead().getString());

        // Four more teammates make five lines with Ann's merged one; only the newest four are
        // kept, newest first, so Ann drops out.
        ClientSide.toClient(ClientboundTeamFeedMessage.healed("Bob"));
        ClientSide.toClient(ClientboundTeamFeedMessage.research("Cid", "Stash"));
        ClientSide.toClient(ClientboundTeamFeedMessage.vaultExp("Dee", 5));
        ClientSide.toClient(ClientboundTeamFeedMessage.healed("Eve"));
        lines = ClientTeamData.getVisibleFeedLines(System.currentTimeMillis());
        assertEquals(List.of("Eve", "Dee", "Cid", "Bob"), lines.stream().map(ClientTeamData.TeamFeedLine::getTeammateName).toList());
        // Index 2 is Cid's research line, whose head reads "Learnt" plus the research name.
        assertEquals("Learnt Stash", lines.get(2).getHead().getString());
        // Asked about a moment 5001 ms ahead, the feed shows none of the lines just added.
        assertTrue(ClientTeamData.getVisibleFeedLines(System.currentTimeMillis() + 5001).isEmpty());
    }

    @Test
    void invitePopupIsPendingUntilItsOwnKindIsCleared() {
        UUID inviteId = UUID.randomUUID();
        ClientSide.toClient(new ClientboundInvitePopupMessage(PlayerInviteTracker.InviteKind.TEAM, "Ann", inviteId,
                List.of(new TextComponent("Team Alpha"))));
        assertTrue(ClientInviteState.hasPendingInvite());
        assertEquals(inviteId, ClientInviteState.getInviteId());
        assertEquals("Team Alpha", ClientInviteState.getDetailLines().get(0).getString());
        // Just after the popup arrives, more than 90% of its time is left.
        assertTrue(ClientInviteState.getRemainingProgress() > 0.9F);

        // Clearing another kind (PARTY) leaves the TEAM invite pending; only clearing its own kind
        // removes it, after which progress reads 0.
        ClientInviteState.clearInvite(PlayerInviteTracker.InviteKind.PARTY);
        assertTrue(ClientInviteState.hasPendingInvite());
        ClientInviteState.clearInvite(PlayerInviteTracker.InviteKind.TEAM);
        assertFalse(ClientInviteState.hasPendingInvite());
        assertEquals(0.0F, ClientInviteState.getRemainingProgress());
    }

    @Test
    void downedUpdatesSplitTheLocalPlayerFromTeammates() {
        // The local player's own id, so this update counts as the player's downed state rather
        // than a teammate's.
        UUID self = ClientSide.player().m_142081_();
        UUID mate = UUID.randomUUID();
        // 25 of 30 seconds of bleed-out left; the 25 is what getBleedOutSecondsRemaining returns
        // below.
        ClientSide.toClient(new ClientboundDownedStateMessage(self, true, 25.0F, 30.0F, new Vec3(1, 2, 3), "HostPlayer"));
        ClientSide.toClient(new ClientboundDownedStateMessage(mate, true, 10.0F, 30.0F, new Vec3(4, 5, 6), "Ann"));
        // Wiggle flag for the teammate, checked by isPlayerWiggling below and cleared when the
        // teammate stops being downed.
        ClientSide.toClient(new ClientboundDownedLegWiggleMessage(mate, true));

        assertTrue(DownedClientData.isLocalPlayerDowned());
        assertEquals(25.0F, DownedClientData.getBleedOutSecondsRemaining());
        // The player's own update does not put them in the downed-teammate set.
        assertFalse(DownedClientData.isDownedTeammate(self));
        assertTrue(DownedClientData.isDownedTeammate(mate));
        // The last alert name is Ann from the teammate's message, not the player's own name.
        assertEquals("Ann", DownedClientData.getLastAlertPlayerName());
        assertTrue(DownedClientData.isPlayerWiggling(mate));

        // A not-downed update for the teammate removes both its downed entry and its wiggle flag;
        // the player's own not-downed update resets the max bleed-out to 0.
        ClientSide.toClient(new ClientboundDownedStateMessage(mate, false, 0.0F, 0.0F, Vec3.f_82478_, "Ann"));
        ClientSide.toClient(new ClientboundDownedStateMessage(self, false, 0.0F, 0.0F, Vec3.f_82478_, "HostPlayer"));
        assertFalse(DownedClientData.isDownedTeammate(mate));
        assertFalse(DownedClientData.isPlayerWiggling(mate));
        assertFalse(DownedClientData.isLocalPlayerDowned());
        assertEquals(0.0F, DownedClientData.getMaxBleedOutSeconds());
    }

    @Test
    void downedUpdateBeforeJoiningIsDropped() {
        // With no local player, the update is dropped: no teammate entry and no alert name are
        // recorded.
        ClientSide.leaveLocalPlayer();
        ClientSide.toClient(new ClientboundDownedStateMessage(UUID.randomUUID(), true, 10.0F, 30.0F, Vec3.f_82478_, "Ann"));
        assertTrue(DownedClientData.getDownedTeammates().isEmpty());
        assertNull(DownedClientData.getLastAlertPlayerName());
    }

    @Test
    void vaultModePickOpensOnceOnTheNextFreeTickAndClosesWhenDone() {
        // A true pick only marks the pick pending; the screen itself opens on the next client
        // tick.
        ClientSide.toClient(new ClientboundVaultModePickMessage(true));
        assertTrue(ClientVaultModePick.isPending());
        clientTick();
        assertInstanceOf(VaultModePickScreen.class, ClientSide.mc().f_91080_);

        // A repeated "pending" does not reopen a picker the player closed.
        ClientSide.closeScreen();
        // A repeated pending message after the player closed the picker does not reopen it on the
        // tick.
        ClientSide.toClient(new ClientboundVaultModePickMessage(true));
        clientTick();
        assertNull(ClientSide.mc().f_91080_);

        // The pick ending closes an open picker.
        ClientSide.mc().m_91152_(new VaultModePickScreen(false));
        // A false pick with a picker open clears pending and closes the screen at once, with no
        // tick needed.
        ClientSide.toClient(new ClientboundVaultModePickMessage(false));
        assertFalse(ClientVaultModePick.isPending());
        assertNull(ClientSide.mc().f_91080_);
    }

    @Test
    void scrapFilterChangesGoToTheServerOnlyWhenTheyDiffer() {
        // Server-side rules store, read to see whether a change from the client reached the
        // server.
        PlayerScrapFilterData data = PlayerScrapFilterData.get(ClientSide.host().getServer());
        UUID id = ClientSide.player().m_142081_();
        ScrapFilterRules before = data.getRules(id);
        // Seeds the client with the server's current rules so both sides start equal.
        ClientSide.toClient(new ClientboundScrapFilterRulesMessage(before));
        // Flips one column setting, so the new rules surely differ from before.
        ScrapFilterRules changed = before.withColumn(false, !before.scrapsWholeColumn(false));
        try {
            // The rules differ from what the client holds, so they are sent and the server copy
            // becomes changed.
            ClientScrapFilterRules.change(changed);
            assertEquals(changed, data.getRules(id));

            // The client already holds these rules, so nothing is sent again.
            data.setRules(id, before);
            // The server was reset to before behind the client's back; the client still holds
            // changed, so nothing is sent and the server keeps before.
            ClientScrapFilterRules.change(changed);
            assertEquals(before, data.getRules(id));
        } finally {
            // Restores the server rules and empties the client's rules so later tests start from
            // nothing.
            data.setRules(id, before);
            ClientScrapFilterRules.receive(ScrapFilterRules.NOTHING);
        }
    }

    @Test
    void askingForACompanionWithNoSavedDataLeavesNoEntryOnEitherSide() {
        PlayerCompanionData data = PlayerCompanionData.get(ClientSide.host().getServer());
        UUID unsaved = UUID.randomUUID();
        // Request for a player with no saved companion; neither the server store nor the client's
        // CLIENT map gains an entry.
        ModNetwork.CHANNEL.sendToServer(new RequestCompanionDataMessage(unsaved));
        assertTrue(data.get(unsaved).isEmpty());
        assertTrue(PlayerCompanionData.CLIENT.get(unsaved).isEmpty());
    }

    /**
     * Posts an END-phase client tick straight to the picker's tick handler, where a pending pick
     * opens its screen.
     */
    private static void clientTick() {
        ClientVaultModePick.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
