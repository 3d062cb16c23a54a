package selnenor.vault.core.vault.objective;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Feedback when a runner tries to finish an objective too early: the reason above the hotbar and
 * a dull click at the block they used.
 */
public final class ObjectiveFinishRefusal {
    private ObjectiveFinishRefusal() {
    }

    public static void refuse(Level level, BlockPos pos, ServerPlayer player, String reason) {
        player.m_5661_(new TextComponent(reason).m_130940_(ChatFormatting.RED), true);
        level.m_5594_(null, pos, SoundEvents.f_12507_, SoundSource.BLOCKS, 0.8F, 0.6F);
    }
}
