/*
 * Covers two separate features on the test host. Unlock announcements queued for a player are sent
 * when the host ticks. Several unlocks in one tick become a single line that counts each kind. A
 * lone unlock is sent as its own sentence, and a later tick repeats nothing. The antique drop
 * condition is read from JSON that lists item ids. It passes only when the player's inventory
 * holds a listed item, and it fails for a context with no player or for a condition that never
 * read any JSON.
 */
package selnenor.vault.block;

import com.google.gson.JsonParser;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.antique.condition.AntiqueConditionPlayerHasItem;
import selnenor.vault.antique.condition.DropConditionContext;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;

import static org.junit.jupiter.api.Assertions.*;

/** Job 60 (unlock announcements) and Job 59 (antique drop condition: the player must hold a matching item). */
class UnlockAndAntiqueTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void unlocksOfOneTickAreBatchedIntoOneLineAndASingleIsAnnouncedVerbatim() {
        TestHost.get().tick(); // flushes what earlier work left pending
        UnlockAnnouncer.discovered(kit.player(), UnlockKind.TITLE, new TextComponent("Brave"));
        UnlockAnnouncer.discovered(kit.player(), UnlockKind.TRAIL, new TextComponent("Sparks"));
        UnlockAnnouncer.discovered(kit.player(), UnlockKind.TITLE, new TextComponent("Bold"));
        // The queued unlocks are sent during this tick, and printing is captured so that
        // kit.output can be searched afterwards.
        kit.captured(() -> { TestHost.get().tick(); return null; });
        String batched = kit.output();
        // Two titles and one trail from the same player must merge into one counted line, with
        // neither one written as a discovery of its own.
        assertTrue(batched.contains("HostPlayer unlocked 2 titles and 1 trail."), batched);
        assertFalse(batched.contains("has discovered"), batched);

        // A single unlock is queued on its own so it takes the verbatim form.
        UnlockAnnouncer.discovered(kit.player(), UnlockKind.TITLE, new TextComponent("Brave"));
        kit.captured(() -> { TestHost.get().tick(); return null; });
        assertTrue(kit.output().contains("HostPlayer has discovered the Brave title!"), kit.output());
        // One more tick with nothing queued must print no discovery line at all.
        kit.captured(() -> { TestHost.get().tick(); return null; });
        assertFalse(kit.output().contains("discovered"), "flushed lines are not repeated");
    }

    @Test
    void antiqueDropsOnlyWhenThePlayerHoldsAMatchingItem() {
        AntiqueConditionPlayerHasItem condition = new AntiqueConditionPlayerHasItem();
        // Passes null as the first argument and a JSON object whose item array lists only diamond.
        condition.deserialize(null, JsonParser.parseString("{\"item\":[\"minecraft:diamond\"]}").getAsJsonObject());
        kit.player().m_150109_().m_6211_();
        assertFalse(condition.test(new DropConditionContext(kit.player())));
        // One diamond in slot 20 is enough to turn the result from false to true.
        kit.player().m_150109_().m_6836_(20, new ItemStack(Items.f_42415_));
        assertTrue(condition.test(new DropConditionContext(kit.player())));
        // A context built with a null player must fail the condition.
        assertFalse(condition.test(new DropConditionContext(null)));
        assertFalse(new AntiqueConditionPlayerHasItem().test(new DropConditionContext(kit.player())), "no predicate never matches");
    }
}
