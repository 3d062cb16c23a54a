/*
 * Turns a learned talent into a gear attribute that grants mana for looted tiles of one group.
 * While unlocked, getGearAttributes yields one MANA_PER_LOOTED_TILE instance built from
 * tileGroupId, displayName, a fixed 1.0 and manaGenerated, and while locked it yields nothing.
 * onTick calls onAddModifiers or onRemoveModifiers on every tick according to isUnlocked, and
 * onAdd and onRemove refresh the snapshot of the source when it is a ServerPlayer. The three
 * fields are serialized after the base data, and each read of them throws when a value is absent.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.custom.loot.ManaPerLootAttribute;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.talent.GearAttributeSkill;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ManaPerLootedContainerTalent extends LearnableSkill implements GearAttributeSkill, TickingSkill {

    /**
     * Passed unchanged into ManaPerLootAttribute as its first argument, with displayName as the
     * second.
     */
    private ResourceLocation tileGroupId;
    private String displayName;

    /**
     * Passed to ManaPerLootAttribute as its last argument and serialized as an int.
     */
    private int manaGenerated;

    public ManaPerLootedContainerTalent(int unlockLevel, int learnPointCost, int regretPointCost, ResourceLocation tileGroupId, String displayName, int manaGenerated) {
        super(unlockLevel, learnPointCost, regretPointCost);

        this.tileGroupId = tileGroupId;
        this.displayName = displayName;

        this.manaGenerated = manaGenerated;
    }

    public ManaPerLootedContainerTalent() {
    }

    /**
     * onAdd and onRemove do the same thing: if the context's source can be seen as a ServerPlayer,
     * refreshSnapshot runs for it, and any other source is ignored.
     */
    @Override
    public void onAdd(SkillContext context) {
        context.getSource().as( ServerPlayer.class )
            .ifPresent( this::refreshSnapshot );
    }

    @Override
    public void onRemove(SkillContext context) {
        context.getSource().as( ServerPlayer.class )
            .ifPresent( this::refreshSnapshot );
    }

    /**
     * Checking on every tick means a change in isUnlocked takes effect on the next tick, whether
     * or not onAdd or onRemove fired.
     */
    @Override
    public void onTick(SkillContext context) {
        if(!this.isUnlocked()) this.onRemoveModifiers(context);
        else this.onAddModifiers(context);
    }

    @Override
    public Stream<VaultGearAttributeInstance<?>> getGearAttributes(SkillContext context) {
        // This check agrees with onTick, which removes modifiers in the same locked state.
        if(!this.isUnlocked())
            return Stream.empty();

        // A new attribute instance is built on each call, so no attribute object is shared between
        // calls.
        return Stream.of(new VaultGearAttributeInstance<>(
                ModGearAttributes.MANA_PER_LOOTED_TILE,
                new ManaPerLootAttribute(
                        this.tileGroupId, this.displayName,
                        1.0F, this.manaGenerated
                )
        ));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Bit order is tileGroupId, displayName, then manaGenerated, and readBits must consume
        // them in exactly that order because the stream carries no keys.
        Adapters.IDENTIFIER.writeBits(this.tileGroupId, buffer);
        Adapters.UTF_8.writeBits(this.displayName, buffer);

        Adapters.INT.writeBits(this.manaGenerated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.tileGroupId = Adapters.IDENTIFIER.readBits(buffer).orElseThrow();
        this.displayName = Adapters.UTF_8.readBits(buffer).orElseThrow();

        this.manaGenerated = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.IDENTIFIER.writeNbt(this.tileGroupId).ifPresent(tag -> nbt.m_128365_("tileGroupId", tag));
            Adapters.UTF_8.writeNbt(this.displayName).ifPresent(tag -> nbt.m_128365_("displayName", tag));

            Adapters.INT.writeNbt(this.manaGenerated).ifPresent(tag -> nbt.m_128365_("manaGenerated", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // Each key must yield a value; an empty adapter result makes orElseThrow throw
        // NoSuchElementException.
        this.tileGroupId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("tileGroupId")).orElseThrow();
        this.displayName = Adapters.UTF_8.readNbt(nbt.m_128423_("displayName")).orElseThrow();

        this.manaGenerated = Adapters.INT.readNbt(nbt.m_128423_("manaGenerated")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.writeJson(this.tileGroupId)
                    .ifPresent(element -> json.add("tileGroupId", element));
            Adapters.UTF_8.writeJson(this.displayName)
                    .ifPresent(element -> json.add("displayName", element));

            Adapters.INT.writeJson(this.manaGenerated)
                    .ifPresent(element -> json.add("manaGenerated", element));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // JSON reads follow the same rule as NBT reads, with no defaults, so a JSON object that
        // lacks any of these three keys fails to load.
        this.tileGroupId = Adapters.IDENTIFIER.readJson(json.get("tileGroupId")).orElseThrow();
        this.displayName = Adapters.UTF_8.readJson(json.get("displayName")).orElseThrow();

        this.manaGenerated = Adapters.INT.readJson(json.get("manaGenerated")).orElseThrow();
    }
}
