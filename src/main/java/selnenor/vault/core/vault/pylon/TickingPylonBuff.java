package selnenor.vault.core.vault.pylon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * A buff that lasts a number of ticks; it counts the ticks it has run while its player is
 * online. Subclasses end it when the count reaches their duration.
 */
public abstract class TickingPylonBuff<C extends PylonBuff.Config<?>> extends PylonBuff<C> {
    protected int tick;

    protected TickingPylonBuff(C config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void onTick(MinecraftServer server) {
        if (this.getPlayer(server).isPresent()) {
            this.tick++;
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = super.serializeNBT();
        nbt.m_128405_("tick", this.tick);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        super.deserializeNBT(nbt);
        this.tick = nbt.m_128451_("tick");
    }
}
