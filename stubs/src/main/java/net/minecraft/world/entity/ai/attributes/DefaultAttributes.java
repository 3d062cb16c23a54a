// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.attributes.DefaultAttributes (only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /**
     * Only four entity types are filled in here, unlike the game, which lists a supplier for every
     * vanilla living entity type.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20501_, net.minecraft.world.entity.monster.Zombie.m_34328_().m_22265_());
        SUPPLIERS.put(EntityType.f_20555_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 4.0D).m_22268_(Attributes.f_22279_, 0.25D).m_22265_());
        SUPPLIERS.put(EntityType.f_20492_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D).m_22268_(Attributes.f_22277_, 48.0D).m_22265_());
    }

    /** Filled by the host with what the mod's EntityAttributeCreationEvent handlers put (Forge's part). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // An entity type with no supplier gets a new plain living-entity supplier here, unlike the
        // game, which returns null for it.
        return supplier != null ? supplier : LivingEntity.m_21183_().m_22265_();
    }

    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
