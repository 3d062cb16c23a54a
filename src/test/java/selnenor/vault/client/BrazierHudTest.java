/*
 * Builds the latest MonolithObjective with a target of 3 and two lit positions, renders it once,
 * and then reads BrazierHud's private static shownCount by reflection to see the count the HUD
 * drew.
 */
package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.TestHost;
import selnenor.vault.client.render.hud.BrazierHud;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.Objective;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A brazier vault's objective draws the brazier HUD (bar, count, ticker). */
class BrazierHudTest {

    @Test
    void theMonolithObjectiveDrawsTheBrazierHud() throws ReflectiveOperationException {
        TestHost.get();
        // A target of 3 with two distinct lit positions, so the expected count is 2 and not the
        // target.
        Objective objective = MonolithObjective.KEY.getLatest().get().set(MonolithObjective.TARGET, 3);
        objective.get(MonolithObjective.LIT).add(new BlockPos(1, 70, 1));
        objective.get(MonolithObjective.LIT).add(new BlockPos(5, 70, 1));

        // Rendered once, with null for the first and last arguments.
        objective.render(null, new PoseStack(), Minecraft.m_91087_().m_91268_(), 0.0F, null);

        Field shown = BrazierHud.class.getDeclaredField("shownCount");
        shown.setAccessible(true);
        // getInt(null) works because shownCount is static.
        assertEquals(2, shown.getInt(null), "the HUD tracked the lit count it drew");
    }
}
