/*
 * Checks that a Vessel desaturate effect sent to the client runs out as BossFloorClient's tick
 * handler is called, reading mc.f_91063_.m_109149_() before and after the ticks. ClientSide's
 * setup and local-player methods are reached by reflection. A finally block resets the renderer
 * and leaves the local player even if an assertion fails.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

/** The boss-floor extensions tick with the floor clock once the client has set up: the Vessel's grey-out ends. */
class BossFloorExtensionsTest {

    /**
     * Looks up a static ClientSide method by name with every parameter typed as Object, so it
     * finds only methods declared with that many Object parameters; no arguments means a
     * no-argument method.
     */
    private static Object clientSide(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, Object.class);
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static void tick() {
        BossFloorClient.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void vesselGreyOutEndsOnTheFloorClock() throws Exception {
        TestHost.get();
        clientSide("clientSetup");
        clientSide("joinLocalPlayer");
        Minecraft mc = Minecraft.m_91087_();
        try {
            tick();
            clientSide("toClient", new ClientboundVesselEffectMessage(
                    ClientboundVesselEffectMessage.Kind.DESATURATE, 0, 64, 0, 0, 0, 0F, 0F, 3));
            assertNotNull(mc.f_91063_.m_109149_());

            for (int i = 0; i < 5; i++) {
                tick();
            }
            assertNull(mc.f_91063_.m_109149_());
        } finally {
            // Runs even on failure, so a leftover effect or local player does not carry into later
            // tests.
            mc.f_91063_.m_109086_();
            clientSide("leaveLocalPlayer");
        }
    }
}
