package selnenor.vault.item;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * A spawn egg of one of the mod's mobs, named by its id.
 */
public class BasicMobEggItem extends ForgeSpawnEggItem {
    public BasicMobEggItem(ResourceLocation id, Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(type, backgroundColor, highlightColor, properties);
        this.setRegistryName(id);
    }
}
