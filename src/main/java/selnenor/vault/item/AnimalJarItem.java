/*
 * Lets a jar stack take in an animal and turn its held data back into an animal. On use on a
 * living target, the target's saved data goes into a new jar stack, the target is removed, and the
 * held stack changes by one. getAnimalFromItemStack undoes this: it looks up the stored type,
 * makes an entity in the given level and loads the saved data into it when the entity is an
 * Animal. The tooltip reads the same "entity" key.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The item of the animal jar block. Used on an animal, an empty jar takes it in: the stack keeps
 * the animal's type under "entity" and its saved data under "entityData", and the placed jar
 * (which holds the whole item tag) shows it.
 */
public class AnimalJarItem extends BlockItem {
    private static final String ENTITY = "entity";
    private static final String ENTITY_DATA = "entityData";

    public AnimalJarItem(ResourceLocation id) {
        super(ModBlocks.ANIMAL_JAR, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
        this.setRegistryName(id);
    }

    /** The animal the jar stack holds, made in the level; null for an empty jar or no animal. */
    @Nullable
    public static Animal getAnimalFromItemStack(ItemStack stack, Level level) {
        // 8 is the NBT string tag id. A jar whose "entity" is missing or not a string counts as
        // empty.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(ENTITY, 8)) {
            return null;
        }
        // An id that names no registered entity type gives null rather than an exception.
        Optional<EntityType<?>> type = EntityType.m_20632_(tag.m_128461_(ENTITY));
        if (type.isEmpty()) {
            return null;
        }
        // A stored type that makes something other than an Animal also gives null.
        Entity entity = type.get().m_20615_(level);
        if (!(entity instanceof Animal animal)) {
            return null;
        }
        // 10 is the NBT compound tag id. Without saved data, the animal keeps the state it was
        // made with.
        if (tag.m_128425_(ENTITY_DATA, 10)) {
            animal.m_20258_(tag.m_128469_(ENTITY_DATA));
        }
        return animal;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // A stack that already holds an "entity" key never takes a second animal. Non-animals pass
        // as well.
        if (!(target instanceof Animal) || !target.m_6084_() || (stack.m_41782_() && stack.m_41783_().m_128441_(ENTITY))) {
            return InteractionResult.PASS;
        }
        // When this flag is set, SUCCESS comes back with the target, the stack and the inventory
        // left as they were.
        if (player.f_19853_.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        CompoundTag entityData = new CompoundTag();
        // If the save call returns false, nothing is changed and the use passes.
        if (!target.m_20223_(entityData)) {
            return InteractionResult.PASS;
        }
        ItemStack jar = new ItemStack(this);
        // The type string is the "id" entry of the data just saved, so the stored type and the
        // stored data always come from the same save.
        jar.m_41784_().m_128359_(ENTITY, entityData.m_128461_("id"));
        jar.m_41784_().m_128365_(ENTITY_DATA, entityData);
        // The target is removed only after its data is safely in the new jar.
        target.m_146870_();

        stack.m_41774_(1);
        // If the inventory call returns false, the jar is handed to the player's other call
        // instead.
        if (!player.m_150109_().m_36054_(jar)) {
            player.m_36176_(jar, false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_(ENTITY, 8)) {
            // A stored id that matches no type adds no line at all, not even the usage hint.
            EntityType.m_20632_(tag.m_128461_(ENTITY)).ifPresent(type ->
                tooltip.add(new TextComponent("Holds: ").m_7220_(type.m_20676_()).m_130940_(ChatFormatting.GRAY)));
        } else {
            tooltip.add(new TextComponent("Use on an animal to jar it").m_130940_(ChatFormatting.GRAY));
        }
    }
}
