/*
 * Trinket item whose effect and identified state live in the stack's attribute gear data. While
 * unidentified, each roll tick picks a weighted random effect from the configured trinkets.
 * tickFinishRoll then sets its uses from that effect's config and marks it identified, announcing
 * the discovery for a server player. Identified stacks take their name, tooltip and curio slot
 * from the effect, and only they can be equipped or pass equip, unequip and worn ticks on to the
 * effect.
 */
package selnenor.vault.item.gear;

import selnenor.vault.config.TrinketConfig;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.item.CuriosGearItem;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BasicItem;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.DiscoveredTrinketsData;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A trinket: one trinket effect, worn in the curio slot its effect names, for a number of vaults.
 * It drops unidentified; identification rolls the effect (weighted by the trinket config) and its
 * uses.
 */
public class TrinketItem extends BasicItem implements IdentifiableItem, CuriosGearItem, ICurioItem, IVaultUsesItem {

    public TrinketItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.GEAR_GROUP).m_41487_(1));
    }

    public static boolean isIdentified(ItemStack stack) {
        // A stack with no state attribute counts as unidentified.
        return AttributeGearData.read(stack).getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED) == VaultGearState.IDENTIFIED;
    }

    public static Optional<TrinketEffect<?>> getTrinket(ItemStack stack) {
        return AttributeGearData.read(stack).getFirstValue(ModGearAttributes.TRINKET_EFFECT);
    }

    /** An identified trinket of the effect, with no uses set. */
    public static ItemStack createBaseTrinket(TrinketEffect<?> effect) {
        ItemStack stack = new ItemStack(ModItems.TRINKET);
        AttributeGearData data = AttributeGearData.read(stack);
        data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.IDENTIFIED);
        data.createOrReplaceAttributeValue(ModGearAttributes.TRINKET_EFFECT, effect);
        data.write(stack);
        return stack;
    }

    /** An identified trinket of the effect with the uses its config rolls. */
    public static ItemStack createRandomTrinket(TrinketEffect<?> effect) {
        ItemStack stack = createBaseTrinket(effect);
        TrinketConfig.Trinket config = effect.getTrinketConfig();
        // With no trinket config the stack is left with no uses set, as createBaseTrinket made it.
        if (config != null) {
            VaultUsesHelper.setUses(stack, config.getRandomUses());
        }
        return stack;
    }

    /** The curio slot the trinket's effect is worn in. */
    public static Optional<String> getSlotIdentifier(ItemStack stack) {
        // Goes from effect to its config to the curio slot; empty when the stack has no effect.
        return getTrinket(stack).map(TrinketEffect::getConfig).map(TrinketEffect.Config::getCuriosSlot);
    }

    @Override
    public boolean isIntendedSlot(ItemStack stack, String slot) {
        // False when the stack has no effect, so it then fits no slot.
        return getSlotIdentifier(stack).map(slot::equals).orElse(false);
    }

    @Override
    public void tickRoll(ItemStack stack, @Nullable Player player) {
        // Rebuilt from the trinket config on every roll tick; keys with no registered effect, and
        // weights of zero or less, are left out.
        WeightedList<TrinketEffect<?>> list = new WeightedList<>();
        ModConfigs.TRINKET.TRINKETS.forEach((key, config) -> {
            TrinketEffect<?> effect = TrinketEffectRegistry.getEffect(key);
            if (effect != null && config.getWeight() > 0) {
                list.add(effect, config.getWeight());
            }
        });
        // If nothing qualifies, the list yields no effect and the stack stays as it was.
        list.getRandom().ifPresent(effect -> {
            AttributeGearData data = AttributeGearData.read(stack);
            data.createOrReplaceAttributeValue(ModGearAttributes.TRINKET_EFFECT, effect);
            data.write(stack);
        });
    }

    @Override
    public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        AttributeGearData data = AttributeGearData.read(stack);
        Optional<TrinketEffect<?>> effect = data.getFirstValue(ModGearAttributes.TRINKET_EFFECT);
        if (effect.isPresent()) {
            TrinketConfig.Trinket config = effect.get().getTrinketConfig();
            if (config != null) {
                VaultUsesHelper.setUses(stack, config.getRandomUses());
            }
            // Re-read after setUses so the final write carries the stack's current data, not the
            // snapshot taken before the uses were set.
            data = AttributeGearData.read(stack);
            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.IDENTIFIED);
        } else {
            // With no effect rolled the stack is marked unidentified, even when identify is true.
            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.UNIDENTIFIED);
        }
        data.write(stack);

        // Discovery is recorded and broadcast only on the server, only when identify is set and an
        // effect was found.
        if (player instanceof ServerPlayer sPlayer && identify && effect.isPresent()) {
            DiscoveredTrinketsData.get(sPlayer.m_183503_().m_142572_()).discoverTrinketAndBroadcast(stack, sPlayer);
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Identification progress is ticked only for server-side players.
        if (entity instanceof ServerPlayer player) {
            this.inventoryIdentificationTick(player, stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return VaultGearHelper.rightClick(level, player, hand, super.m_7203_(level, player, hand));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (!isIdentified(stack)) {
            return super.m_7626_(stack);
        }
        // Uses the config's name in the config's colour; a missing effect or a null config falls
        // back to the default name.
        return getTrinket(stack).map(TrinketEffect::getTrinketConfig)
            .<Component>map(config -> new TextComponent(config.getName()).m_130948_(Style.f_131099_.m_131148_(config.getComponentColor())))
            .orElseGet(() -> super.m_7626_(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Unidentified stacks add nothing to the tooltip.
        if (!isIdentified(stack)) {
            return;
        }
        // Remaining uses are uses minus vaults already used, floored at zero: 5 uses with 2 used
        // vaults show 3, and 3 uses with 5 used show 0.
        int remaining = Math.max(VaultUsesHelper.getUses(stack) - VaultUsesHelper.getUsedVaults(stack).size(), 0);
        tooltip.add(new TextComponent("Uses: ").m_7220_(new TextComponent(String.valueOf(remaining))));
        getTrinket(stack).map(TrinketEffect::getTrinketConfig).ifPresent(config -> {
            for (TextComponent line : MiscUtils.splitDescriptionText(config.getEffectText())) {
                tooltip.add(line.m_130940_(ChatFormatting.GRAY));
            }
        });
        // The slot section needs an effect; the slot's label comes from the Curios translation key
        // for that identifier.
        getSlotIdentifier(stack).ifPresent(slot -> {
            tooltip.add(TextComponent.f_131282_);
            MutableComponent slots = new TranslatableComponent("curios.slot").m_130946_(": ").m_130940_(ChatFormatting.GOLD);
            slots.m_7220_(new TranslatableComponent("curios.identifier." + slot).m_130940_(ChatFormatting.YELLOW));
            tooltip.add(slots);
        });
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Worn ticks, equip and unequip reach the effect only for identified stacks that have one.
        if (isIdentified(stack)) {
            getTrinket(stack).ifPresent(effect -> effect.onWornTick(slotContext.entity(), stack));
        }
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        if (isIdentified(stack)) {
            getTrinket(stack).ifPresent(effect -> effect.onEquip(slotContext.entity(), stack));
        }
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (isIdentified(stack)) {
            getTrinket(stack).ifPresent(effect -> effect.onUnEquip(slotContext.entity(), stack));
        }
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Needs both the identified state and a matching slot, so an unidentified trinket cannot
        // be put on.
        return isIdentified(stack) && this.isIntendedSlot(stack, slotContext.identifier());
    }

    @Override
    public boolean isStackIdentified(ItemStack stack) {
        return isIdentified(stack);
    }

    @Override
    public VaultGearState getState(ItemStack stack) {
        // Same default as isIdentified: no state attribute means unidentified.
        return AttributeGearData.read(stack).getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED);
    }
}
