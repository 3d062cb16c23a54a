/*
 * Acts once, in onAdd: if the player is found and passes the LivingEntity::m_6084_ filter, it
 * passes the player's m_21233_ value to m_21153_. isDone is always true, and the effect itself
 * lives only in onAdd.
 */
package selnenor.vault.core.vault.pylon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public class RestorePylonBuff extends PylonBuff<RestorePylonBuff.Config> {
    public RestorePylonBuff(RestorePylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void onAdd(MinecraftServer server) {
        this.getPlayer(server).filter(LivingEntity::m_6084_).ifPresent(player -> {
            player.m_21153_(player.m_21233_());
        });
    }

    public static class Config extends PylonBuff.Config<RestorePylonBuff> {
        @Override
        protected String defaultName() {
            return "Restore Pylon";
        }

        @Override
        public RestorePylonBuff build() {
            return new RestorePylonBuff(this);
        }

        @Override
        protected void write(CompoundTag object) {
            object.m_128359_("type", "restore");
        }

        /**
         * write saves only the type, so there are no fields to load here.
         */
        @Override
        protected void read(CompoundTag object) {

        }
    }
}
