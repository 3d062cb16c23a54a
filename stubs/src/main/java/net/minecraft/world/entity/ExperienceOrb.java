// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ExperienceOrb (only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int age;
    private int health = 5;
    public int f_20770_;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        this.m_6034_(x, y, z);
        this.f_20770_ = value;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ++this.age;
        if (this.age >= 6000) {
            this.m_146870_();
        }
    }

    /**
     * Unlike the game, pickup here skips the pickup delay, Forge's pickup event, Mending repair
     * and merged orb counts, and gives the whole value at once.
     */
    @Override
    public void m_6123_(Player player) {
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            player.m_6749_(this.f_20770_);
            this.m_146870_();
        }
    }

    public int m_20801_() {
        return this.f_20770_;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) this.health);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("Value", (short) this.f_20770_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        this.f_20770_ = tag.m_128448_("Value");
    }

    @Override
    public Packet<?> m_5654_() {
        return null;
    }
}
