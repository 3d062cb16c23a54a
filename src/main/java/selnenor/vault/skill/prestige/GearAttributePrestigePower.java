/*
 * Applies a single numeric gear attribute, stored as a double, to its holder while the power is
 * unlocked and prestige powers are not disabled for the player. On each tick call, onTick adds
 * modifiers through onAddModifiers when the checks pass and withdraws them through
 * onRemoveModifiers when any check fails. onAdd and onRemove refresh the server player's snapshot.
 * getGearAttributes reports the attribute and value as one instance under the same canApply test.
 * Attribute and value are serialized after the parent's fields and must be present on every read,
 * or the read throws.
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
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.source.EntitySkillSource;
import selnenor.vault.skill.talent.GearAttributeSkill;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class GearAttributePrestigePower
    extends PrestigePower
    implements GearAttributeSkill, TickingSkill {

    /**
     * Stays null after the no-argument constructor until a read method sets it. Subclasses built
     * only through that constructor, such as ChampionDamagePrestigePower, get it solely from those
     * reads.
     */
    private VaultGearAttribute<?> attribute;
    private double value;

    public GearAttributePrestigePower(
        int unlockLevel,
        int learnPointCost,
        int learnKnowledgeCost,
        int regretPointCost,
        VaultGearAttribute<?> attribute,
        double value
    ) {
        super(unlockLevel, learnPointCost, learnKnowledgeCost, regretPointCost);
        this.attribute = attribute;
        this.value = value;
    }

    public GearAttributePrestigePower() {
        super();
    }

    public VaultGearAttribute<?> getAttribute() {
        return attribute;
    }

    public double getValue() {
        return value;
    }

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
        // The disable check runs first and only for entity sources. A source that is not a player
        // maps to false, so only players can have the power switched off here.
        if (context.getSource() instanceof EntitySkillSource entitySkillSource) {
            boolean disabled = entitySkillSource.as(Player.class).map(PrestigeHelper::arePrestigePowersDisabled).orElse(false);
            if (disabled) {
                onRemoveModifiers(context);
                return;
            }
        }

        // Reached only when powers are not disabled; a locked power still strips its modifiers on
        // each tick.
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
        // For example, an attribute with value 0.15 yields one instance carrying 0.15 while
        // unlocked, and an empty stream once locked.
        return this.canApply(context)
            ? Stream.of(VaultGearAttributeInstance.cast(getAttribute(), getValue()))
            : Stream.empty();
    }

    // Serialization

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.GEAR_ATTRIBUTE.writeBits(attribute, buffer);
        Adapters.DOUBLE.writeBits(value, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Reads consume attribute and then value, in the order writeBits emitted them; a missing
        // entry throws NoSuchElementException.
        attribute = Adapters.GEAR_ATTRIBUTE.readBits(buffer).orElseThrow();
        value = Adapters.DOUBLE.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.GEAR_ATTRIBUTE
                .writeNbt(attribute)
                .ifPresent(tag -> nbt.m_128365_("attribute", tag));
            Adapters.DOUBLE
                .writeNbt(value)
                .ifPresent(tag -> nbt.m_128365_("value", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An attribute the adapter cannot resolve fails with an IllegalStateException quoting the
        // compound, while a missing value throws NoSuchElementException.
        attribute = Adapters.GEAR_ATTRIBUTE
            .readNbt(nbt.m_128423_("attribute"))
            .orElseThrow(() -> new IllegalStateException("Unknown attribute in " + nbt));
        value = Adapters.DOUBLE.readNbt(nbt.m_128423_("value")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.GEAR_ATTRIBUTE
                .writeJson(attribute)
                .ifPresent(element -> json.add("attribute", element));
            Adapters.DOUBLE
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
        value = Adapters.DOUBLE.readJson(json.get("value")).orElseThrow();
    }
}
