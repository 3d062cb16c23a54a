// Stand-in for Minecraft 1.18.2 with Forge: net.minecraft.world.item.BucketItem (only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

import java.util.function.Supplier;

public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluidSupplier;

    public BucketItem(Supplier<? extends Fluid> supplier, Item.Properties properties) {
        super(properties);
        this.fluidSupplier = supplier;
    }

}
