// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.ArmorItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    private static final UUID[] ARMOR_MODIFIER_UUID_PER_SLOT = {UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"), UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"),
            UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"), UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150")};
    protected final EquipmentSlot f_40377_;
    private final int defense;
    private final float toughness;
    protected final float f_40378_;
    protected final ArmorMaterial f_40379_;
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public ArmorItem(ArmorMaterial material, EquipmentSlot slot, Item.Properties properties) {
        super(properties.m_41499_(material.m_7366_(slot)));
        this.f_40379_ = material;
        this.f_40377_ = slot;
        this.defense = material.m_7365_(slot);
        this.toughness = material.m_6651_();
        this.f_40378_ = material.m_6649_();
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        UUID uuid = ARMOR_MODIFIER_UUID_PER_SLOT[slot.m_20749_()];
        builder.put(Attributes.f_22284_, new AttributeModifier(uuid, "Armor modifier", this.defense, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22285_, new AttributeModifier(uuid, "Armor toughness", this.toughness, AttributeModifier.Operation.ADDITION));
        if (this.f_40378_ > 0.0F) {
            builder.put(Attributes.f_22278_, new AttributeModifier(uuid, "Armor knockback resistance", this.f_40378_, AttributeModifier.Operation.ADDITION));
        }
        // Minecraft's constructor also registers a dispenser behaviour that puts the armour on a
        // nearby entity; this stub registers none.
        this.defaultModifiers = builder.build();
    }

    public EquipmentSlot m_40402_() {
        return this.f_40377_;
    }

    @Override
    public int m_6473_() {
        return this.f_40379_.m_6646_();
    }

    public ArmorMaterial m_40401_() {
        return this.f_40379_;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return this.f_40379_.m_6230_().test(repair) || super.m_6832_(stack, repair);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == this.f_40377_ ? this.defaultModifiers : super.m_7167_(slot);
    }

    public int m_40404_() {
        return this.defense;
    }

    public float m_40405_() {
        return this.toughness;
    }

    /** use: the armour goes on into its slot when that is empty, and leaves the hand */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        EquipmentSlot slot = net.minecraft.world.entity.Mob.m_147233_(stack);
        if (!player.m_6844_(slot).m_41619_()) {
            return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
        }
        player.m_8061_(slot, stack.m_41777_());
        if (!level.m_5776_()) {
            player.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(this));
        }
        stack.m_41764_(0);
        return net.minecraft.world.InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return this.f_40377_;
    }
}
