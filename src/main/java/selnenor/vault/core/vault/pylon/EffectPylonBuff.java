/*
 * Pylon buff that, while active, adds a configured amplifier to one mob effect each time a
 * GRANTED_EFFECT event fires for the buff's player. initServer registers the listener under the
 * buff's uuid, and releaseServer removes it by that same uuid, so the two calls must be paired or
 * the listener keeps applying. The buff ends when the base class says so, or once tick reaches the
 * configured duration. Config holds the effect, amplifier and duration, and reads and writes them
 * as JSON or NBT under the same keys.
 */
package selnenor.vault.core.vault.pylon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import selnenor.vault.core.event.CommonEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public class EffectPylonBuff extends TickingPylonBuff<EffectPylonBuff.Config> {
    public EffectPylonBuff(EffectPylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        // Uses >=, so a duration of 200 ends the buff when tick reaches 200, and a duration of 0
        // ends it at once.
        return super.isDone() || this.tick >= this.config.duration;
    }

    @Override
    public void initServer(MinecraftServer server) {
        CommonEvents.GRANTED_EFFECT.register(this.uuid, data -> {
            // The event fires for any player; events for other players are left unchanged.
            if (!this.playerUuid.equals(data.getPlayer().m_142081_())) {
                return;
            }

            // The event's filter decides whether this effect may be adjusted. The amplifier is
            // added to what is already there rather than replacing it.
            if (data.getFilter().test(this.config.effect)) {
                data.getEffects().addAmplifier(this.config.effect, this.config.amplifier);
            }
        });
    }

    @Override
    public void releaseServer() {
        // Uses the same uuid key as the registration in initServer.
        CommonEvents.GRANTED_EFFECT.release(this.uuid);
    }

    /**
     * effect must be set, by one of the read methods, before either write is called, because both
     * writes dereference it.
     */
    public static class Config extends PylonBuff.Config<EffectPylonBuff> {
        private MobEffect effect;
        private int amplifier;
        private int duration;

        @Override
        public int getDuration() {
            return this.duration;
        }

        @Override
        public EffectPylonBuff build() {
            return new EffectPylonBuff(this);
        }

        @Override
        public void write(JsonObject object) {
            object.addProperty("type", "effect");
            object.addProperty("effect", this.effect.getRegistryName().toString());
            object.addProperty("amplifier", this.amplifier);
            object.addProperty("duration", this.duration);
        }

        @Override
        public void read(JsonObject object) {
            // An id that is not in the Forge effect registry is rejected, so effect is never left
            // null after a successful read.
            ResourceLocation id = ResourceLocation.parse(object.get("effect").getAsString());
            this.effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
            if (this.effect == null) {
                throw new JsonParseException("Unknown effect " + id);
            }
            this.amplifier = object.get("amplifier").getAsInt();
            this.duration = object.get("duration").getAsInt();
        }

        @Override
        public void write(CompoundTag object) {
            object.m_128359_("type", "effect");
            object.m_128359_("effect", this.effect.getRegistryName().toString());
            object.m_128405_("amplifier", this.amplifier);
            object.m_128405_("duration", this.duration);
        }

        @Override
        public void read(CompoundTag object) {
            // Mirrors the JSON reader, but throws IllegalArgumentException instead of
            // JsonParseException for an unknown effect.
            ResourceLocation id = ResourceLocation.parse(object.m_128461_("effect"));
            this.effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
            if (this.effect == null) {
                throw new IllegalArgumentException("Unknown effect " + id);
            }
            this.amplifier = object.m_128451_("amplifier");
            this.duration = object.m_128451_("duration");
        }
    }
}
