package selnenor.vault.client.util;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's own clocks: a tick counter that advances once per client tick, and the wall-clock
 * time at the start of the current render frame, so everything drawn in one frame reads the same
 * time.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientScheduler {

    public static final ClientScheduler INSTANCE = new ClientScheduler();

    private long tick = 0L;
    private double frameMillis = -1.0;

    private ClientScheduler() {
    }

    public long getTick() {
        return this.tick;
    }

    /**
     * Milliseconds at the start of the current frame; before the first frame, the current time.
     */
    public double getFrameMillis() {
        return this.frameMillis < 0.0 ? (double) Util.m_137550_() : this.frameMillis;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            INSTANCE.tick++;
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            INSTANCE.frameMillis = (double) Util.m_137550_();
        }
    }

}
