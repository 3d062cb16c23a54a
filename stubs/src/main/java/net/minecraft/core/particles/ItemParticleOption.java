// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.ItemParticleOption (only what the mod uses).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.itemStack = stack.m_41777_();
    }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() {
        return this.type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.m_130055_(this.itemStack);
    }

    @Override
    public String m_5942_() {
        // The game writes the item id and its NBT here, not the stack's toString.
        return this.type.getRegistryName() + " " + this.itemStack;
    }
}
