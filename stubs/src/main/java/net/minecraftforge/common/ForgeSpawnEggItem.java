// Stand-in for Forge 1.18.2: net.minecraftforge.common.ForgeSpawnEggItem (a spawn egg whose entity type is
// supplied late; fromEntityType finds these eggs as well as the vanilla ones).
package net.minecraftforge.common;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.SpawnEggItem;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ForgeSpawnEggItem extends SpawnEggItem {
    private static final List<ForgeSpawnEggItem> MOD_EGGS = new ArrayList<>();

    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
        synchronized (MOD_EGGS) {
            MOD_EGGS.add(this);
        }
    }

    @Override
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        EntityType<?> fromTag = super.m_43228_(tag);
        return fromTag != null ? fromTag : this.typeSupplier.get();
    }

    /**
     * Stub behaviour: this scans every registered egg and calls its supplier on each lookup, so an
     * egg is found from construction on. Forge instead fills a type map during common setup and
     * looks there.
     */
    @Nullable
    public static SpawnEggItem fromEntityType(@Nullable EntityType<?> type) {
        synchronized (MOD_EGGS) {
            for (ForgeSpawnEggItem egg : MOD_EGGS) {
                if (egg.typeSupplier.get() == type) {
                    return egg;
                }
            }
        }
        return SpawnEggItem.m_43213_(type);
    }
}
