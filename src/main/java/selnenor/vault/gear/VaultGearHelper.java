/*
 * Helpers shared by vault gear items. getModifiers turns the gear's summed stat attributes into
 * vanilla attribute modifiers, giving each a name-based id derived from the piece's identifier and
 * the stat's registry name. The remaining methods decide how the item looks and acts: its display
 * name by identification state, identification on right click on the server, whether a swap plays
 * the reequip animation, and giving gear a default roll pool when it has none.
 */
package selnenor.vault.gear;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

/**
 * What vault gear items share: their name, the vanilla attribute modifiers their gear attributes
 * stand for, identification by right click, and the reequip animation.
 */
public class VaultGearHelper {
    /**
     * The gear's stats that vanilla attributes carry, as modifiers with ids fixed per piece and stat
     * (so the piece's stat replaces itself, and stacks with the same stat on another piece).
     */
    public static Multimap<Attribute, AttributeModifier> getModifiers(AttributeGearData data) {
        // Each gear stat becomes at most one modifier. ATTACK_SPEED and ATTACK_SPEED_PERCENT both
        // land on the attack speed attribute, with different operations and, because their
        // registry names differ, different ids.
        Multimap<Attribute, AttributeModifier> modifiers = HashMultimap.create();
        addFloat(modifiers, data, ModGearAttributes.HEALTH, Attributes.f_22276_, AttributeModifier.Operation.ADDITION);
        addFloat(modifiers, data, ModGearAttributes.ATTACK_DAMAGE, Attributes.f_22281_, AttributeModifier.Operation.ADDITION);
        addFloat(modifiers, data, ModGearAttributes.ATTACK_SPEED, Attributes.f_22283_, AttributeModifier.Operation.ADDITION);
        // MULTIPLY_BASE scales the base value: a summed 0.1 adds 10% of the player's base movement
        // speed.
        addFloat(modifiers, data, ModGearAttributes.MOVEMENT_SPEED, Attributes.f_22279_, AttributeModifier.Operation.MULTIPLY_BASE);
        addFloat(modifiers, data, ModGearAttributes.ATTACK_SPEED_PERCENT, Attributes.f_22283_, AttributeModifier.Operation.MULTIPLY_BASE);
        addFloat(modifiers, data, ModGearAttributes.KNOCKBACK_RESISTANCE, Attributes.f_22278_, AttributeModifier.Operation.ADDITION);
        addFloat(modifiers, data, ModGearAttributes.REACH, ForgeMod.REACH_DISTANCE.get(), AttributeModifier.Operation.ADDITION);
        // Armor sums as an int, so it is handled apart from the float stats.
        int armor = data.get(ModGearAttributes.ARMOR, VaultGearAttributeTypeMerger.intSum());
        if (armor != 0) {
            modifiers.put(Attributes.f_22284_, modifierOf(data, ModGearAttributes.ARMOR, armor, AttributeModifier.Operation.ADDITION));
        }
        return modifiers;
    }

    private static void addFloat(Multimap<Attribute, AttributeModifier> modifiers, AttributeGearData data, VaultGearAttribute<Float> gearAttribute,
                                 Attribute attribute, AttributeModifier.Operation operation) {
        float value = data.get(gearAttribute, VaultGearAttributeTypeMerger.floatSum());
        // A stat summing to exactly zero adds no modifier at all.
        if (value != 0.0F) {
            modifiers.put(attribute, modifierOf(data, gearAttribute, value, operation));
        }
    }

    private static AttributeModifier modifierOf(AttributeGearData data, VaultGearAttribute<?> gearAttribute, double amount, AttributeModifier.Operation operation) {
        String name = String.valueOf(gearAttribute.getRegistryName());
        // A name-based UUID, so the same piece identifier and stat always give the same id on
        // every call.
        UUID id = UUID.nameUUIDFromBytes(("vault_gear:" + data.getIdentifier() + name).getBytes(StandardCharsets.UTF_8));
        return new AttributeModifier(id, name, amount, operation);
    }

    /**
     * Identified gear may carry its own name; unidentified gear reads as such.
     */
    public static Component getDisplayName(ItemStack stack, Component defaultName) {
        // Stacks without gear data keep the name they were given.
        if (!AttributeGearData.hasData(stack)) {
            return defaultName;
        }
        VaultGearData data = VaultGearData.read(stack);
        if (data.getState() == VaultGearState.UNIDENTIFIED) {
            return new TextComponent("Unidentified ").m_7220_(defaultName);
        }
        // A custom name keeps the default name's style, recolored to the rarity's color; without
        // one the default name is used.
        return data.getFirstValue(ModGearAttributes.GEAR_NAME)
                .<Component>map(name -> new TextComponent(name).m_6270_(defaultName.m_7383_().m_131148_(data.getRarity().getColor())))
                .orElse(defaultName);
    }

    /**
     * A right click identifies gear that waits for it; otherwise the item's own action happens.
     */
    public static InteractionResultHolder<ItemStack> rightClick(Level level, Player player, InteractionHand hand, InteractionResultHolder<ItemStack> defaultAction) {
        ItemStack stack = player.m_21120_(hand);
        if (GearIdentify.waitsForRightClick(stack)) {
            // Identification happens only on the server, but both sides return the stack rather
            // than the item's default action.
            if (!level.m_5776_()) {
                GearIdentify.identifyInHand(player, hand);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        return defaultAction;
    }

    /**
     * The same piece of gear changing its data (durability, rolls) plays no reequip animation.
     */
    public static boolean shouldPlayGearReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Moving to another slot or swapping to a different item always animates.
        if (slotChanged || oldStack.m_41720_() != newStack.m_41720_()) {
            return true;
        }
        // For the same item, only a different gear UUID counts as a new piece.
        return !VaultGearData.readUUID(oldStack).equals(VaultGearData.readUUID(newStack));
    }

    /**
     * Gear without a roll pool gets the default one.
     */
    public static void initializeGearRollType(ItemStack stack, Player player) {
        if (!(stack.m_41720_() instanceof VaultGearItem) || ModConfigs.VAULT_GEAR_TYPE_CONFIG == null) {
            return;
        }
        VaultGearData data = VaultGearData.read(stack);
        // An existing roll type is left alone, and the stack is only rewritten when one is added.
        if (!data.hasAttribute(ModGearAttributes.GEAR_ROLL_TYPE)) {
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, ModConfigs.VAULT_GEAR_TYPE_CONFIG.getDefaultRoll().getName());
            data.write(stack);
        }
    }
}
