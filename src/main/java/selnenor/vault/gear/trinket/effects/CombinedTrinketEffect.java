/*
 * Runs a list of other trinket effects behind one trinket. Equip, unequip and worn-tick calls
 * first run the base behaviour, then pass the same entity and stack to each listed effect in list
 * order. It contributes no gear attributes of its own.
 */
package selnenor.vault.gear.trinket.effects;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.trinket.GearAttributeTrinket;
import selnenor.vault.gear.trinket.TrinketEffect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CombinedTrinketEffect extends TrinketEffect.Simple implements GearAttributeTrinket {
    /**
     * The list is kept as given, so getEffects returns this same list, and any change to it alters
     * what gets forwarded.
     */
    private final List<TrinketEffect<?>> effects;

    public CombinedTrinketEffect(ResourceLocation id, List<TrinketEffect<?>> effects) {
        super(id);
        this.effects = effects;
    }

    public List<TrinketEffect<?>> getEffects() {
        return this.effects;
    }

    @Override
    public boolean isUsable(ItemStack trinket, Player player) {
        // Only the base check applies; the listed effects' own isUsable is never consulted.
        return super.isUsable(trinket, player);
    }

    @Override
    public void onEquip(LivingEntity entity, ItemStack stack) {
        super.onEquip(entity, stack);
        this.effects.forEach(effect -> {
            effect.onEquip(entity, stack);
        });
    }

    @Override
    public void onUnEquip(LivingEntity entity, ItemStack stack) {
        super.onUnEquip(entity, stack);
        this.effects.forEach(effect -> {
            effect.onUnEquip(entity, stack);
        });
    }

    @Override
    public void onWornTick(LivingEntity entity, ItemStack stack) {
        super.onWornTick(entity, stack);
        this.effects.forEach(effect -> {
            effect.onWornTick(entity, stack);
        });
    }

    @Override
    public List<VaultGearAttributeInstance<?>> getAttributes() {
        // Always returns a new empty list, whatever effects are listed.
        List<VaultGearAttributeInstance<?>> attributes = new ArrayList<>();
        
        return attributes;
    }
}
