// Stand-in for Curios: top.theillusivec4.curios.common.slottype.SlotHelper (slot types, taken from the "register_type" messages sent to "curios").
package top.theillusivec4.curios.common.slottype;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.fml.InterModComms;

import top.theillusivec4.curios.api.SlotTypeMessage;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.util.ISlotHelper;

public final class SlotHelper implements ISlotHelper {
    private final Map<String, SlotType> slotTypes = new HashMap<>();

    @Override
    public Optional<ISlotType> getSlotType(String identifier) {
        return Optional.ofNullable(this.getSlotTypeMap().get(identifier));
    }

    /** Every slot type, lowest priority value first, then by identifier. */
    public List<SlotType> getSlotTypes() {
        List<SlotType> types = new ArrayList<>(this.getSlotTypeMap().values());
        types.sort(Comparator.comparingInt(SlotType::getPriority).thenComparing(SlotType::getIdentifier));
        return types;
    }

    /**
     * Takes the messages waiting for Curios. A type registered twice keeps the larger size, the
     * smaller priority value and the first icon given.
     */
    private synchronized Map<String, SlotType> getSlotTypeMap() {
        InterModComms.getMessages("curios", "register_type"::equals).forEach(message -> {
            Object thing = message.messageSupplier().get();
            if (thing instanceof SlotTypeMessage type) {
                SlotType old = this.slotTypes.get(type.getIdentifier());
                this.slotTypes.put(type.getIdentifier(), old == null
                    ? new SlotType(type.getIdentifier(), type.getPriority(), type.getSize(), type.getIcon())
                    : new SlotType(type.getIdentifier(), Math.min(old.getPriority(), type.getPriority()),
                        Math.max(old.getSize(), type.getSize()), old.getIcon() != null ? old.getIcon() : type.getIcon()));
            }
        });
        return this.slotTypes;
    }
}
