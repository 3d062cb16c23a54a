/*
 * One altar recipe for one player: the owner's UUID and the required-items lines, one per pillar.
 * The lines are live objects, so progress fed into them stays with the recipe that the player's
 * altar data stores. The whole recipe round-trips through NBT with serializeNBT and deserialize.
 */
package selnenor.vault.altar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AltarInfusionRecipe {
    private final UUID player;
    private final List<RequiredItems> requiredItems = new ArrayList<>();

    public AltarInfusionRecipe(UUID player, List<RequiredItems> requiredItems) {
        this.player = player;
        this.requiredItems.addAll(requiredItems);
    }

    public UUID getPlayer() {
        return this.player;
    }

    /** The live lines, in pillar order. */
    public List<RequiredItems> getRequiredItems() {
        return this.requiredItems;
    }

    /** Puts a rerolled line in place of the one at {@code index}. */
    public void setRequiredItems(int index, RequiredItems line) {
        this.requiredItems.set(index, line);
    }

    /** True once every line has its full amount; a recipe with no lines counts as complete. */
    public boolean isComplete() {
        for (RequiredItems line : this.requiredItems) {
            if (!line.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128362_("player", this.player);
        ListTag lines = new ListTag();
        for (RequiredItems line : this.requiredItems) {
            lines.add(line.serializeNBT());
        }
        nbt.m_128365_("requiredItems", lines);
        return nbt;
    }

    public static AltarInfusionRecipe deserialize(CompoundTag nbt) {
        List<RequiredItems> lines = new ArrayList<>();
        ListTag list = nbt.m_128437_("requiredItems", 10);
        for (int i = 0; i < list.size(); i++) {
            lines.add(new RequiredItems(list.m_128728_(i)));
        }
        return new AltarInfusionRecipe(nbt.m_128342_("player"), lines);
    }
}
