/*
 * Pairs an enchantment with a level, checks the pair, applies it to an item stack and round-trips
 * it through a byte buffer. writeBytes and readBytes use the same order, enchantment then level,
 * so a written entry reads back in a single readBytes call.
 */
package selnenor.vault.util;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.IByteSerializable;
import selnenor.vault.init.ModConfigs;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class EnchantmentEntry implements IByteSerializable {
    private Enchantment enchantment;
    private int level;

    public EnchantmentEntry(Enchantment enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }

    public EnchantmentEntry(ByteBuf buffer) {
        this.readBytes(buffer);
    }

    public Enchantment getEnchantment() {
        return this.enchantment;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isValid() {
        // The level must lie between 1 and m_6586_() inclusive. A null enchantment fails the first
        // test, so m_6586_ is never called on null.
        return this.enchantment != null && this.level > 0 && this.level <= this.enchantment.m_6586_();
    }

    public void apply(ItemStack stack) {
        // isValid is not consulted here, and a null enchantment throws NullPointerException at
        // this call.
        if (this.enchantment.m_6081_(stack)) {
            Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
            // Existing entries for which m_44695_ is false are dropped. The put then overwrites
            // any earlier level of this same enchantment before the map is written back.
            enchantments.keySet().removeIf(other -> !this.enchantment.m_44695_(other));
            enchantments.put(this.enchantment, this.level);
            EnchantmentHelper.m_44865_(enchantments, stack);
        }
    }

    public EnchantmentCost getCost() {
        return ModConfigs.VAULT_GEAR_ENCHANTMENT_CONFIG.getCost(this);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        Adapters.ENCHANTMENT.writeBytes(this.enchantment, buffer);
        Adapters.INT_SEGMENTED_7.writeBytes(this.level, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        this.enchantment = Adapters.ENCHANTMENT.readBytes(buffer).orElse(null);
        // An unreadable enchantment becomes null instead of failing, but a missing level throws
        // from orElseThrow.
        this.level = Adapters.INT_SEGMENTED_7.readBytes(buffer).orElseThrow();
    }
}
