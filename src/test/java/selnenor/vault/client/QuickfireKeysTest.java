/*
 * Tests QuickfireKeys against ModKeybinds.abilityQuickfireKey, the map from ability family id to
 * its KeyMapping. setUp takes the first registered family as a and adds an unbound second family
 * as b. unbind clears both and removes b, because the map is shared static state that the next
 * test would see. One test checks that a key taken by one family is freed from the other and that
 * a batch can swap keys. The other checks that ClientAbilityKeybindSnapshot writes a file,
 * restores from it once and then deletes it.
 */
package selnenor.vault.client;

import selnenor.vault.init.ModKeybinds;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client job 3: a quickfire key taken by one ability family is freed from the others, a batch can swap keys, and a
 * snapshot of the bindings (kept on disk) restores them.
 */
class QuickfireKeysTest {

    /**
     * G and SHIFT_G share key code 71 and differ only by modifier, so they check that a modifier
     * makes a binding distinct.
     */
    private static final QuickfireKeys.Binding G =
            new QuickfireKeys.Binding(KeyModifier.NONE, InputConstants.Type.KEYSYM.m_84895_(71));
    private static final QuickfireKeys.Binding SHIFT_G =
            new QuickfireKeys.Binding(KeyModifier.SHIFT, InputConstants.Type.KEYSYM.m_84895_(71));

    private static final String SECOND = "test_second_family";

    private String a;
    private String b;

    @BeforeEach
    void setUp() {
        ClientSide.clientSetup();
        // next() throws NoSuchElementException if clientSetup left the map empty.
        a = ModKeybinds.abilityQuickfireKey.keySet().iterator().next();
        // The test configs hold one ability family; a second one is registered as ModKeybinds.register does.
        ModKeybinds.abilityQuickfireKey.put(SECOND, new KeyMapping("key.the_vault.quickfire." + SECOND,
                KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, -1, "key.categories.the_vault"));
        b = SECOND;
    }

    @AfterEach
    void unbind() {
        // Both families are unbound in one batch before b is removed, so no key taken in a test
        // carries into the next one.
        QuickfireKeys.bindAllTakingKeysOver(Map.of(a, QuickfireKeys.Binding.UNBOUND, b, QuickfireKeys.Binding.UNBOUND));
        ModKeybinds.abilityQuickfireKey.remove(SECOND);
    }

    private QuickfireKeys.Binding bound(String id) {
        // orElseThrow makes a family with no current binding fail the test at once.
        return QuickfireKeys.currentBinding(id).orElseThrow();
    }

    @Test
    void takingAKeyFreesItElsewhereAndABatchSwapsKeys() {
        KeyMapping mappingA = ModKeybinds.abilityQuickfireKey.get(a);
        KeyMapping mappingB = ModKeybinds.abilityQuickfireKey.get(b);
        QuickfireKeys.bindTakingKeyOver(mappingA, G);
        QuickfireKeys.bindTakingKeyOver(mappingB, SHIFT_G);
        // Shift+G is another key than G: both stay bound.
        assertEquals(G, bound(a));
        // b takes G, which a holds, so a must lose it while b gets it.
        QuickfireKeys.bindTakingKeyOver(mappingB, G);
        assertTrue(bound(a).isUnbound());
        assertEquals(G, bound(b));

        // After the batch, a has G and b has SHIFT_G, so freeing keys does not undo a binding made
        // in the same batch.
        QuickfireKeys.bindAllTakingKeysOver(Map.of(a, G, b, SHIFT_G));
        assertEquals(G, bound(a));
        assertEquals(SHIFT_G, bound(b));
    }

    @Test
    void snapshotRestoresTheCapturedBindingsOnce() {
        QuickfireKeys.bindAllTakingKeysOver(Map.of(a, G, b, SHIFT_G));
        ClientAbilityKeybindSnapshot.capture();
        // The snapshot is looked for under a fixed file name in the directory held by f_91069_.
        Path file = ClientSide.mc().f_91069_.toPath().resolve("vh_quickfire_snapshot.json");
        assertTrue(Files.exists(file));

        // Both families are moved away from the captured bindings so that restore has something to
        // undo.
        QuickfireKeys.bindAllTakingKeysOver(Map.of(a, SHIFT_G, b, QuickfireKeys.Binding.UNBOUND));
        ClientAbilityKeybindSnapshot.restore();
        assertEquals(G, bound(a));
        assertEquals(SHIFT_G, bound(b));
        assertFalse(Files.exists(file));

        // The snapshot is used up: a second restore changes nothing.
        QuickfireKeys.bindAllTakingKeysOver(Map.of(a, QuickfireKeys.Binding.UNBOUND, b, G));
        ClientAbilityKeybindSnapshot.restore();
        assertTrue(bound(a).isUnbound());
        assertEquals(G, bound(b));
    }
}
