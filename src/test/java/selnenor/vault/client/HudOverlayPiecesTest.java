/*
 * Registers a probe HUD piece, 4 by 4 in the addons group at the first anchor with no offset,
 * whose render only counts its calls in a static field. It then joins the local player and renders
 * every overlay whose display name starts with the_vault on a 427 by 240 frame. The count must end
 * above zero, showing the client's layers draw registered pieces. The finally block leaves the
 * player and resets the HUD modules.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.InventoryHudRenderer;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.OverlayRegistry;

/** The HUD layer the client registers draws the registered HUD pieces (the vitals rows, currencies, addon pieces). */
class HudOverlayPiecesTest {

    /**
     * Static so the anonymous piece's render can increment it; it is never reset, so the assertion
     * only checks that it rose above zero.
     */
    private static int drawn;

    /** The client side of the shared host, as the client tests start it (package-private there). */
    private static Object clientSide(String method) throws Exception {
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    @Test
    void hudLayerDrawsRegisteredPieces() throws Exception {
        TestHost.get();
        clientSide("clientSetup");
        VaultHud.register(new HudPiece() {
            public String id() { return "test_client:probe"; }
            public Component title() { return new TextComponent("Probe"); }
            public HudGroup group() { return HudGroup.ADDONS; }
            // HudAnchor.values()[0] takes whichever anchor is declared first.
            public HudSpot homeSpot() { return HudSpot.at(HudAnchor.values()[0], 0, 0); }
            public int width() { return 4; }
            public int height() { return 4; }
            public void render(HudPieceContext context) { drawn++; }
        });
        clientSide("joinLocalPlayer");
        try {
            ForgeIngameGui gui = new ForgeIngameGui(Minecraft.m_91087_());
            for (OverlayRegistry.OverlayEntry entry : OverlayRegistry.orderedEntries()) {
                // Every the_vault overlay is rendered, not only one, so any layer that draws the
                // probe satisfies the check.
                if (entry.getDisplayName().startsWith("the_vault")) {
                    entry.getOverlay().render(gui, new PoseStack(), 0.0F, 427, 240);
                }
            }
            assertTrue(drawn > 0);
        } finally {
            clientSide("leaveLocalPlayer");
            // The layer handed the modules to the HUD entries; other tests read them with no player.
            InventoryHudRenderer.reset();
            HudEntries.adoptModules(new ArrayList<>());
        }
    }
}
