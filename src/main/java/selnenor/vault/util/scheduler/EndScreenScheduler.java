/*
 * Hands one end screen over to the client. Code stores a snapshot in the shared instance, and the
 * next client tick end that finds a level, a player and no open screen opens the screen and clears
 * the slot. A second snapshot stored before the screen opens replaces the first.
 */
package selnenor.vault.util.scheduler;

import selnenor.vault.client.gui.screen.summary.VaultEndScreen;
import selnenor.vault.core.vault.stat.VaultSnapshot;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds the snapshot of the vault the player just left and opens its end screen as soon as the
 * player is in a world with no other screen open.
 */
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EndScreenScheduler {

    /**
     * The single shared holder that both the tick handler and outside callers use.
     */
    private static final EndScreenScheduler INSTANCE = new EndScreenScheduler();

    @Nullable
    public VaultSnapshot snapshot;

    public static EndScreenScheduler getInstance() {
        return INSTANCE;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase acts, so each tick checks once.
        if (event.phase != TickEvent.Phase.END || INSTANCE.snapshot == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        // Stays pending while there is no level or player, or while another screen is open; the
        // check repeats every tick until all three hold.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }

        // The slot is cleared before the screen opens so later ticks don't open it again.
        VaultSnapshot snapshot = INSTANCE.snapshot;
        INSTANCE.snapshot = null;
        minecraft.m_91152_(new VaultEndScreen(snapshot, new TranslatableComponent("screen.the_vault.vault_exit"), minecraft.f_91074_.m_142081_()));
    }
}
