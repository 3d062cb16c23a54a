/*
 * Keeps one player's finished research names in an ordered list and answers whether a research is
 * done. Research adds a name at most once. restrictedBy walks the configured researches to find
 * the first unfinished one that locks a stack. The list is saved and loaded as a "Researches" list
 * of string tags, and loading replaces what was held.
 */
package selnenor.vault.research;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.research.type.Research;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * The researches one player has done, by name, in the order they were done.
 */
public class ResearchTree implements INBTSerializable<CompoundTag> {
    /**
     * Names stay unique as long as they are added through research; deserializeNBT copies the
     * saved list as it is.
     */
    private final List<String> researchesDone = new ArrayList<>();

    protected ResearchTree() {
    }

    public static ResearchTree empty() {
        return new ResearchTree();
    }

    public List<String> getResearchesDone() {
        // A read-only view: callers cannot change it, yet it shows later additions and removals.
        return Collections.unmodifiableList(this.researchesDone);
    }

    public boolean isResearched(@Nullable String researchName) {
        // A null name answers false without searching the list.
        return researchName != null && this.researchesDone.contains(researchName);
    }

    public boolean isResearched(@Nullable Research research) {
        return research != null && this.isResearched(research.getName());
    }

    public void research(Research research) {
        // A name already present is not added again.
        if (!this.isResearched(research)) {
            this.researchesDone.add(research.getName());
        }
    }

    public void remove(Research research) {
        // List.remove(Object) drops the first matching name, and a name never done leaves the list
        // unchanged.
        this.researchesDone.remove(research.getName());
    }

    /**
     * The name of the first configured research not yet done that locks the stack for this kind
     * of use, or null when nothing locks it.
     */
    @Nullable
    public String restrictedBy(ItemStack stack, Restrictions.Type type) {
        // Researches are tried in config order and the first unfinished one that restricts the
        // stack wins. A finished research never locks anything.
        for (Research research : ModConfigs.RESEARCHES.getAll()) {
            if (!this.isResearched(research) && research.getRestrictions().restricts(stack, type)) {
                return research.getName();
            }
        }
        return null;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        this.researchesDone.forEach(name -> list.add(StringTag.m_129297_(name)));
        nbt.m_128365_("Researches", list);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Cleared first so that loading replaces the held names instead of appending to them.
        this.researchesDone.clear();
        ListTag list = nbt.m_128437_("Researches", 8);
        for (int i = 0; i < list.size(); i++) {
            // Names are added back in saved order, so the order of completion survives a save and
            // load.
            this.researchesDone.add(list.m_128778_(i));
        }
    }
}
