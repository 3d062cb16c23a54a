// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.HumanoidArm (only what the mod uses).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm m_20828_() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
