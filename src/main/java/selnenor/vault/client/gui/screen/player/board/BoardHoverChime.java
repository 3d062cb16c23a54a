/*
 * Plays a quiet note when a board node is hovered, gated by the HOVER_SOUNDS option and by two
 * static timestamps shared by every caller.
 */
package selnenor.vault.client.gui.screen.player.board;

import selnenor.vault.init.ModOptions;

import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The board's hover chime: a soft note played when a node is hovered, rate-limited
 * so chimes never stack, and hovering the same node again stays silent for a while.
 */
@OnlyIn(Dist.CLIENT)
public final class BoardHoverChime {

    /** Shortest gap between two chimes. */
    private static final long MIN_GAP_MS = 90;

    /** How long hovering the same node stays silent. */
    private static final long SAME_NODE_GAP_MS = 400;

    private static final float VOLUME = 0.16f;

    private static final float PITCH = 1.6f;

    /**
     * Starts at 0, so the first hover passes both gap checks.
     */
    private static long lastChimeMs;

    private static String lastNodeId;

    private BoardHoverChime() {
    }

    /** Plays the chime for a hovered node unless hover sounds are off or it is rate-limited. */
    public static void onNodeHovered(String nodeId) {
        if (!ModOptions.HOVER_SOUNDS.getValue()) {
            return;
        }

        long now = Util.m_137550_();
        long sinceLast = now - lastChimeMs;
        if (sinceLast < MIN_GAP_MS) {
            return;
        }
        // A rejected hover updates nothing. Hovering A at 0 ms and then B at 50 ms stays silent; A
        // again at 300 ms is still silent as the same node, while B at 300 ms plays.
        if (Objects.equals(nodeId, lastNodeId) && sinceLast < SAME_NODE_GAP_MS) {
            return;
        }

        lastChimeMs = now;
        lastNodeId = nodeId;

        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, PITCH, VOLUME)
        );
    }
}
