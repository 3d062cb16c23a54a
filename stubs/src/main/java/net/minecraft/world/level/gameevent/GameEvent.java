// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.gameevent.GameEvent (only what the mod uses).
package net.minecraft.world.level.gameevent;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class GameEvent extends ForgeRegistryEntry<GameEvent> {
    /**
     * Each constant here is a plain object that is never entered in a registry, whereas the game
     * registers every one of these events under its name.
     */
    public static final GameEvent f_157778_ = new GameEvent("block_change", 16);
    public static final GameEvent f_157792_ = new GameEvent("entity_damaged", 16);
    public static final GameEvent f_157797_ = new GameEvent("entity_place", 16);
    public static final GameEvent f_157805_ = new GameEvent("drinking_finish", 16);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    public String m_157821_() {
        return this.name;
    }

    public int m_157827_() {
        return this.notificationRadius;
    }

    @Override
    public String toString() {
        return "GameEvent{" + this.name + "}";
    }
}
