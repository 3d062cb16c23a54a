// Stand-in for Forge 1.18.2: net.minecraftforge.registries.ForgeRegistries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.loot.GlobalLootModifierSerializer;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = make("block", Block.class, "air", null);
    public static final IForgeRegistry<Fluid> FLUIDS = make("fluid", Fluid.class, "empty", null);
    public static final IForgeRegistry<Item> ITEMS = make("item", Item.class, "air", null);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect", MobEffect.class, null, null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", SoundEvent.class, null, null);
    public static final IForgeRegistry<Potion> POTIONS = make("potion", Potion.class, "empty", null);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = make("enchantment", Enchantment.class, null, null);
    public static final IForgeRegistry<EntityType<?>> ENTITIES = make("entity_type", EntityType.class, "pig", null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITIES = make("block_entity_type", BlockEntityType.class, null, null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("particle_type", ParticleType.class, null, null);
    public static final IForgeRegistry<MenuType<?>> CONTAINERS = make("menu", MenuType.class, null, null);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = make("recipe_serializer", RecipeSerializer.class, null, null);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make("attribute", Attribute.class, null, null);
    public static final IForgeRegistry<GlobalLootModifierSerializer<?>> LOOT_MODIFIER_SERIALIZERS = make("forge:loot_modifier_serializers", GlobalLootModifierSerializer.class, null, null);

    // Forces the registries above into existence (RegistryManager calls it before listing them).
    static void init() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V extends IForgeRegistryEntry<V>> IForgeRegistry<V> make(String name, Class<?> type, String defaultKey, Registry<?> vanilla) {
        ResourceLocation def = defaultKey == null ? null : new ResourceLocation(defaultKey);
        // Every registry here is made with no vanilla registry, so each keeps its entries in a new
        // Registry of its own; in Forge, vanilla registries such as Registry.BLOCK are backed by
        // these Forge registries and share their entries.
        return RegistryManager.ACTIVE.add(new ForgeRegistry<V>(new ResourceLocation(name), (Class<V>) type, def, (Registry<V>) vanilla));
    }
}
