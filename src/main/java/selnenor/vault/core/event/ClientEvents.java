/*
 * Creates the client-only events when this class is first loaded, recording each in its own
 * REGISTRY, and hooks Forge's render-level-last event so that it fires RENDER_LEVEL_LAST. This
 * registry is separate from the one in CommonEvents, so an owner that listens on events in both
 * must be released from each.
 */
package selnenor.vault.core.event;

import selnenor.vault.core.event.client.FogDistanceEvent;
import selnenor.vault.core.event.client.RenderLevelLastEvent;
import selnenor.vault.core.event.client.TooltipRenderEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * The mod's client-only events, used like CommonEvents. Only client code may touch this class.
 * RENDER_LEVEL_LAST is fed from Forge's render-level-last event; the others are invoked by the
 * code that makes them happen.
 */
public final class ClientEvents {

    /**
     * Declared before the fields below because they call register during class initialization;
     * declaring it after them would leave it null at that point.
     */
    public static final Set<Event<?, ?>> REGISTRY = new CopyOnWriteArraySet<>();

    public static final TickForgeEvent<TickEvent.ClientTickEvent> CLIENT_TICK = register(new TickForgeEvent<>(TickEvent.ClientTickEvent.class));
    public static final ForgeEvent<InputEvent.MouseScrollEvent> MOUSE_SCROLL = register(new ForgeEvent<>(InputEvent.MouseScrollEvent.class));
    public static final RenderLevelLastEvent RENDER_LEVEL_LAST = register(new RenderLevelLastEvent());
    public static final TooltipRenderEvent TOOLTIP_RENDER = register(new TooltipRenderEvent());
    public static final FogDistanceEvent FOG_DISTANCE = register(new FogDistanceEvent());

    static {
        // Only the pose stack and partial tick are passed on, so listeners cannot cancel or alter
        // Forge's event; the false argument means render events that are already cancelled are
        // skipped.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, net.minecraftforge.client.event.RenderLevelLastEvent.class,
                event -> RENDER_LEVEL_LAST.invoke(event.getPoseStack(), event.getPartialTick()));
    }

    private ClientEvents() {
    }

    private static <E extends Event<?, ?>> E register(E event) {
        REGISTRY.add(event);
        return event;
    }

    public static void release(Object owner) {
        for (Event<?, ?> event : REGISTRY) {
            event.release(owner);
        }
    }
}
