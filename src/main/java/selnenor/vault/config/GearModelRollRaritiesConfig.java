package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which gear models roll at which rarity, per gear item. A model listed for no rarity (or only for
 * special rarities) never appears on gear found normally; it has to be unlocked some other way.
 */
public class GearModelRollRaritiesConfig extends Config {

    private static final Random RANDOM = new Random();

    /** Gear item id to rarity to the model ids that roll at that rarity. */
    @Expose
    private Map<ResourceLocation, Map<VaultGearRarity, List<String>>> models;

    @Override
    public String getName() {
        return "gear_model_roll_rarities";
    }

    @Override
    protected void reset() {
        this.models = new LinkedHashMap<>();
        // One model of one gear item, a registered armour piece, rolling at common rarity.
        Map<VaultGearRarity, List<String>> helmet = new LinkedHashMap<>();
        helmet.put(VaultGearRarity.COMMON, new ArrayList<>(List.of(
                ModDynamicModels.Armor.JARDOON_CHEESE.getPiece(EquipmentSlot.HEAD).orElseThrow().getId().toString())));
        this.models.put(ModItems.HELMET.getRegistryName(), helmet);
        // The ascension forge's looks roll at special rarity only: they are unlocked there for embers.
        List<DynamicModel<?>> ascension = new ArrayList<>(List.of(ModDynamicModels.Swords.ASCENSION_BLADE, ModDynamicModels.Shields.ASCENSION_BULWARK));
        Stream.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET).forEach(slot -> ascension.add(ModDynamicModels.Armor.ASCENSION.getPiece(slot).orElseThrow()));
        ascension.forEach(model -> ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(model.getId()).ifPresent(pair -> this.models
                .computeIfAbsent(pair.getSecond().getRegistryName(), item -> new LinkedHashMap<>())
                .computeIfAbsent(VaultGearRarity.SPECIAL, rarity -> new ArrayList<>()).add(model.getId().toString())));
    }

    @Override
    protected boolean isValid() {
        return this.models != null;
    }

    /** The rarity at which the item rolls the model, or null when it never does. */
    @Nullable
    public VaultGearRarity getRarityOf(Item item, ResourceLocation model) {
        Map<VaultGearRarity, List<String>> byRarity = this.models.get(item.getRegistryName());
        if (byRarity == null) {
            return null;
        }
        String id = model.toString();
        for (Map.Entry<VaultGearRarity, List<String>> entry : byRarity.entrySet()) {
            if (entry.getValue().contains(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Whether the gear's item rolls the model at some ordinary rarity. */
    public boolean canAppearNormally(ItemStack gear, ResourceLocation model) {
        VaultGearRarity rarity = this.getRarityOf(gear.m_41720_(), model);
        return rarity != null && rarity != VaultGearRarity.UNIQUE && rarity != VaultGearRarity.SPECIAL;
    }

    /** A random model of any gear item that rolls at this rarity. */
    public Optional<String> getRandomModel(VaultGearRarity rarity) {
        List<String> candidates = new ArrayList<>();
        for (Map<VaultGearRarity, List<String>> byRarity : this.models.values()) {
            candidates.addAll(byRarity.getOrDefault(rarity, List.of()));
        }
        return candidates.isEmpty() ? Optional.empty() : Optional.of(candidates.get(RANDOM.nextInt(candidates.size())));
    }
}
