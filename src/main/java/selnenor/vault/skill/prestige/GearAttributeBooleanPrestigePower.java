/*
 * Grants one boolean gear attribute while the power is unlocked, acting both as a gear-attribute
 * source and as a ticking skill. Each tick checks the unlocked state and applies or withdraws the
 * modifiers through onAddModifiers and onRemoveModifiers. Adding or removing the skill refreshes
 * the snapshot, for server players only. getGearAttributes exposes the same attribute and value as
 * a single-element stream under the same canApply test. Attribute and value are serialized after
 * the parent's fields, and unlike the numeric powers, reads throw when either is missing rather
 * than using a default.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.talent.GearAttributeSkill;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class GearAttributeBooleanPrestigePower
    extends PrestigePower
    implements GearAttributeSkill, TickingSkill {

    private VaultGearAttribute<?> attribute;
    private boolean value;

    public GearAttributeBooleanPrestigePower(
        int unlockLevel,
        int learnPointCost,
        int learnKnowledgeCost,
        int regretPointCost,
        VaultGearAttribute<?> attribute,
        boolean value
    ) {
        super(unlockLevel, learnPointCost, learnKnowledgeCost, regretPointCost);
        this.attribute = attribute;
        this.value = value;
    }

    /**
     * Leaves attribute null and value false until one of the read methods fills them.
     */
    public GearAttributeBooleanPrestigePower() {
        super();
    }

    public VaultGearAttribute<?> getAttribute() {
        return attribute;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Returns the unlocked state only; the context is not consulted.
     */
    public boolean canApply(SkillContext context) {
        return this.isUnlocked();
    }

    @Override
    public void onAdd(SkillContext context) {
        // Non-player sources yield an empty Optional, so nothing is refreshed for them.
        context.getSource().as(ServerPlayer.class).ifPresent(this::refreshSnapshot);
    }

    @Override
    public void onRemove(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(this::refreshSnapshot);
    }

    @Override
    public void onTick(SkillContext context) {
        // A locked power withdraws its modifiers on every tick, so relocking takes effect by the
        // next tick.
        if (!this.isUnlocked()) {
            onRemoveModifiers(context);
            return;
        }

        if (canApply(context)) {
            onAddModifiers(context);
        } else {
            onRemoveModifiers(context);
        }
    }

    @Override
    public Stream<VaultGearAttributeInstance<?>> getGearAttributes(SkillContext context) {
        // The boolean is boxed and paired with the attribute through
        // VaultGearAttributeInstance.cast, giving one instance when applicable and an empty stream
        // otherwise.
        return this.canApply(context)
            ?
            Stream.of(VaultGearAttributeInstance.cast(getAttribute(), getValue()))
            : Stream.empty();
    }

    // Serialization

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.GEAR_ATTRIBUTE.writeBits(attribute, buffer);
        Adapters.BOOLEAN.writeBits(value, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Optional.orElseThrow with no argument raises NoSuchElementException when the buffer
        // yields no attribute or boolean.
        attribute = Adapters.GEAR_ATTRIBUTE.readBits(buffer).orElseThrow();
        value = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.GEAR_ATTRIBUTE
                .writeNbt(attribute)
                .ifPresent(tag -> nbt.m_128365_("attribute", tag));
            Adapters.BOOLEAN
                .writeNbt(value)
                .ifPresent(tag -> nbt.m_128365_("value", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An unresolved attribute fails with an IllegalStateException that includes the whole
        // compound text, pointing at the offending entry.
        attribute = Adapters.GEAR_ATTRIBUTE
            .readNbt(nbt.m_128423_("attribute"))
            .orElseThrow(() -> new IllegalStateException("Unknown attribute in " + nbt));
        value = Adapters.BOOLEAN.readNbt(nbt.m_128423_("value")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.GEAR_ATTRIBUTE
                .writeJson(attribute)
                .ifPresent(element -> json.add("attribute", element));
            Adapters.BOOLEAN
                .writeJson(value)
                .ifPresent(element -> json.add("value", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        attribute = Adapters.GEAR_ATTRIBUTE
            .readJson(json.get("attribute"))
            .orElseThrow(() -> new IllegalStateException("Unknown attribute in " + json));
        value = Adapters.BOOLEAN.readJson(json.get("value")).orElseThrow();
    }
}
