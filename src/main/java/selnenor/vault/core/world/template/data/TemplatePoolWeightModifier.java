/*
 * Adjusts a template pool weight by a multiplier and an addition, but only when a context is given
 * and every stored condition accepts it. The modifier can be built by chaining addCondition and
 * the setters, copied deeply, and saved to or loaded from JSON, NBT or a bit buffer. Each reader
 * replaces all state and falls back to addition 0 and multiplier 1, so a modifier read from
 * missing fields leaves weights unchanged.
 */
package selnenor.vault.core.world.template.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.condition.TemplatePoolCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class TemplatePoolWeightModifier implements ISerializable<CompoundTag, JsonObject> {

    /**
     * With no conditions the modifier applies to every non-null context.
     */
    private final List<TemplatePoolCondition> conditions = new ArrayList<>();
    private double addition;
    /**
     * The defaults of 0 and 1 make a new modifier return the weight unchanged.
     */
    private double multiplier = 1;

    /**
     * Null conditions are ignored rather than stored.
     */
    public TemplatePoolWeightModifier addCondition(TemplatePoolCondition condition) {
        if (condition != null) {
            this.conditions.add(condition);
        }
        return this;
    }

    public TemplatePoolWeightModifier setAddition(double addition) {
        this.addition = addition;
        return this;
    }

    public TemplatePoolWeightModifier setMultiplier(double multiplier) {
        this.multiplier = multiplier;
        return this;
    }

    /**
     * Without a context, conditions cannot be tested, so the weight is returned unchanged.
     */
    public double apply(double weight, @Nullable TemplatePoolContext context) {
        if (context == null) {
            return weight;
        }

        // All conditions must pass; the first failing one returns the original weight, without the
        // multiplier or addition.
        for (TemplatePoolCondition condition : this.conditions) {
            if (!condition.test(context)) {
                return weight;
            }
        }

        double result = weight * this.multiplier + this.addition;
        // The result is never negative: weight 10, multiplier 0.5 and addition -8 give 5 - 8 = -3,
        // which becomes 0.
        return Math.max(result, 0);
    }

    /**
     * Each condition is copied through its own copy, so later changes to the copy's conditions do
     * not reach this instance.
     */
    public TemplatePoolWeightModifier copy() {
        TemplatePoolWeightModifier copy = new TemplatePoolWeightModifier();
        copy.addition = this.addition;
        copy.multiplier = this.multiplier;

        for (TemplatePoolCondition condition : this.conditions) {
            copy.conditions.add(condition.copy());
        }

        return copy;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.DOUBLE.writeJson(this.addition).ifPresent(tag -> json.add("addition", tag));
        Adapters.DOUBLE.writeJson(this.multiplier).ifPresent(tag -> json.add("multiplier", tag));

        // The conditions key is left out when there are none; readJson then leaves the cleared
        // list empty.
        if (!this.conditions.isEmpty()) {
            JsonArray array = new JsonArray();

            for (TemplatePoolCondition condition : this.conditions) {
                TemplatePoolCondition.ADAPTER.writeJson(condition).ifPresent(array::add);
            }

            json.add("conditions", array);
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Missing or unreadable values fall back to the neutral 0 and 1.
        this.addition = Adapters.DOUBLE.readJson(json.get("addition")).orElse(0D);
        this.multiplier = Adapters.DOUBLE.readJson(json.get("multiplier")).orElse(1D);
        // Cleared so that reading replaces the conditions instead of adding to them.
        this.conditions.clear();

        if (json.has("conditions")) {
            JsonArray array = json.getAsJsonArray("conditions");

            for (int i = 0; i < array.size(); i++) {
                // Entries the adapter cannot read are skipped, so the list can end up shorter than
                // the array.
                TemplatePoolCondition.ADAPTER.readJson(array.get(i)).ifPresent(this.conditions::add);
            }
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        Adapters.DOUBLE.writeNbt(this.addition).ifPresent(t -> tag.m_128365_("addition", t));
        Adapters.DOUBLE.writeNbt(this.multiplier).ifPresent(t -> tag.m_128365_("multiplier", t));

        if (!this.conditions.isEmpty()) {
            ListTag list = new ListTag();

            for (TemplatePoolCondition condition : this.conditions) {
                list.add(TemplatePoolCondition.ADAPTER.writeNbt(condition).orElse(null));
            }

            tag.m_128365_("conditions", list);
        }

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.addition = Adapters.DOUBLE.readNbt(nbt.m_128423_("addition")).orElse(0D);
        this.multiplier = Adapters.DOUBLE.readNbt(nbt.m_128423_("multiplier")).orElse(1D);
        this.conditions.clear();

        // As in JSON, an absent conditions entry leaves the cleared list empty.
        if (nbt.m_128441_("conditions")) {
            ListTag list = nbt.m_128437_("conditions", 10);

            for (int i = 0; i < list.size(); i++) {
                TemplatePoolCondition.ADAPTER.readNbt(list.m_128728_(i)).ifPresent(this.conditions::add);
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The field order here (addition, multiplier, count, then each condition) must match
        // readBits exactly, because the buffer has no keys.
        Adapters.DOUBLE.writeBits(this.addition, buffer);
        Adapters.DOUBLE.writeBits(this.multiplier, buffer);

        Adapters.INT_SEGMENTED_7.writeBits(this.conditions.size(), buffer);
        for (TemplatePoolCondition condition : this.conditions) {
            TemplatePoolCondition.ADAPTER.writeBits(condition, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.addition = Adapters.DOUBLE.readBits(buffer).orElse(0D);
        this.multiplier = Adapters.DOUBLE.readBits(buffer).orElse(1D);
        this.conditions.clear();

        // The count written by writeBits says how many conditions to read; a missing count reads
        // as zero.
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        for (int i = 0; i < size; i++) {
            TemplatePoolCondition.ADAPTER.readBits(buffer).ifPresent(this.conditions::add);
        }
    }
}
