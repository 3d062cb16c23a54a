// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.CreativeModeTab (only what the mod uses).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;

public abstract class CreativeModeTab {
    private static final List<CreativeModeTab> TABS = new ArrayList<>();
    public static final CreativeModeTab f_40754_ = new CreativeModeTab("search") {
        @Override
        public ItemStack m_6976_() {
            return new ItemStack(Items.f_42415_);
        }
    };

    private final int id;
    private final String langId;
    private final Component displayName;
    private ItemStack iconItemStack = ItemStack.f_41583_;

    public CreativeModeTab(String label) {
        this(-1, label);
    }

    public CreativeModeTab(int index, String label) {
        // The index argument is ignored here and ids follow creation order, whereas Minecraft uses
        // a given non-negative index as the tab's id.
        this.id = TABS.size();
        this.langId = label;
        this.displayName = new TranslatableComponent("itemGroup." + label);
        TABS.add(this);
    }

    public int m_40775_() {
        return this.id;
    }

    public Component m_40786_() {
        return this.displayName;
    }

    public String m_40783_() {
        return this.langId;
    }

    public ItemStack m_40787_() {
        if (this.iconItemStack.m_41619_()) {
            this.iconItemStack = this.m_6976_();
        }
        return this.iconItemStack;
    }

    public abstract ItemStack m_6976_();

    public void m_6151_(NonNullList<ItemStack> items) {
        for (Item item : Items.all()) {
            item.m_6787_(this, items);
        }
    }
}
