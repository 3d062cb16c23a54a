/*
 * Grants a player a timed attribute modifier that is tagged with this buff's uuid. Each tick first
 * runs the base tick, then adds the modifier only if none is already found under that uuid, so
 * repeated ticks never stack it. onRemove removes the modifier by the same uuid. The buff ends
 * when the base class reports done or the tick counter reaches the configured duration. Config
 * holds the attribute, amount, operation and duration, is saved to and loaded from NBT under a
 * "type" tag, and builds the buff.
 */
package selnenor.vault.core.vault.pylon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class AttributePylonBuff extends TickingPylonBuff<AttributePylonBuff.Config> {
    public AttributePylonBuff(AttributePylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        // With a duration of 200 this becomes true on the tick where tick reaches 200, and with a
        // duration of 0 it is true at once.
        return super.isDone() || this.tick >= this.config.duration;
    }

    @Override
    public void onTick(MinecraftServer server) {
        super.onTick(server);

        this.getPlayer(server).ifPresent(player -> {
            AttributeInstance attribute = player.m_21051_(this.config.attribute);
            // A player with no instance of the configured attribute is skipped without error, and
            // the check repeats every tick.
            if (attribute != null && attribute.m_22111_(this.uuid) == null) {
                attribute.m_22118_(new AttributeModifier(
                        this.uuid, "Pylon Buff", this.config.amount, this.config.operation
                ));
            }
        });
    }

    @Override
    public void onRemove(MinecraftServer server) {
        this.getPlayer(server).ifPresent(player -> {
            AttributeInstance attribute = player.m_21051_(this.config.attribute);
            if (attribute != null) {
                // Removing by this buff's uuid leaves modifiers from other sources on the same
                // attribute in place.
                attribute.m_22120_(this.uuid);
            }
        });
    }

    public static class Config extends PylonBuff.Config<AttributePylonBuff> {
        private static final double PERCENT = 100.0F;

        private Attribute attribute;
        private double amount;
        private AttributeModifier.Operation operation;
        private int duration;

        public static AttributePylonBuff.Config of(Attribute attribute, double amount, AttributeModifier.Operation operation, int duration, int color, String name) {
            Config config = new Config();
            config.attribute = attribute;
            config.amount = amount;
            config.operation = operation;
            config.duration = duration;
            config.describe(color, name);
            return config;
        }

        @Override
        public int getDuration() {
            return this.duration;
        }

        @Override
        public int getDisplayAmplifier() {
            // Multiplicative amounts are shown as percentages
            double amount = this.operation == AttributeModifier.Operation.ADDITION ? this.amount : this.amount * PERCENT;
            // The display amplifier is the rounded amount minus one, never below zero. For
            // example, ADDITION 2.0 gives 1, a multiplicative 0.25 becomes 25 and gives 24, and
            // ADDITION 0.4 rounds to 0 and is clamped to 0.
            return Math.max(0, (int) Math.round(amount) - 1);
        }

        @Override
        public AttributePylonBuff build() {
            return new AttributePylonBuff(this);
        }

        @Override
        public void write(CompoundTag object) {
            object.m_128359_("type", "attribute");
            // The attribute is stored as its registry name string so that read can resolve it
            // again through the Forge registry.
            object.m_128359_("attribute", this.attribute.getRegistryName().toString());
            object.m_128347_("amount", this.amount);
            object.m_128359_("operation", this.operation.name());
            object.m_128405_("duration", this.duration);
        }

        @Override
        public void read(CompoundTag object) {
            this.attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(object.m_128461_("attribute")));
            // An unregistered name fails the load with this exception instead of keeping a null
            // attribute.
            if (this.attribute == null) {
                throw new IllegalStateException("Unknown pylon attribute " + object.m_128461_("attribute"));
            }

            this.amount = object.m_128459_("amount");
            // An operation name that matches no enum constant makes Enum.valueOf throw
            // IllegalArgumentException.
            this.operation = Enum.valueOf(AttributeModifier.Operation.class, object.m_128461_("operation"));
            this.duration = object.m_128451_("duration");
        }
    }
}
