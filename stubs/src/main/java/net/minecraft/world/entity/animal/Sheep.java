// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.Sheep (only what the mod uses).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public DyeColor m_29874_() {
        return this.color;
    }

    public void m_29855_(DyeColor color) {
        this.color = color;
    }

    public boolean m_29875_() {
        return this.sheared;
    }

    public void m_29878_(boolean sheared) {
        this.sheared = sheared;
    }

    /**
     * Returns null, unlike the game, which creates a lamb colored from its parents.
     */
    @Override
    public Sheep m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", this.sheared);
        tag.m_128344_("Color", (byte) this.color.m_41060_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.sheared = tag.m_128471_("Sheared");
        this.color = DyeColor.m_41053_(tag.m_128445_("Color"));
    }
}
