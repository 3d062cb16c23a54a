package selnenor.vault.core.card.modifier.card;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * What a card entry does: the stats it gives (gear), the loot it earns (task loot), the boost it
 * gives other cards (greed). A modifier is built from its config and rolls its own values once
 * (onPopulate, at the latest on its first inventory tick). Its state is what it rolled: a lean
 * card entry keeps only the state and takes the config from card/modifiers.json. A populated
 * modifier may leave its config out of its saved form (voidConfigIfPopulated).
 */
public abstract class CardModifier<C extends CardModifier.Config> implements ISerializable<CompoundTag, JsonObject> {
    public static final Adapter ADAPTER = new Adapter();

    private final C config;
    private boolean populated;

    protected CardModifier(C config) {
        this.config = config;
    }

    public C getConfig() {
        return this.config;
    }

    public boolean isPopulated() {
        return this.populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /**
     * Rolls the modifier's values; true the first time, false once populated.
     */
    public boolean onPopulate() {
        if (this.populated) {
            return false;
        }

        this.populated = true;
        return true;
    }

    public void onInventoryTick(Level world, Entity entity, int slotIndex, boolean selected, int tier) {
        if (!this.populated && !world.f_46443_) {
            this.onPopulate();
        }
    }

    /**
     * Whether card juice can take a card with this modifier a tier up.
     */
    public boolean isUpgradableWithJuice() {
        return true;
    }

    /**
     * The stats the modifier gives at the tier, before any deck scaling.
     */
    public abstract List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int tier);

    public abstract int getHighlightColor();

    public abstract void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier);

    /**
     * A fresh modifier sharing this one's config and nothing it rolled.
     */
    public abstract CardModifier<C> createSharingConfig();

    /**
     * The id of the gear attribute the modifier gives, or null for modifiers that give none.
     */
    public String getAttributeKey() {
        return null;
    }

    /**
     * What tells this modifier's kind of effect apart from others of its type: its type and its
     * config.
     */
    public String getIdentity() {
        return ADAPTER.getType(this) + "|" + this.config.writeJson().map(Object::toString).orElse("");
    }

    /**
     * Whether the populated modifier's saved form leaves the config out.
     */
    public boolean voidConfigIfPopulated() {
        return true;
    }

    /**
     * What the modifier rolled; subclasses add their values to the tag.
     */
    public CompoundTag writeState() {
        CompoundTag state = new CompoundTag();
        state.m_128379_("populated", this.populated);
        return state;
    }

    /** Whether the other modifier is of the same kind and rolled the same: same identity and same rolled state. */
    public boolean hasSameRolledState(CardModifier<?> other) {
        return other != null && this.getIdentity().equals(other.getIdentity()) && this.writeState().equals(other.writeState());
    }

    public void readState(CompoundTag state) {
        this.populated = state.m_128471_("populated");
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
        this.config.writeBits(buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
        this.config.readBits(buffer);
    }

    /**
     * An unpopulated modifier writes its config flat; a populated one is marked so and nests the
     * config under "config" unless it voids it.
     */
    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        CompoundTag config = this.config.writeNbt().orElseGet(CompoundTag::new);

        if (!this.populated) {
            config.m_128431_().forEach(key -> nbt.m_128365_(key, Objects.requireNonNull(config.m_128423_(key))));
        } else {
            nbt.m_128379_("populated", true);

            if (!this.voidConfigIfPopulated()) {
                nbt.m_128365_("config", config);
            }
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.populated = nbt.m_128471_("populated");

        if (!this.populated) {
            this.config.readNbt(nbt);
        } else if (nbt.m_128441_("config")) {
            this.config.readNbt(nbt.m_128469_("config"));
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        JsonObject config = this.config.writeJson().orElseGet(JsonObject::new);

        if (!this.populated) {
            config.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
        } else {
            json.addProperty("populated", true);

            if (!this.voidConfigIfPopulated()) {
                json.add("config", config);
            }
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.populated = json.has("populated") && json.get("populated").getAsBoolean();

        if (!this.populated) {
            this.config.readJson(json);
        } else if (json.has("config")) {
            this.config.readJson(json.getAsJsonObject("config"));
        }
    }

    /**
     * Fields shared by every modifier config: none; subclasses add theirs after the super calls.
     */
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        @Override
        public void writeBits(BitBuffer buffer) {
        }

        @Override
        public void readBits(BitBuffer buffer) {
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag());
        }

        @Override
        public void readNbt(CompoundTag nbt) {
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject());
        }

        @Override
        public void readJson(JsonObject json) {
        }
    }

    /**
     * Picks the modifier type by the "type" key, as card/modifiers.json and saved cards name it.
     */
    public static class Adapter extends TypeSupplierAdapter<CardModifier<?>> {
        public Adapter() {
            super("type", true);
            this.register("gear", GearCardModifier.class, GearCardModifier::new);
            this.register("task_loot", TaskLootCardModifier.class, TaskLootCardModifier::new);
            this.register("greed", GreedCardModifier.class, GreedCardModifier::new);
            this.register("missing", MissingCardModifier.class, MissingCardModifier::new);
        }
    }
}
