package selnenor.vault.client.data;

import selnenor.vault.client.gui.screen.VaultModePickScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side mirror of the vault mode pick flag.
 *
 * <p>When the flag flips on we keep an intent ({@link #openWhenNoScreen}) so the GUI opens on
 * the next client tick where no other screen or overlay is shown. When the flag flips off we
 * close an open picker immediately.</p>
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ClientVaultModePick {

    private static boolean pending;
    private static boolean openWhenNoScreen;

    private ClientVaultModePick() {
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean nowPending) {
        // Only a false-to-true change arms the open, so repeated true updates won't reopen a
        // picker the player already closed.
        if (nowPending && !pending) {
            openWhenNoScreen = true;
        }
        pending = nowPending;
        // Dropping the armed open here keeps a later tick from showing a picker after the pick has
        // ended.
        if (!nowPending) {
            openWhenNoScreen = false;
            if (Minecraft.m_91087_().f_91080_ instanceof VaultModePickScreen pickScreen) {
                pickScreen.m_7379_();
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !openWhenNoScreen) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // While any check here fails, the open stays armed and is retried on the next tick.
        if (mc.f_91080_ != null) return;
        if (mc.m_91265_() != null) return;

        // Cleared before opening so one flip opens the picker at most once.
        openWhenNoScreen = false;
        mc.m_91152_(new VaultModePickScreen(false));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // With pending reset, the first true update after the next login counts as a flip and arms
        // again.
        pending = false;
        openWhenNoScreen = false;
    }
}
