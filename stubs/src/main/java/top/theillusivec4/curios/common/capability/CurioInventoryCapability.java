// Stand-in for Curios: top.theillusivec4.curios.common.capability.CurioInventoryCapability (the curios a player wears, by slot type, saved with the player).
package top.theillusivec4.curios.common.capability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;
import top.theillusivec4.curios.common.slottype.SlotHelper;
import top.theillusivec4.curios.common.slottype.SlotType;

public final class CurioInventoryCapability {
    private CurioInventoryCapability() {
    }

    /** Attached to each player; the stacks of every slot type are saved under the slot type's id. */
    public static ICapabilitySerializable<CompoundTag> createProvider(Player player) {
        CurioInventoryWrapper inventory = new CurioInventoryWrapper(player);
        LazyOptional<ICuriosItemHandler> optional = LazyOptional.of(() -> inventory);
        return new ICapabilitySerializable<>() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                return CuriosCapability.INVENTORY.orEmpty(cap, optional);
            }

            @Override
            public CompoundTag serializeNBT() {
                // Each slot type's stacks are stored here under its id at the top level; Curios
                // instead saves a Curios list whose entries hold an Identifier and a
                // StacksHandler.
                CompoundTag tag = new CompoundTag();
                inventory.getCurios().forEach((identifier, stacksHandler) ->
                    tag.m_128365_(identifier, ((CurioStacksHandler) stacksHandler).serializeNBT()));
                return tag;
            }

            @Override
            public void deserializeNBT(CompoundTag tag) {
                // Every saved id is restored here, even one that no registered slot type matches;
                // Curios keeps only the registered types.
                for (String identifier : tag.m_128431_()) {
                    inventory.curios.put(identifier, CurioStacksHandler.read(tag.m_128469_(identifier)));
                }
            }
        };
    }

    public static class CurioInventoryWrapper implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
        NonNullList<ItemStack> invalidStacks = NonNullList.m_122779_();
        Player wearer;

        public CurioInventoryWrapper(Player player) {
            this.wearer = player;
        }

        /** The wearer's slot types, with a stacks handler added for each type registered since. */
        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            for (SlotType type : ((SlotHelper) CuriosApi.getSlotHelper()).getSlotTypes()) {
                this.curios.computeIfAbsent(type.getIdentifier(), id -> new CurioStacksHandler(type.getSize(), type.isVisible()));
            }
            return Collections.unmodifiableMap(this.curios);
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(this.getCurios().get(identifier));
        }
    }
}
