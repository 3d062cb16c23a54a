// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.SpawnEggItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The game's class also overrides use, so an egg aimed through the air at water spawns there; with
 * no such override here, only clicks on blocks spawn.
 */
public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final int backgroundColor;
    private final int highlightColor;
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if (type != null) {
            BY_ID.put(type, this);
        }
    }

    /**
     * useOn: on a spawner, the spawner's mob becomes the egg's; elsewhere the egg's mob spawns in the clicked spot when
     * it has no collision, else against the clicked face. A spawn uses up one egg.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        Direction face = context.m_43719_();
        BlockState state = level.m_8055_(pos);
        EntityType<?> type = this.m_43228_(stack.m_41783_());
        if (state.m_60713_(Blocks.f_50085_) && level.m_7702_(pos) instanceof SpawnerBlockEntity spawner) {
            spawner.m_59801_().m_45462_(type);
            spawner.m_6596_();
            level.m_7260_(pos, state, state, 3);
            stack.m_41774_(1);
            return InteractionResult.CONSUME;
        }
        BlockPos spawnPos = state.m_60812_(level, pos).m_83281_() ? pos : pos.m_142300_(face);
        if (type.m_20592_(level, stack, context.m_43723_(), spawnPos, MobSpawnType.SPAWN_EGG, true, !pos.equals(spawnPos) && face == Direction.UP) != null) {
            // The game also emits an entity-place game event at the clicked spot after a spawn;
            // this stub skips it.
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    public int m_43211_(int layer) {
        return layer == 0 ? this.backgroundColor : this.highlightColor;
    }

    @Nullable
    public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }

    public static Iterable<SpawnEggItem> m_43233_() {
        return BY_ID.values();
    }

    public boolean m_43230_(@Nullable CompoundTag tag, EntityType<?> type) {
        return java.util.Objects.equals(this.m_43228_(tag), type);
    }

    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                return EntityType.m_20632_(entityTag.m_128461_("id")).orElse(this.defaultType);
            }
        }
        return this.defaultType;
    }
}
