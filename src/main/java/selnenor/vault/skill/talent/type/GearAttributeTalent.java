/*
 * Gives one gear attribute at a fixed value while canApply holds, which by default means while the
 * talent is unlocked. Each tick checks canApply and reports to the applied-players tracking in
 * GearAttributeSkill, and that tracking rebuilds the player's snapshot only when the state flips.
 * Learning or unlearning rebuilds it at once through onAdd and onRemove. The snapshot then reads
 * the attribute through getGearAttributes, whose number comes from getAttributeValue.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.talent.GearAttributeSkill;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A talent that gives one gear attribute with a fixed value while it applies (by default, while it
 * is learned).
 */
public class GearAttributeTalent extends LearnableSkill implements GearAttributeSkill, TickingSkill {

    private VaultGearAttribute<?> attribute;
    private double value;

    public GearAttributeTalent(int unlockLevel, int learnPointCost, int regretPointCost, VaultGearAttribute<?> attribute, double value) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.attribute = attribute;
        this.value = value;
    }

    public GearAttributeTalent() {
    }

    public VaultGearAttribute<?> getAttribute() {
        return this.attribute;
    }

    public double getValue() {
        return this.value;
    }

    /**
     * Subclasses override this to add conditions. Both onTick and getGearAttributes consult it, so
     * what is tracked and what is reported stay in step.
     */
    public boolean canApply(SkillContext context) {
        return this.isUnlocked();
    }

    @Override
    public void onAdd(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(this::refreshSnapshot);
    }

    @Override
    public void onRemove(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(this::refreshSnapshot);
    }

    @Override
    public void onTick(SkillContext context) {
        // Runs every tick, but the add and remove calls rebuild the snapshot only when the
        // player's UUID is newly added to or removed from the tracked set. A steady state
        // therefore costs no rebuilds.
        if (this.canApply(context)) {
            this.onAddModifiers(context);
        } else {
            this.onRemoveModifiers(context);
        }
    }

    @Override
    public Stream<VaultGearAttributeInstance<?>> getGearAttributes(SkillContext context) {
        // An attribute left null, as after the no-argument constructor before any read, yields an
        // empty stream rather than an instance.
        return this.attribute != null && this.canApply(context)
                ? Stream.of(VaultGearAttributeInstance.cast(this.attribute, this.getAttributeValue(context)))
                : Stream.empty();
    }

    /**
     * The value given; subclasses may scale it.
     */
    protected double getAttributeValue(SkillContext context) {
        return this.value;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The attribute goes before the value; readBits must follow the same order.
        Adapters.GEAR_ATTRIBUTE.writeBits(this.attribute, buffer);
        Adapters.DOUBLE.writeBits(this.value, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Unlike the single-field skills, a missing attribute or value throws
        // NoSuchElementException instead of defaulting to zero.
        this.attribute = Adapters.GEAR_ATTRIBUTE.readBits(buffer).orElseThrow();
        this.value = Adapters.DOUBLE.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Each key is written only when its adapter yields a tag.
            Adapters.GEAR_ATTRIBUTE.writeNbt(this.attribute).ifPresent(tag -> nbt.m_128365_("attribute", tag));
            Adapters.DOUBLE.writeNbt(this.value).ifPresent(tag -> nbt.m_128365_("value", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An attribute the adapter cannot resolve fails with an IllegalStateException whose
        // message includes the whole compound, which shows the bad entry.
        this.attribute = Adapters.GEAR_ATTRIBUTE.readNbt(nbt.m_128423_("attribute"))
                .orElseThrow(() -> new IllegalStateException("Unknown attribute in " + nbt));
        this.value = Adapters.DOUBLE.readNbt(nbt.m_128423_("value")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.GEAR_ATTRIBUTE.writeJson(this.attribute).ifPresent(element -> json.add("attribute", element));
            Adapters.DOUBLE.writeJson(this.value).ifPresent(element -> json.add("value", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // JSON fails the same way, with the whole object in the message; a missing value throws
        // NoSuchElementException.
        this.attribute = Adapters.GEAR_ATTRIBUTE.readJson(json.get("attribute"))
                .orElseThrow(() -> new IllegalStateException("Unknown attribute in " + json));
        this.value = Adapters.DOUBLE.readJson(json.get("value")).orElseThrow();
    }
}
