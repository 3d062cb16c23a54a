package selnenor.vault.init;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's entity attributes, each under the id made of its field name in lower case. Players
 * get the mana attributes and every living type the crit ones (any mob may become a champion with
 * a crit chance); the mobs that use the others add them to their own attribute builders. A mob
 * without one reads it as absent (null instance), and callers fall back on their defaults. A mob's
 * crit multiplier is the extra share of the hit that its crit adds (0.5: a crit hits 1.5 times).
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModAttributes {
    private static final List<Attribute> ATTRIBUTES = new ArrayList<>();

    public static final Attribute MANA_MAX = attribute("mana_max", 100.0D, 0.0D, 1024.0D);
    public static final Attribute MANA_REGEN = attribute("mana_regen", 1.0D, 0.0D, 1024.0D);
    public static final Attribute MANA_SHIELD = attribute("mana_shield", 0.0D, 0.0D, 1.0D);
    public static final Attribute CRIT_CHANCE = attribute("crit_chance", 0.0D, 0.0D, 1.0D);
    public static final Attribute CRIT_MULTIPLIER = attribute("crit_multiplier", 0.5D, 0.0D, 1024.0D);
    public static final Attribute HEAL_RANGE = attribute("heal_range", 0.0D, 0.0D, 1024.0D);
    public static final Attribute HEAL_AMOUNT = attribute("heal_amount", 0.0D, 0.0D, 1024.0D);
    public static final Attribute SIZE_SCALE = attribute("size_scale", 1.0D, 0.0D, 64.0D);
    public static final Attribute REACH = attribute("reach", 0.0D, 0.0D, 1024.0D);

    private static Attribute attribute(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name." + VaultMod.MOD_ID + "." + name, defaultValue, min, max).m_22084_(true);
        attribute.setRegistryName(VaultMod.id(name));
        ATTRIBUTES.add(attribute);
        return attribute;
    }

    @SubscribeEvent
    public static void registerAttributes(RegistryEvent.Register<Attribute> event) {
        for (Attribute attribute : ATTRIBUTES) {
            event.getRegistry().register(attribute);
        }
    }

    @SubscribeEvent
    public static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.f_20532_, MANA_MAX);
        event.add(EntityType.f_20532_, MANA_REGEN);
        event.add(EntityType.f_20532_, MANA_SHIELD);
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            if (!event.has(type, CRIT_CHANCE)) {
                event.add(type, CRIT_CHANCE);
                event.add(type, CRIT_MULTIPLIER);
            }
        }
    }
}
