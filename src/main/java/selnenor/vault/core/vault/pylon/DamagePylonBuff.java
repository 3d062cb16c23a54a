/*
 * Adds a damage multiplier to a player through PlayerDamageHelper under this buff's uuid for a
 * fixed number of ticks. Each tick checks for an existing multiplier under that uuid before
 * applying one, so it is applied once, and onRemove removes it by the same uuid. Config carries
 * the addend and duration and saves them to NBT under the "damage" type.
 */
package selnenor.vault.core.vault.pylon;

import selnenor.vault.util.damage.PlayerDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class DamagePylonBuff extends TickingPylonBuff<DamagePylonBuff.Config> {
    public DamagePylonBuff(DamagePylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        // The buff is done once the base class says so or the tick count reaches the configured
        // duration.
        return super.isDone() || this.tick >= this.config.duration;
    }

    @Override
    public void onTick(MinecraftServer server) {
        super.onTick(server);

        this.getPlayer(server).ifPresent(player -> {
            // The hasMultiplier guard keeps repeated ticks from applying the addend again.
            if (!PlayerDamageHelper.hasMultiplier(player, this.uuid)) {
                PlayerDamageHelper.applyMultiplier(
                        this.uuid, player, this.config.addend, PlayerDamageHelper.Operation.ADDITIVE_MULTIPLY
                );
            }
        });
    }

    @Override
    public void onRemove(MinecraftServer server) {
        this.getPlayer(server).ifPresent(player -> {
            PlayerDamageHelper.removeMultiplier(player, this.uuid);
        });
    }

    public static class Config extends PylonBuff.Config<DamagePylonBuff> {
        private float addend;
        private int duration;

        /**
         * The color and name go to describe, and the addend is passed unchanged to
         * applyMultiplier.
         */
        public static DamagePylonBuff.Config of(float addend, int duration, int color, String name) {
            Config config = new Config();
            config.addend = addend;
            config.duration = duration;
            config.describe(color, name);
            return config;
        }

        public float getAddend() {
            return this.addend;
        }

        @Override
        public int getDuration() {
            return this.duration;
        }

        @Override
        public DamagePylonBuff build() {
            return new DamagePylonBuff(this);
        }

        @Override
        public void write(CompoundTag object) {
            object.m_128359_("type", "damage");
            object.m_128350_("addend", this.addend);
            object.m_128405_("duration", this.duration);
        }

        @Override
        public void read(CompoundTag object) {
            // The keys match those in write. The type tag is not read here.
            this.addend = object.m_128457_("addend");
            this.duration = object.m_128451_("duration");
        }
    }
}
