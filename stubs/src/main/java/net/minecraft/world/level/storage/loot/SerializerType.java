// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.SerializerType (only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class SerializerType<T> {
    private final Serializer<? extends T> serializer;

    public SerializerType(Serializer<? extends T> serializer) {
        this.serializer = serializer;
    }

    public Serializer<? extends T> m_79331_() {
        return this.serializer;
    }
}
