/*
 * Egg item that holds a fixed list of mob types and picks from them at random rather than always
 * using one type. The type lookup picks a random type when no entity tag is present, and the match
 * check accepts any listed type. Using it on a spawner block fills that spawner with every listed
 * type at equal weight plus one random starting entry. Other uses go to BasicMobEggItem, which
 * gets the first listed type.
 */
package selnenor.vault.item;

import selnenor.vault.util.CodecUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.SimpleWeightedRandomList;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class RandomTierMobEggItem extends BasicMobEggItem
{
    private final List<Supplier<? extends EntityType<? extends Mob>>> types;

    public RandomTierMobEggItem(ResourceLocation id, List<Supplier<? extends EntityType<? extends Mob>>> types, int backgroundColor, int highlightColor, Item.Properties props)
    {
        // The first supplier becomes the parent's single type, so an empty list fails here with
        // IndexOutOfBoundsException before the copy below is made.
        super(id, types.get(0), backgroundColor, highlightColor, props);
        // List.copyOf makes an unmodifiable copy that rejects null suppliers, so later edits to
        // the caller's list have no effect.
        this.types = List.copyOf(types);
    }

    @Override
    public EntityType<?> m_43228_(@Nullable CompoundTag tag)
    {
        // 10 is the NBT compound tag type
        if(tag == null || !tag.m_128425_("EntityTag", 10))
            return this.getRandomType();

        // Only a stack with a compound EntityTag takes the parent's lookup; a bare egg gets a
        // fresh random pick on every call, so two calls can differ.
        return super.m_43228_(tag);
    }

    public List<EntityType<?>> getSpawnableTypes()
    {
        // Suppliers are resolved on each call, so registry objects are looked up only when needed.
        return this.types.stream().<EntityType<?>>map(Supplier::get).toList();
    }

    @Override
    public boolean m_43230_(@Nullable CompoundTag tag, EntityType<?> type)
    {
        // The tag is ignored: any type from the list matches, e.g. with zombie and skeleton
        // suppliers both return true.
        return this.types.stream().map(Supplier::get).anyMatch(type::equals);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context)
    {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);

        if(level.m_7702_(pos) instanceof SpawnerBlockEntity spawner) {
            // Only the user check on m_7500_ lets the spawner change go ahead; a present user
            // failing it gets PASS, and a null user skips the check.
            if(context.m_43723_() != null && !context.m_43723_().m_7500_())
                return InteractionResult.PASS;
            else if(!(level instanceof ServerLevel))
                return InteractionResult.SUCCESS;

            ItemStack stack = context.m_43722_();

            this.configureSpawner(spawner.m_59801_(), level, pos);
            spawner.m_6596_();
            // The block update is sent with the unchanged state so listeners refresh the spawner's
            // new data.
            level.m_7260_(pos, state, state, 3);
            level.m_142346_(context.m_43723_(), GameEvent.f_157792_, pos);

            // One egg is used up only after the spawner has been rewritten.
            stack.m_41774_(1);
            return InteractionResult.CONSUME;
        }

        return super.m_6225_(context);
    }

    private EntityType<?> getRandomType()
    {
        // Uniform choice: with three types each has a one-in-three chance.
        return this.types.get(ThreadLocalRandom.current().nextInt(this.types.size())).get();
    }

    private void configureSpawner(BaseSpawner spawner, Level level, BlockPos pos)
    {
        SimpleWeightedRandomList.Builder<SpawnData> builder = SimpleWeightedRandomList.m_146263_();

        // Every type gets weight 1, so with four types each spawn picks any of them with
        // probability 1/4.
        this.types.stream().map(Supplier::get).map(RandomTierMobEggItem::createSpawnData).forEach(data -> builder.m_146271_(data, 1));

        // The tag returned here has SpawnPotentials and SpawnData replaced and is then loaded
        // back, so its other entries are passed back unchanged.
        CompoundTag tag = spawner.m_186381_(new CompoundTag());
        tag.m_128365_("SpawnPotentials", CodecUtils.writeNBT(SpawnData.f_186560_, builder.m_146270_()));
        tag.m_128365_("SpawnData", CodecUtils.writeNBT(SpawnData.f_186559_, createSpawnData(this.getRandomType())));

        spawner.m_151328_(level, pos, tag);
    }

    private static SpawnData createSpawnData(EntityType<?> type)
    {
        CompoundTag entityTag = new CompoundTag();
        ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);

        // A type with no registry key gets an empty id instead of a null string.
        entityTag.m_128359_("id", id == null ? "" : id.toString());

        // No custom spawn rules are attached, only the entity id.
        return new SpawnData(entityTag, Optional.empty());
    }
}
