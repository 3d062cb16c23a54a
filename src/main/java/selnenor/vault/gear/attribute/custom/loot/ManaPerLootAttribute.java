/*
 * Grants the wearer a fixed amount of mana, with a chance, whenever a tile of the inherited group
 * is looted. trigger draws from the supplied random source and adds the mana through
 * Mana.increase. The type writes the group id, display name, chance and mana in that order in
 * every form. The Reader prints only the mana amount and the group's display name.
 */
package selnenor.vault.gear.attribute.custom.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.IdentityObjectGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Mana given to the wearer, with a chance, each time a tile of the group is looted (the
 * mana-per-looted-container talent hands it out with a chance of 1).
 */
public class ManaPerLootAttribute extends LootTriggerAttribute {
    /**
     * Compared against a random draw in trigger; the Reader never shows it.
     */
    private final float chance;
    private final int mana;

    public ManaPerLootAttribute(ResourceLocation tileGroupId, String displayName, float chance, int mana) {
        super(tileGroupId, displayName);
        this.chance = chance;
        this.mana = mana;
    }

    @Override
    public void trigger(BlockEntity tile, RandomSource random, ServerPlayer player) {
        // The comparison is strictly below: mana is added only when the draw is less than the
        // chance, so a higher chance makes the grant more frequent.
        if (random.nextFloat() < this.chance) {
            Mana.increase(player, ManaAction.POSITIVE_GAME_MECHANIC, this.mana);
        }
    }

    public static VaultGearAttributeType<ManaPerLootAttribute> type() {
        VaultGearAttributeType<ResourceLocation> ids = VaultGearAttributeType.identifierType();
        VaultGearAttributeType<String> strings = VaultGearAttributeType.stringType();
        // The arguments follow the order of VaultGearAttributeType.of. The group id and display
        // name come from LootTriggerAttribute's getters, and each reader takes fields in the order
        // its writer puts them.
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    ids.writeValue(buf, value.getTileGroupId());
                    strings.writeValue(buf, value.getDisplayName());
                    buf.writeFloat(value.chance);
                    buf.writeInt(value.mana);
                },
                buf -> {
                    ResourceLocation group = ids.readValue(buf);
                    String name = strings.readValue(buf);
                    float chance = buf.readFloat();
                    return new ManaPerLootAttribute(group, name, chance, buf.readInt());
                },
                (buf, value) -> {
                    ids.netWrite(buf, value.getTileGroupId());
                    strings.netWrite(buf, value.getDisplayName());
                    buf.writeFloat(value.chance);
                    buf.writeInt(value.mana);
                },
                buf -> {
                    ResourceLocation group = ids.netRead(buf);
                    String name = strings.netRead(buf);
                    float chance = buf.readFloat();
                    return new ManaPerLootAttribute(group, name, chance, buf.readInt());
                },
                value -> {
                    // JSON output only; no JSON reader is passed to the type.
                    JsonObject object = new JsonObject();
                    object.addProperty("tileGroupId", value.getTileGroupId().toString());
                    object.addProperty("displayName", value.getDisplayName());
                    object.addProperty("chance", value.chance);
                    object.addProperty("mana", value.mana);
                    return object;
                },
                tag -> {
                    CompoundTag nbt = (CompoundTag) tag;
                    // Reads the same four keys that the NBT writer below puts down, parsing the
                    // group id back with ResourceLocation.parse.
                    return new ManaPerLootAttribute(ResourceLocation.parse(nbt.m_128461_("tileGroupId")), nbt.m_128461_("displayName"),
                            nbt.m_128457_("chance"), nbt.m_128451_("mana"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("tileGroupId", value.getTileGroupId().toString());
                    nbt.m_128359_("displayName", value.getDisplayName());
                    nbt.m_128350_("chance", value.chance);
                    nbt.m_128405_("mana", value.mana);
                    return nbt;
                });
    }

    /** Given by talents as it is, never rolled. */
    public static IdentityObjectGenerator<ManaPerLootAttribute> generator() {
        return new IdentityObjectGenerator<>();
    }

    public static Reader reader() {
        return new Reader();
    }

    /** "+5 Mana per looted Wooden Chest". */
    public static class Reader extends VaultGearModifierReader<ManaPerLootAttribute> {
        public Reader() {
            super("Mana", 0x63CBBC);
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<ManaPerLootAttribute> instance, VaultGearModifier.AffixType type) {
            ManaPerLootAttribute value = instance.getValue();
            // The prefix is always requested with true, so the amount reads as a gain.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(true).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(value).m_130948_(this.getValueStyle()))
                    .m_130946_(" " + this.getModifierName() + " per looted " + value.getDisplayName())
                    .m_6270_(this.getColoredTextStyle());
        }

        @Override
        public MutableComponent getValueDisplay(ManaPerLootAttribute value) {
            // Shows the raw integer amount; the chance does not appear on the line.
            return new TextComponent(String.valueOf(value.mana));
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<ManaPerLootAttribute> instance, VaultGearModifier.AffixType type) {
            ManaPerLootAttribute value = instance.getValue();
            // Holds the same three parts as getDisplay, as plain strings in the same order.
            out.add(type.getAffixPrefix(true));
            out.add(String.valueOf(value.mana));
            out.add(" " + this.getModifierName() + " per looted " + value.getDisplayName());
        }
    }
}
