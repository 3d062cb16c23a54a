// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.enchantment.Enchantment (only what the mod uses).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class Enchantment extends ForgeRegistryEntry<Enchantment> {
    static final java.util.List<Enchantment> ALL = new java.util.ArrayList<>();
    private final EquipmentSlot[] slots;
    private final Rarity rarity;
    public final EnchantmentCategory f_44672_;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
        ALL.add(this);
    }

    public final boolean m_44695_(Enchantment other) {
        return this.m_5975_(other) && other.m_5975_(this);
    }

    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    public Rarity m_44699_() {
        return this.rarity;
    }

    public int m_44702_() {
        return 1;
    }

    public int m_6586_() {
        return 1;
    }

    public boolean m_6589_() {
        return false;
    }

    public String m_44704_() {
        ResourceLocation id = this.getRegistryName();
        // The game builds this id the same way but gives "enchantment.unregistered_sadface" for an
        // enchantment with no registry name.
        return id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public Component m_44700_(int level) {
        // The level argument is ignored: the game's version also appends the level numeral unless
        // both it and the maximum level are 1, and colours curses red.
        return new TranslatableComponent(this.m_44704_());
    }

    public boolean m_6081_(ItemStack stack) {
        return this.f_44672_.m_7454_(stack.m_41720_());
    }

    public java.util.Map<EquipmentSlot, ItemStack> m_44684_(net.minecraft.world.entity.LivingEntity entity) {
        java.util.Map<EquipmentSlot, ItemStack> map = new java.util.EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : this.slots) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_()) {
                map.put(slot, stack);
            }
        }
        return map;
    }

    public enum Rarity {
        COMMON(10),
        UNCOMMON(5),
        RARE(2),
        VERY_RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int m_44716_() {
            return this.weight;
        }
    }
}
