/*
 * Shows the start-of-match state of a PvP vault, using the first PvP objective of the client's
 * active vault. Before a start tick is set, it asks for more players when exactly one runner is
 * present. Once started, it counts down two minutes at the top of the screen, and after the
 * countdown it shows the player's remaining grace period near the bottom. The pose stack is pushed
 * once before branching and popped at the end, so each branch's translate and scale stay local to
 * this overlay.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.core.vault.player.Runner;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

public class PvPCountdownOverlay implements IIngameOverlay {

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null || Minecraft.m_91087_().f_91066_.f_92062_) {
            return;
        }

        if (ClientVaults.getActive().isEmpty()) {
            return;
        }

        Vault vault = ClientVaults.getActive().get();

        if (!VaultUtils.isPvPVault(vault)) {
            return;
        }

        List<PvPObjective> objs = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class);
        if (objs.isEmpty()) {
            return;
        }

        PvPObjective objective = objs.get(0);
        Font font = Minecraft.m_91087_().f_91062_;

        poseStack.m_85836_();

        if (!objective.has(PvPObjective.START_TICK)) {
            // Only a lone runner gets the waiting message; zero or several runners show nothing.
            long runners = vault.get(Vault.LISTENERS).getAll(Runner.class).size();

            if (runners == 1) {
                String text = "Waiting for at least 1 more player...";

                int x = (width - font.m_92895_(text)) / 2;
                poseStack.m_85837_(x, 10, 0);

                font.m_92750_(poseStack, text, 0, 0, 16777215);
            }
        } else {
            if (!objective.has(PvPObjective.COUNTDOWN_FINISHED)) {
                // Elapsed is counted in game ticks since the start tick. 20 * 120 is two minutes
                // at 20 ticks per second, clamped at 0 if the finished flag arrives late; for
                // example, 400 elapsed ticks leave 2000.
                long elapsed = (player.f_19853_.m_46467_() - objective.get(PvPObjective.START_TICK));
                long remaining = 20 * 120 - elapsed;

                if (remaining < 0) {
                    remaining = 0;
                }

                String text = UIHelper.formatTimeString(remaining);

                // Text is drawn at double scale, so center it using twice its width
                int x = (int) ((width - (font.m_92895_(text) * 2)) / 2F);
                poseStack.m_85837_(x, 10, 0);
                poseStack.m_85841_(2, 2, 2);

                font.m_92750_(poseStack, text, 0, 0, 16777215);
            } else {
                int ticks = objective.getGraceTicks(player.m_142081_());

                if (ticks > 0) {
                    // (ticks + 19) / 20 rounds up to whole seconds: 21 ticks show 2 seconds and 20
                    // show 1, so the text never reads 0 while time remains.
                    String text = "Grace period ends in %d seconds".formatted(((ticks + 19) / 20));
                    int x = (width - font.m_92895_(text)) / 2;
                    int y = height - 60;

                    poseStack.m_85837_(x, y, 0);
                    font.m_92750_(poseStack, text, 0, 0, 16777215);
                }
            }
        }

        poseStack.m_85849_();
    }
}
