package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.JewelTints;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.bottle.BottleItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client model hooks of the mod's items: the tints items are drawn with. Tint layer 0 of a
 * companion particle trail is its stored colour, of a potion its effect's colour, of a jewel its
 * gem tint; a spawn egg gets its two egg colours (every public egg field of ModSpawnEggItems).
 */
@OnlyIn(Dist.CLIENT)
public class ModModels {

    public static void registerItemColors(ItemColors colors) {
        colors.m_92689_((stack, tintIndex) -> tintIndex == 0 ? CompanionParticleTrailItem.getColour(stack) : -1, ModItems.COMPANION_PARTICLE_TRAIL);
        colors.m_92689_((stack, tintIndex) -> tintIndex == 0 ? BottleItem.getEffectColor(stack) : -1, ModItems.VAULT_POTION);
        colors.m_92689_(JewelTints::tintColor, ModItems.JEWEL);

        for (Field field : ModSpawnEggItems.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
                continue;
            }
            try {
                if (field.get(null) instanceof SpawnEggItem egg) {
                    colors.m_92689_((stack, tintIndex) -> egg.m_43211_(tintIndex), egg);
                }
            } catch (IllegalAccessException e) {
                VaultMod.LOGGER.error("Could not read spawn egg {} for its colours", field.getName(), e);
            }
        }
    }
}
