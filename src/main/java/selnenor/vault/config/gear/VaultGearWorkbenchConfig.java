package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.init.ModItems;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What the modifier workbench can craft onto one kind of gear: one file per gear item under
 * gear/workbench, each listing modifiers with the vault level they unlock at and their cost. Gear
 * without a file cannot go into the workbench.
 */
public class VaultGearWorkbenchConfig extends Config {

    private static final Map<Item, VaultGearWorkbenchConfig> CONFIGS = new LinkedHashMap<>();

    private Item gearItem;

    @Expose
    private List<CraftableModifier> craftableModifiers;

    public VaultGearWorkbenchConfig(Item gearItem) {
        this.gearItem = gearItem;
    }

    /** Reads the file of every workbench gear item, replacing the configs read before. */
    public static void registerConfigs() {
        Map<Item, VaultGearWorkbenchConfig> configs = new LinkedHashMap<>();
        for (Item item : List.of(ModItems.SWORD, ModItems.AXE, ModItems.HELMET, ModItems.CHESTPLATE,
                ModItems.LEGGINGS, ModItems.BOOTS, ModItems.SHIELD, ModItems.WAND, ModItems.FOCUS)) {
            VaultGearWorkbenchConfig config = new VaultGearWorkbenchConfig(item).readConfig();
            // The instance Gson made knows no item; it is the one the file was read for.
            config.gearItem = item;
            configs.put(item, config);
        }
        CONFIGS.clear();
        CONFIGS.putAll(configs);
    }

    public static Optional<VaultGearWorkbenchConfig> getConfig(Item item) {
        return Optional.ofNullable(CONFIGS.get(item));
    }

    @Override
    public String getName() {
        return "gear" + File.separator + "workbench" + File.separator + this.gearItem.getRegistryName().m_135815_();
    }

    @Override
    protected void reset() {
        this.craftableModifiers = new ArrayList<>();
    }

    public List<CraftableModifier> getCraftableModifiers() {
        return this.craftableModifiers;
    }

    @Nullable
    public CraftableModifier getCraftableModifier(ResourceLocation modifierIdentifier) {
        for (CraftableModifier modifier : this.craftableModifiers) {
            if (modifier.modifierIdentifier.equals(modifierIdentifier)) {
                return modifier;
            }
        }
        return null;
    }

    /** A modifier the workbench adds, from a vault level on, for a cost in items. */
    public static class CraftableModifier {
        @Expose
        private ResourceLocation modifierIdentifier;
        @Expose
        private int minLevel;
        @Expose
        private List<ItemEntry> cost = new ArrayList<>();

        public CraftableModifier(ResourceLocation modifierIdentifier, int minLevel) {
            this.modifierIdentifier = modifierIdentifier;
            this.minLevel = minLevel;
        }

        public ResourceLocation getModifierIdentifier() {
            return this.modifierIdentifier;
        }

        public int getMinLevel() {
            return this.minLevel;
        }

        public List<ItemStack> createCost() {
            return this.cost.stream().map(ItemEntry::createItemStack).toList();
        }
    }
}
