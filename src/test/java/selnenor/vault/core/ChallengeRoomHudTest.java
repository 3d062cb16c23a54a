/*
 * Checks client-side challenge HUD drawing, with a local player joined through ClientSide's
 * private static methods called by reflection. Test rooms are anonymous RaidChallengeManager
 * subclasses that count calls to onRender or getHorde. inPacts moves a manager into the PROXIES
 * phase through its own NBT and then adds the player. Every test joins before it runs; afterwards
 * ChallengeData.CLIENT is cleared and the player leaves.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidRoomHorde;
import selnenor.vault.world.data.ChallengeData;

import java.lang.reflect.Method;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.OverlayRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job "challenge room framework": the client's copies of the running rooms (ChallengeData.CLIENT) draw their HUD
 * for the room the local player is in; the raid room draws its wave HUD while it hides the objectives.
 */
class ChallengeRoomHudTest {

    /**
     * Looks up a no-argument method by name, makes it accessible and invokes it statically with a
     * null receiver.
     */
    private static Object clientSide(String method) throws Exception {
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    private LocalPlayer player;

    @BeforeEach
    void join() throws Exception {
        TestHost.get();
        clientSide("clientSetup");
        this.player = (LocalPlayer) clientSide("joinLocalPlayer");
    }

    @AfterEach
    void leave() throws Exception {
        ChallengeData.CLIENT.clear();
        clientSide("leaveLocalPlayer");
    }

    /** A raid room the client got, in the pact-picking phase, holding the local player. */
    private static <M extends RaidChallengeManager> M inPacts(M manager, LocalPlayer player) {
        // The phase is set by writing the manager out, replacing "phase" with PROXIES' name and
        // reading the tag back into the same manager.
        CompoundTag nbt = manager.writeNbt().orElseThrow();
        nbt.m_128359_("phase", RaidChallengeManager.Phase.PROXIES.name());
        manager.readNbt(nbt);
        // Adding the player makes this the room the local player is in.
        manager.addPlayer(player);
        return manager;
    }

    @Test
    void theHudLayerDrawsTheRoomTheLocalPlayerIsIn() {
        // A one-element array lets the anonymous subclass increment a count the test can read.
        int[] drawn = {0};
        ChallengeData.CLIENT.add(inPacts(new RaidChallengeManager() {
            @Override
            public void onRender(ChallengeRenderContext context) {
                drawn[0]++;
            }
        }, this.player));

        ForgeIngameGui gui = new ForgeIngameGui(Minecraft.m_91087_());
        // Only overlays whose names start with "the_vault" are rendered, at a 427 by 240 screen
        // size.
        for (OverlayRegistry.OverlayEntry entry : OverlayRegistry.orderedEntries()) {
            if (entry.getDisplayName().startsWith("the_vault")) {
                entry.getOverlay().render(gui, new PoseStack(), 0.0F, 427, 240);
            }
        }
        // The single registered room holding the player must have been drawn exactly once across
        // those overlays.
        assertEquals(1, drawn[0]);
    }

    @Test
    void theRaidRoomDrawsItsWaveHudWhilePickingPacts() {
        int[] read = {0};
        RaidChallengeManager raid = inPacts(new RaidChallengeManager() {
            @Override
            public RaidRoomHorde getHorde() {
                read[0]++;
                return super.getHorde();
            }
        }, this.player);
        // In this phase the raid room hides the objectives.
        assertFalse(raid.shouldRenderObjectives());

        raid.onRender(new ChallengeRenderContext(new PoseStack(), 0.0F, Minecraft.m_91087_().m_91268_()));
        // Reading the horde during render shows the wave HUD is drawn from it.
        assertTrue(read[0] > 0);
    }
}
