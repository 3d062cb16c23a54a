// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.EntityType (only what the mod uses).
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {

    /**
     * Every type here keeps the builder's default tracking range and update interval, while the
     * game sets its own values on many of these types, players and items among them.
     */
    public static final EntityType<Player> f_20532_ = vanilla("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = vanilla("arrow", Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> f_20477_ = vanilla("snowball", Builder.<net.minecraft.world.entity.projectile.Snowball>m_20704_(net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> f_20486_ = vanilla("potion", Builder.<net.minecraft.world.entity.projectile.ThrownPotion>m_20704_(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> f_20569_ = vanilla("evoker_fangs", Builder.<net.minecraft.world.entity.projectile.EvokerFangs>m_20704_(net.minecraft.world.entity.projectile.EvokerFangs::new, MobCategory.MISC).m_20699_(0.5F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> f_20450_ = vanilla("falling_block", Builder.<net.minecraft.world.entity.item.FallingBlockEntity>m_20704_(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = vanilla("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> f_20515_ = vanilla("tnt", Builder.<net.minecraft.world.entity.item.PrimedTnt>m_20704_(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<Chicken> f_20555_ = vanilla("chicken", Builder.m_20704_(Chicken::new, MobCategory.CREATURE).m_20699_(0.4F, 0.7F));
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F));
    // The raid mobs that the bundled challenge/actions.json names.
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> f_20493_ = vanilla("vindicator", Builder.<net.minecraft.world.entity.monster.Vindicator>m_20704_(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> f_20513_ = vanilla("pillager", Builder.<net.minecraft.world.entity.monster.Pillager>m_20704_(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.Ravager> f_20518_ = vanilla("ravager", Builder.<net.minecraft.world.entity.monster.Ravager>m_20704_(net.minecraft.world.entity.monster.Ravager::new, MobCategory.MONSTER).m_20699_(1.95F, 2.2F));
    public static final EntityType<net.minecraft.world.entity.monster.Evoker> f_20568_ = vanilla("evoker", Builder.<net.minecraft.world.entity.monster.Evoker>m_20704_(net.minecraft.world.entity.monster.Evoker::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.Vex> f_20491_ = vanilla("vex", Builder.<net.minecraft.world.entity.monster.Vex>m_20704_(net.minecraft.world.entity.monster.Vex::new, MobCategory.MONSTER).m_20699_(0.4F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.monster.Illusioner> f_20459_ = vanilla("illusioner", Builder.<net.minecraft.world.entity.monster.Illusioner>m_20704_(net.minecraft.world.entity.monster.Illusioner::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean fireImmune;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        type.setRegistryName(new ResourceLocation(name));
        net.minecraftforge.registries.ForgeRegistries.ENTITIES.register(type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return type.getRegistryName();
    }

    public static Optional<EntityType<?>> m_20632_(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        return id == null ? Optional.empty() : Optional.ofNullable(byKey(id));
    }

    public static Optional<EntityType<?>> m_20637_(CompoundTag tag) {
        return m_20632_(tag.m_128461_("id"));
    }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20637_(tag).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * Unlike the game, this stub merges the tag even for entity types whose data only operators
     * may set, without checking the player, and the player argument is unused.
     */
    public static void m_20620_(Level level, @Nullable Player player, @Nullable Entity entity, @Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10) && entity != null && level.m_142572_() != null) {
            CompoundTag saved = entity.m_20240_(new CompoundTag());
            java.util.UUID uuid = entity.m_142081_();
            saved.m_128391_(tag.m_128469_("EntityTag"));
            entity.m_20084_(uuid);
            entity.m_20258_(saved);
        }
    }

    @Nullable
    private static EntityType<?> byKey(ResourceLocation id) {
        return net.minecraftforge.registries.ForgeRegistries.ENTITIES.containsKey(id) ? net.minecraftforge.registries.ForgeRegistries.ENTITIES.getValue(id) : null;
    }

    /** tryCast: the entity when it is of this type. */
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity entity) {
        return entity.m_6095_() == this ? (T) entity : null;
    }

    /** getBaseClass */
    @Override
    public Class<? extends Entity> m_142225_() {
        return Entity.class;
    }

    @Nullable
    public T m_20615_(Level level) {
        return this.factory.m_20721_(this, level);
    }

    /**
     * Unlike the game, this ignores the stack's custom name. The mob's spawn setup gets no tag
     * here, and the tag is merged only afterwards.
     */
    @Nullable
    public Entity m_20592_(ServerLevel level, @Nullable ItemStack stack, @Nullable Player player, BlockPos pos, MobSpawnType reason, boolean alignToTop, boolean invertY) {
        T entity = this.m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + yOffset(level, pos, alignToTop), pos.m_123343_() + 0.5D, level.f_46441_.nextFloat() * 360.0F, 0.0F);
        if (stack != null && stack.m_41782_()) {
            m_20620_(level, player, entity, stack.m_41783_());
        }
        if (entity instanceof Mob mob && (Object) level instanceof net.minecraft.world.level.ServerLevelAccessor accessor) {
            mob.m_6518_(accessor, level.m_6436_(entity.m_142538_()), reason, null, null);
        }
        level.m_7967_(entity);
        return entity;
    }

    // alignToTop: the entity stands on what the spawn block holds (the top of its collision shape; none in an empty block).
    private static double yOffset(ServerLevel level, BlockPos pos, boolean alignToTop) {
        // This height rule is simpler than the game's, which measures downward collision against
        // the entity's bounding box and uses invertY; this stub ignores invertY and the entity's
        // size.
        net.minecraft.world.phys.shapes.VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
        return alignToTop && !shape.m_83281_() ? shape.m_83297_(net.minecraft.core.Direction.Axis.Y) : 0.0D;
    }

    public net.minecraft.world.phys.AABB m_20585_(double x, double y, double z) {
        float half = this.m_20678_() / 2.0F;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + this.m_20679_(), z + half);
    }

    @Nullable
    public T m_20600_(ServerLevel level, @Nullable CompoundTag tag, @Nullable Component name, @Nullable Player player, BlockPos pos, MobSpawnType reason, boolean alignToTop,
            boolean invertY) {
        T entity = this.m_20655_(level, tag, name, player, pos, reason, alignToTop, invertY);
        if (entity != null) {
            level.m_7967_(entity);
        }
        return entity;
    }

    /**
     * The game also has a newly spawned mob play its ambient sound; this stub does not.
     */
    @Nullable
    public T m_20655_(ServerLevel level, @Nullable CompoundTag tag, @Nullable Component name, @Nullable Player player, BlockPos pos, MobSpawnType reason, boolean alignToTop,
            boolean invertY) {
        T entity = this.m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + yOffset(level, pos, alignToTop), pos.m_123343_() + 0.5D, level.f_46441_.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob && (Object) level instanceof net.minecraft.world.level.ServerLevelAccessor accessor) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            mob.m_6518_(accessor, level.m_6436_(mob.m_142538_()), reason, null, tag);
        }
        if (name != null && entity instanceof LivingEntity) {
            entity.m_6593_(name);
        }
        m_20620_(level, player, entity, tag);
        return entity;
    }

    public ResourceLocation m_20677_() {
        ResourceLocation id = this.getRegistryName();
        return id == null ? new ResourceLocation("empty") : new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    public MobCategory m_20674_() {
        return this.category;
    }

    public boolean m_20672_() {
        return this.fireImmune;
    }

    public EntityDimensions m_20680_() {
        return this.dimensions;
    }

    public float m_20678_() {
        return this.dimensions.f_20377_;
    }

    public float m_20679_() {
        return this.dimensions.f_20378_;
    }

    public int m_20681_() {
        return this.clientTrackingRange;
    }

    public int m_20682_() {
        return this.updateInterval;
    }

    public String m_20675_() {
        if (this.descriptionId == null) {
            ResourceLocation id = this.getRegistryName();
            this.descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    public Component m_20676_() {
        return new TranslatableComponent(this.m_20675_());
    }

    @Override
    public String toString() {
        return this.m_20675_();
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setTrackingRange(int range) {
            return this.m_20702_(range);
        }

        public Builder<T> setUpdateInterval(int interval) {
            return this.m_20717_(interval);
        }

        /**
         * The argument is ignored here; Forge's builder stores it to decide whether clients get
         * velocity updates for the type.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(this.factory, this.category, this.fireImmune, this.dimensions, this.clientTrackingRange, this.updateInterval);
        }
    }
}
