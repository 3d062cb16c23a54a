/*
 * Checks the HUD layout's share codes, its sparse per-entry storage and its placement limits. A
 * before-each hook runs the client setup and writes the current layout to a code, and an
 * after-each hook restores that code, so each test can change entries freely. Tests choose entries
 * through a helper that keeps only scalable entries offering an OFF choice and not OFF by default.
 * Switching such an entry off is therefore always a change from its default.
 */
package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudFrame;
import selnenor.vault.client.hud.HudLayout;
import selnenor.vault.client.hud.HudLayoutCode;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 9: the customisable HUD's saved layout, its share codes and its placement rules. */
class HudLayoutTest {

    /**
     * The layout code written before each test; the after-each hook restores it.
     */
    private String before;

    @BeforeEach
    void saveLayout() {
        ClientSide.clientSetup();
        before = HudLayoutCode.write();
    }

    @AfterEach
    void restoreLayout() {
        HudLayoutCode.restore(before);
    }

    /**
     * Returns the skip-th entry that is scalable, lists HudShow.OFF among its show choices and
     * does not default to OFF; skip 0 and 1 give two different entries, and orElseThrow fails the
     * test if too few exist.
     */
    private static HudEntry scalableSwitchable(int skip) {
        return HudEntries.all().stream()
                .filter(entry -> entry.scalable() && entry.showChoices().stream().map(HudShowChoice::show).anyMatch(show -> show == HudShow.OFF)
                        && entry.defaultShow() != HudShow.OFF)
                .skip(skip).findFirst().orElseThrow();
    }

    @Test
    void pastedCodeDescribesTheWholeHudAndMarksItCustom() {
        HudEntry first = scalableSwitchable(0);
        HudEntry second = scalableSwitchable(1);
        first.setShow(HudShow.OFF);
        first.setScale(1.5F);
        // The code captures the first entry as OFF at scale 1.5 while the second still shows its
        // default.
        String code = HudLayoutCode.write();
        assertTrue(HudLayoutCode.looksLikeCode(code));

        // Both entries change after the write, so the paste has to bring back the first's scale
        // and undo the second's OFF; paste's return value only needs to be at least 1.
        first.setScale(first.defaultScale());
        second.setShow(HudShow.OFF);
        assertTrue(HudLayoutCode.paste(code) >= 1);

        assertEquals(HudShow.OFF, first.show());
        assertEquals(1.5F, first.scale());
        assertEquals(second.defaultShow(), second.show());
        // A pasted code leaves the preset as CUSTOM.
        assertEquals(HudLayout.HudPreset.CUSTOM, HudEntries.layout().preset());

        // Writing under CLASSIC and restoring after a switch to MODERN shows that restore brings
        // the preset back as well.
        HudEntries.layout().setPreset(HudLayout.HudPreset.CLASSIC);
        String classic = HudLayoutCode.write();
        HudEntries.layout().setPreset(HudLayout.HudPreset.MODERN);
        HudLayoutCode.restore(classic);
        assertEquals(HudLayout.HudPreset.CLASSIC, HudEntries.layout().preset());
    }

    @Test
    void choosingThePieceDefaultsKeepsTheLayoutSparseAndSizesAreClamped() {
        HudEntry entry = scalableSwitchable(0);
        entry.setShow(HudShow.OFF);
        // A scale of 9.0 is clamped to 2.0, and a scale other than the default is stored in the
        // entry's state.
        entry.setScale(9.0F);
        assertEquals(2.0F, entry.scale());
        assertNotNull(HudEntries.layout().stateOrNull(entry.id()).scale());

        // Setting show and scale back to their defaults clears both stored values, leaving an
        // empty state rather than one holding default values.
        entry.setShow(entry.defaultShow());
        entry.setScale(entry.defaultScale());
        assertNull(HudEntries.layout().stateOrNull(entry.id()).show());
        assertNull(HudEntries.layout().stateOrNull(entry.id()).scale());
        assertTrue(HudEntries.layout().stateOrNull(entry.id()).isEmpty());
    }

    @Test
    void draggedPieceStaysOnScreen() {
        HudEntry entry = scalableSwitchable(0);
        HudFrame frame = new HudFrame();
        // The frame is begun with a 320 by 240 screen, the bounds moveTo clamps to.
        frame.begin(new PoseStack(), 0.0F, true, false, 320, 240, 0.0D);
        entry.layout(frame);
        assertTrue(entry.width() > 0);
        // A target of (10000, -50) lands at x = 320 minus the width and y = 0; for example, a
        // width of 60 gives x 260. The drag also switches the preset to CUSTOM.
        entry.moveTo(10_000, -50, frame);
        assertEquals(320 - entry.width(), entry.x());
        assertEquals(0, entry.y());
        assertEquals(HudLayout.HudPreset.CUSTOM, HudEntries.layout().preset());
    }

    @Test
    void foreignOrBrokenCodesAreRefusedAndLeaveTheLayout() {
        HudEntry entry = scalableSwitchable(0);
        entry.setShow(HudShow.OFF);
        // Text without the prefix and a prefixed but unreadable body fail with different messages,
        // and neither undoes the OFF set just before.
        IllegalArgumentException notACode = assertThrows(IllegalArgumentException.class, () -> HudLayoutCode.paste("hello"));
        assertEquals("That is not a HUD layout code", notACode.getMessage());
        IllegalArgumentException broken = assertThrows(IllegalArgumentException.class, () -> HudLayoutCode.paste(HudLayoutCode.PREFIX + "%%%"));
        assertEquals("That HUD layout code is broken", broken.getMessage());
        assertEquals(HudShow.OFF, entry.show());
    }
}
