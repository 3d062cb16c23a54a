// Stand-in for the Curios API: top.theillusivec4.curios.api.type.capability.ICuriosItemHandler (only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** The curios one entity wears: a stacks handler per slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
