// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.alchemy.Potions (only what the mod uses).
package net.minecraft.world.item.alchemy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potions {
    public static final Potion f_43598_ = register("empty", new Potion());
    public static final Potion f_43586_ = register("poison", new Potion(new MobEffectInstance(MobEffects.f_19614_, 900)));

    private static Potion register(String name, Potion potion) {
        potion.setRegistryName(new ResourceLocation(name));
        return potion;
    }

    /**
     * Finds only these two potions; the game searches its whole potion registry.
     */
    static Potion byName(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        for (Potion potion : new Potion[] {f_43598_, f_43586_}) {
            if (potion.getRegistryName().equals(id)) {
                return potion;
            }
        }
        return f_43598_;
    }
}
