/*
 * Changes player stat values while the buff lasts by adding a listener on
 * CommonEvents.PLAYER_STAT, keyed by this buff's uuid. initServer registers the listener and
 * releaseServer removes it with the same uuid, so the two calls must be paired. The listener
 * changes values only for this buff's player: it adds addend to the configured stat, or capAddend
 * to the optional capStat. Config saves capStat and capAddend only when capStat is set.
 */
package selnenor.vault.core.vault.pylon;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.util.calc.PlayerStat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class StatPylonBuff extends TickingPylonBuff<StatPylonBuff.Config> {
    public StatPylonBuff(StatPylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        return super.isDone() || this.tick >= this.config.duration;
    }

    @Override
    public void initServer(MinecraftServer server) {
        // Because the listener is keyed by this.uuid, releaseServer can find it and remove it.
        CommonEvents.PLAYER_STAT.register(this.uuid, data -> {
            // Stat queries for any other player pass through unchanged.
            if (!this.playerUuid.equals(data.getEntity().m_142081_())) {
                return;
            }

            // For example, a value of 10 with an addend of 2.5 becomes 12.5. Because of the
            // else-if, a capStat equal to stat gets only addend.
            if (data.getStat() == this.config.stat) {
                data.setValue(data.getValue() + this.config.addend);
            } else if (this.config.capStat != null && data.getStat() == this.config.capStat) {
                data.setValue(data.getValue() + this.config.capAddend);
            }
        });
    }

    @Override
    public void releaseServer() {
        CommonEvents.PLAYER_STAT.release(this.uuid);
    }

    public static class Config extends PylonBuff.Config<StatPylonBuff> {
        private PlayerStat stat;
        private float addend;
        private int duration;
        private PlayerStat capStat;
        private float capAddend;

        public static StatPylonBuff.Config of(PlayerStat stat, float addend, int duration, PlayerStat capStat, float capAddend, int color, String name) {
            Config config = new Config();
            config.stat = stat;
            config.addend = addend;
            config.duration = duration;
            config.capStat = capStat;
            config.capAddend = capAddend;
            config.describe(color, name);
            return config;
        }

        @Override
        public int getDuration() {
            return this.duration;
        }

        @Override
        public StatPylonBuff build() {
            return new StatPylonBuff(this);
        }

        @Override
        public void write(CompoundTag object) {
            object.m_128359_("type", "stat");
            object.m_128359_("stat", this.stat.name());
            object.m_128350_("addend", this.addend);
            object.m_128405_("duration", this.duration);

            // Leaving out a null capStat makes read skip the cap pair and keep capStat null.
            if (this.capStat != null) {
                object.m_128359_("capStat", this.capStat.name());
                object.m_128350_("capAddend", this.capAddend);
            }
        }

        @Override
        public void read(CompoundTag object) {
            this.stat = Enum.valueOf(PlayerStat.class, object.m_128461_("stat"));
            this.addend = object.m_128457_("addend");
            this.duration = object.m_128451_("duration");

            // Without this key, capStat stays null and capAddend keeps its current value.
            if (object.m_128441_("capStat")) {
                this.capStat = Enum.valueOf(PlayerStat.class, object.m_128461_("capStat"));
                this.capAddend = object.m_128457_("capAddend");
            }
        }
    }
}
