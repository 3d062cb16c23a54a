package selnenor.vault.core.vault.pylon;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A buff a pylon (or a draught, a deck perk ...) gives one player. It is made from its config,
 * belongs to the player it was given to and has its own id, under which it hooks events and puts
 * attribute modifiers. The holder calls onAdd once, initServer/releaseServer around the time it
 * runs, onTick every tick until isDone, and onRemove when it ends.
 */
public abstract class PylonBuff<C extends PylonBuff.Config<?>> {
    protected final C config;
    protected UUID uuid = UUID.randomUUID();
    protected UUID playerUuid;

    protected PylonBuff(C config) {
        this.config = config;
    }

    public C getConfig() {
        return this.config;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public UUID getPlayerUuid() {
        return this.playerUuid;
    }

    public PylonBuff<C> setPlayer(UUID playerUuid) {
        this.playerUuid = playerUuid;
        return this;
    }

    public Optional<ServerPlayer> getPlayer(MinecraftServer server) {
        return server == null || this.playerUuid == null ? Optional.empty() : Optional.ofNullable(server.m_6846_().m_11259_(this.playerUuid));
    }

    public abstract boolean isDone();

    public void onAdd(MinecraftServer server) {
    }

    public void onTick(MinecraftServer server) {
    }

    public void onRemove(MinecraftServer server) {
    }

    public void initServer(MinecraftServer server) {
    }

    public void releaseServer() {
    }

    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128362_("uuid", this.uuid);

        if (this.playerUuid != null) {
            nbt.m_128362_("player", this.playerUuid);
        }

        return nbt;
    }

    public void deserializeNBT(CompoundTag nbt) {
        if (nbt.m_128403_("uuid")) {
            this.uuid = nbt.m_128342_("uuid");
        }

        this.playerUuid = nbt.m_128403_("player") ? nbt.m_128342_("player") : null;
    }

    /**
     * What a buff does, with how it is shown: a colour (ARGB) and a name. The type's own settings
     * are written by write and read by read; the tag's "type" tells which config to read it into.
     */
    public abstract static class Config<B extends PylonBuff<?>> {
        private static final int DEFAULT_COLOR = 0xFFFFFFFF;

        private int color = DEFAULT_COLOR;
        private String name;

        /**
         * Sets how the buff is shown.
         */
        public void describe(int color, String name) {
            this.color = color;
            this.name = name;
        }

        public int getColor() {
            return this.color;
        }

        public int getRgb() {
            return this.color & 0xFFFFFF;
        }

        protected String defaultName() {
            return "Pylon";
        }

        public String getName() {
            return this.name != null ? this.name : this.defaultName();
        }

        /**
         * How long the buff lasts, in ticks (0 for a one-off).
         */
        public int getDuration() {
            return 0;
        }

        /**
         * The strength shown on the buff's display effect, as an amplifier.
         */
        public int getDisplayAmplifier() {
            return 0;
        }

        public String getDescription() {
            int seconds = this.getDuration() / 20;
            return seconds > 0 ? this.getName() + " for " + seconds + "s" : this.getName();
        }

        public abstract B build();

        protected abstract void write(CompoundTag object);

        protected abstract void read(CompoundTag object);

        public void write(JsonObject object) {
        }

        public void read(JsonObject object) {
        }

        protected void readSharedOnly(CompoundTag tag) {
            if (tag.m_128441_("color")) {
                this.color = tag.m_128451_("color");
            }

            this.name = tag.m_128441_("name") ? tag.m_128461_("name") : null;
        }

        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("color", this.color);

            if (this.name != null) {
                tag.m_128359_("name", this.name);
            }

            this.write(tag);
            return tag;
        }

        /**
         * Reads a config by its type; a type that is no longer known reads as a faded (retired)
         * buff.
         */
        public static Config<?> fromNBT(CompoundTag tag) {
            Config<?> config = switch (tag.m_128461_("type")) {
                case "stat" -> new StatPylonBuff.Config();
                case "attribute" -> new AttributePylonBuff.Config();
                case "effect" -> new EffectPylonBuff.Config();
                case "damage" -> new DamagePylonBuff.Config();
                case "restore" -> new RestorePylonBuff.Config();
                default -> null;
            };

            if (config == null) {
                return RetiredPylonBuff.Config.retiredFrom(tag);
            }

            config.readSharedOnly(tag);
            config.read(tag);
            return config;
        }
    }
}
