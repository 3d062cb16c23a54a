// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.attributes.Attributes (only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D).m_22084_(true));
    public static final Attribute f_22277_ = register("generic.follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D));
    public static final Attribute f_22278_ = register("generic.knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D));
    public static final Attribute f_22279_ = register("generic.movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D).m_22084_(true));
    public static final Attribute f_22280_ = register("generic.flying_speed", new RangedAttribute("attribute.name.generic.flying_speed", 0.4D, 0.0D, 1024.0D).m_22084_(true));
    public static final Attribute f_22281_ = register("generic.attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D));
    public static final Attribute f_22282_ = register("generic.attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0D, 0.0D, 5.0D));
    public static final Attribute f_22283_ = register("generic.attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D).m_22084_(true));
    public static final Attribute f_22284_ = register("generic.armor", new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D).m_22084_(true));
    public static final Attribute f_22285_ = register("generic.armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D).m_22084_(true));
    public static final Attribute f_22286_ = register("generic.luck", new RangedAttribute("attribute.name.generic.luck", 0.0D, -1024.0D, 1024.0D).m_22084_(true));
    public static final Attribute f_22287_ = register("zombie.spawn_reinforcements", new RangedAttribute("attribute.name.zombie.spawn_reinforcements", 0.0D, 0.0D, 1.0D));
    public static final Attribute f_22288_ = register("horse.jump_strength", new RangedAttribute("attribute.name.horse.jump_strength", 0.7D, 0.0D, 2.0D).m_22084_(true));

    private static Attribute register(String name, Attribute attribute) {
        attribute.setRegistryName(new ResourceLocation(name));
        net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.register(attribute);
        return attribute;
    }
}
