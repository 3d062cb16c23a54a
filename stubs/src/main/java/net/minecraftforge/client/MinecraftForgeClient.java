// Stand-in for Forge 1.18.2: net.minecraftforge.client.MinecraftForgeClient (only what the mod uses).
package net.minecraftforge.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class MinecraftForgeClient {
    private static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> TOOLTIP_FACTORIES = new ConcurrentHashMap<>();

    // Which drawable component a tooltip component class becomes (looked up by the component's exact class).
    public static <T extends TooltipComponent> void registerTooltipComponentFactory(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        TOOLTIP_FACTORIES.put(type, component -> factory.apply(type.cast(component)));
    }

    @Nullable
    public static ClientTooltipComponent getClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = TOOLTIP_FACTORIES.get(component.getClass());
        return factory == null ? null : factory.apply(component);
    }
}
