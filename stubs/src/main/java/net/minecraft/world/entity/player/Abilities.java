// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.player.Abilities (only what the mod uses).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public void m_35945_(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", this.f_35934_);
        abilities.m_128379_("flying", this.f_35935_);
        abilities.m_128379_("mayfly", this.f_35936_);
        abilities.m_128379_("instabuild", this.f_35937_);
        abilities.m_128379_("mayBuild", this.f_35938_);
        abilities.m_128350_("flySpeed", this.flyingSpeed);
        abilities.m_128350_("walkSpeed", this.walkingSpeed);
        tag.m_128365_("abilities", abilities);
    }

    public void m_35950_(CompoundTag tag) {
        if (tag.m_128425_("abilities", 10)) {
            CompoundTag abilities = tag.m_128469_("abilities");
            this.f_35934_ = abilities.m_128471_("invulnerable");
            this.f_35935_ = abilities.m_128471_("flying");
            this.f_35936_ = abilities.m_128471_("mayfly");
            this.f_35937_ = abilities.m_128471_("instabuild");
            if (abilities.m_128425_("flySpeed", 99)) {
                this.flyingSpeed = abilities.m_128457_("flySpeed");
                this.walkingSpeed = abilities.m_128457_("walkSpeed");
            }
            if (abilities.m_128425_("mayBuild", 1)) {
                this.f_35938_ = abilities.m_128471_("mayBuild");
            }
        }
    }

    public float m_35942_() {
        return this.flyingSpeed;
    }

    public void m_35943_(float speed) {
        this.flyingSpeed = speed;
    }

    public float m_35947_() {
        return this.walkingSpeed;
    }

    public void m_35948_(float speed) {
        this.walkingSpeed = speed;
    }
}
