// Stand-in for Forge 1.18.2: net.minecraftforge.network.PlayMessages (the entity spawn packet; no client here).
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PlayMessages {
    public static class SpawnEntity implements Packet<PacketListener> {
        private final Entity entity;

        public SpawnEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return this.entity;
        }

        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            buf.m_130077_(this.entity.m_142081_());
        }

        @Override
        public void m_5797_(PacketListener listener) {
        }
    }
}
