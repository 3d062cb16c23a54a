/*
 * After chest loot is generated in this vault's world, it replaces each gear item with its
 * recycler outputs. Ignored items, items that still have no gear data after instant
 * identification, and legendary items stay as they are. If anything was scrapped and the result
 * exceeds 27 stacks, the stacks are merged, split back to stack limits and shuffled. The chest's
 * loot list is then rewritten in place.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AutoScrapGearModifier extends VaultModifier<AutoScrapGearModifier.Properties> {

    public AutoScrapGearModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.CHEST_LOOT_GENERATION.post().register(context.getUUID(), data -> {
            if (data.getTileEntity().m_58904_() != world)
                return;

            // Built in the original loot order, with each scrapped item's outputs taking its
            // place.
            List<ItemStack> newItems = new ArrayList<>();
            Iterator<ItemStack> iterator = data.getLoot().iterator();
            boolean hasScrapped = false;
            while (iterator.hasNext()) {
                ItemStack itemBase = iterator.next();

                List<ItemStack> outputs = this.scrapGear(data.getPlayer(), itemBase);

                if (outputs != null) {
                    newItems.addAll(outputs);
                    // scrapGear returns List.of(stack) for kept gear, so an identity check tells
                    // kept items from scrapped ones; an empty output list also counts as scrapped.
                    hasScrapped |= outputs.size() != 1 || outputs.get(0) != itemBase;
                } else {
                    newItems.add(itemBase);
                }
            }

            // Example: 20 stacks each scrapped into 2 outputs gives 40 > 27, so merging and
            // shuffling run; at 27 or fewer, or with nothing scrapped, the order is left as built.
            if (newItems.size() > 27 && hasScrapped) {
                newItems = MiscUtils.mergeItemStacks(newItems);
                newItems = MiscUtils.splitAndLimitStackSize(newItems);
                Collections.shuffle(newItems);
            }

            // Clearing and refilling the event's own list, rather than swapping it, is what makes
            // the new loot visible to whoever holds that list.
            data.getLoot().clear();
            data.getLoot().addAll(newItems);
        });
    }

    /**
     * Returns null for non-gear or ignored items, a single-element list holding the same stack for
     * gear kept whole, or up to three non-empty recycler outputs, which may be none.
     */
    private List<ItemStack> scrapGear(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem gearItem) || properties.isIgnored(gearItem.getItem())) {
            return null;
        }

        // Identification runs before the data checks below, which read the data it may add.
        gearItem.instantIdentify(player, stack);

        if (!VaultGearData.hasData(stack))
            return List.of(stack);

        // Legendary if the attribute merges to true or any modifier carries the LEGENDARY affix
        // category; such gear is never scrapped.
        boolean isLegendary =
                VaultGearData.read(stack).get(ModGearAttributes.IS_LEGENDARY, VaultGearAttributeTypeMerger.anyTrue())
                        || !VaultGearData.read(stack).getModifiersFulfilling(m -> m.getCategories().contains(VaultGearModifier.AffixCategory.LEGENDARY)).isEmpty();

        if (isLegendary)
            return List.of(stack);

        VaultRecyclerConfig.RecyclerOutput output = gearItem.getOutput(stack);

        List<ItemStack> results = new ArrayList<>();
        // All three outputs are generated with 0.0F and SCRAPPY rarity; empty stacks among them
        // are dropped below.
        ItemStack mainOutput = output.generateMainOutput(0.0F);
        ItemStack extraOutput1 = output.generateExtraOutput1(stack, 0.0F, VaultGearRarity.SCRAPPY, false, false);
        ItemStack extraOutput2 = output.generateExtraOutput2(stack, 0.0F, VaultGearRarity.SCRAPPY, false, false);

        if (!mainOutput.m_41619_()) {
            results.add(mainOutput);
        }

        if (!extraOutput1.m_41619_()) {
            results.add(extraOutput1);
        }

        if (!extraOutput2.m_41619_()) {
            results.add(extraOutput2);
        }

        return results;
    }

    public static class Properties {
        @Expose
        @Getter
        private List<Item> ignoredItems;

        public Properties(List<Item> ignoredItems) {
            this.ignoredItems = ignoredItems;
        }

        /**
         * A null list ignores nothing.
         */
        public boolean isIgnored(Item item) {
            return ignoredItems != null && ignoredItems.contains(item);
        }
    }
}
