/*
 * Checks that the inventory HUD lists each module id once and that its overlay draws the
 * skill-points text once per render. After the client setup and join, reached through reflection,
 * the client's font field f_91062_ is replaced with a Font subclass. Its m_92763_ override records
 * each drawn component's string and returns 0. The counters are set so that only unspent skill
 * points are nonzero, and the overlay named the_vault inventory hud is rendered once on a 427 by
 * 240 frame. The recorded strings must then hold +3 exactly once, and the finally block restores
 * the counters, the font, the player and the HUD modules.
 */
package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.render.InventoryHudRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.OverlayRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HUD editor lists each module once, and the HUD layer draws each module once a frame. */
class HudModulesOnceTest {

    @Test
    void eachModuleIsListedAndDrawnOnce() throws Exception {
        TestHost.get();
        client("clientSetup");
        client("joinLocalPlayer");
        // The font field is private, so it is read and replaced through reflection; the old font
        // is kept for the finally block.
        Field fontField = Minecraft.class.getDeclaredField("f_91062_");
        fontField.setAccessible(true);
        Object font = fontField.get(Minecraft.m_91087_());
        List<String> written = new ArrayList<>();
        fontField.set(Minecraft.m_91087_(), new Font() {
            @Override
            public int m_92763_(PoseStack pose, Component text, float x, float y, int color) {
                written.add(text.getString());
                return 0;
            }
        });
        int points = VaultBarOverlay.unspentSkillPoints;
        // The other three counters are saved before being zeroed so the finally block can restore
        // all four.
        int[] others = {VaultBarOverlay.unspentExpertisePoints, VaultBarOverlay.unspentKnowledgePoints, VaultBarOverlay.unspentArchetypePoints};
        try {
            List<String> ids = InventoryHudRenderer.entries().stream().map(HudEntry::id).toList();
            // Collects every id that appears more than once; an empty list means no module is
            // listed twice.
            assertEquals(List.of(), ids.stream().filter(id -> Collections.frequency(ids, id) > 1).distinct().toList(), "listed twice in the editor");
            assertTrue(ids.contains("vault_xp_tracker"), "a built-in module under its own key stays");

            VaultBarOverlay.unspentSkillPoints = 3; // as the server's level message leaves it, with no other points
            VaultBarOverlay.unspentExpertisePoints = VaultBarOverlay.unspentKnowledgePoints = VaultBarOverlay.unspentArchetypePoints = 0;
            ForgeIngameGui gui = new ForgeIngameGui(Minecraft.m_91087_());
            // Only the overlay with this display name is rendered, and only once, so a second +3
            // would have to come from that one render.
            OverlayRegistry.orderedEntries().stream().filter(entry -> entry.getDisplayName().equals("the_vault inventory hud"))
                    .forEach(entry -> entry.getOverlay().render(gui, new PoseStack(), 0.0F, 427, 240));
            assertEquals(1, Collections.frequency(written, "+3"), "the points module draws once a frame");
        } finally {
            VaultBarOverlay.unspentSkillPoints = points;
            VaultBarOverlay.unspentExpertisePoints = others[0];
            VaultBarOverlay.unspentKnowledgePoints = others[1];
            VaultBarOverlay.unspentArchetypePoints = others[2];
            fontField.set(Minecraft.m_91087_(), font);
            client("leaveLocalPlayer");
            // Reset and an empty module list keep later tests, which read the HUD entries with no
            // player, from seeing this test's modules.
            InventoryHudRenderer.reset();
            HudEntries.adoptModules(new ArrayList<>());
        }
    }

    /** The client side of the shared host, as the client tests start it (package-private there). */
    private static void client(String method) throws ReflectiveOperationException {
        Method m = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }
}
