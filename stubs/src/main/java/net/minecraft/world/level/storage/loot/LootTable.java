// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.LootTable (only what the mod uses).
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A loot table as a function from context to stacks; EMPTY yields nothing. */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(context -> List.of());

    private final Function<LootContext, List<ItemStack>> generator;

    public LootTable(Function<LootContext, List<ItemStack>> generator) {
        this.generator = generator;
    }

    public List<ItemStack> m_79129_(LootContext context) {
        return new ArrayList<>(this.generator.apply(context));
    }

    /** Puts the generated stacks into free slots of the container, in order. */
    public void m_79123_(Container container, LootContext context) {
        List<ItemStack> stacks = this.m_79129_(context);
        int slot = 0;
        for (ItemStack stack : stacks) {
            while (slot < container.m_6643_() && !container.m_8020_(slot).m_41619_()) {
                slot++;
            }
            if (slot >= container.m_6643_()) {
                break;
            }
            container.m_6836_(slot++, stack);
        }
    }
}
