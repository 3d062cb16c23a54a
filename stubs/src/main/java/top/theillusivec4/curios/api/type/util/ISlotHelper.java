// Stand-in for the Curios API: top.theillusivec4.curios.api.type.util.ISlotHelper (only what the mod uses).
package top.theillusivec4.curios.api.type.util;

import java.util.Optional;

import top.theillusivec4.curios.api.type.ISlotType;

public interface ISlotHelper {
    Optional<ISlotType> getSlotType(String identifier);
}
