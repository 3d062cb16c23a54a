/*
 * Keeps where an entity stands as six saved fields: the id of its level, its x, y and z, and its
 * yaw and pitch. The constructors fill these fields from a live entity, from a block, or from
 * plain values. teleport reads them back to move an entity, and getLevel turns the stored id back
 * into a loaded server level.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Where an entity stands: its level, position and facing. A runner's join state brings it back
 * home when it leaves; a portal logic's player start places it in the vault.
 */
public class EntityState extends DataObject<EntityState> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Holds the level's dimension id rather than the level, so it can be saved and later resolved
     * through getLevel.
     */
    public static final FieldKey<ResourceLocation> WORLD = FieldKey.of("world", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Double> POS_X = FieldKey.of("pos_x", Double.class)
            .with(Version.v1_0, Adapters.DOUBLE, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Double> POS_Y = FieldKey.of("pos_y", Double.class)
            .with(Version.v1_0, Adapters.DOUBLE, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Double> POS_Z = FieldKey.of("pos_z", Double.class)
            .with(Version.v1_0, Adapters.DOUBLE, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Float> YAW = FieldKey.of("yaw", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Float> PITCH = FieldKey.of("pitch", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);

    public EntityState() {
    }

    public EntityState(Entity entity) {
        // Copies the entity's current level, exact coordinates, yaw and pitch.
        this(entity.f_19853_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
    }

    public EntityState(Level level, BlockPos pos, float yaw, float pitch) {
        // Centres the spot in the block column but keeps the block's bottom height, so block (3,
        // 64, -2) becomes 3.5, 64, -1.5.
        this(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
    }

    public EntityState(Level level, double x, double y, double z, float yaw, float pitch) {
        this.set(WORLD, level.m_46472_().m_135782_());
        this.set(POS_X, x);
        this.set(POS_Y, y);
        this.set(POS_Z, z);
        this.set(YAW, yaw);
        this.set(PITCH, pitch);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Moves the entity to this state; a player is moved across levels, other entities only within
     * their own level.
     */
    public void teleport(Entity entity) {
        // Players take the path that can move them across levels; when the stored level cannot be
        // found, nothing happens.
        if (entity instanceof ServerPlayer player) {
            ServerLevel level = this.getLevel(player.m_20194_());

            if (level != null) {
                player.m_8999_(level, this.get(POS_X), this.get(POS_Y), this.get(POS_Z), this.get(YAW), this.get(PITCH));
            }
        } else if (entity.f_19853_.m_46472_().m_135782_().equals(this.get(WORLD))) {
            entity.m_7678_(this.get(POS_X), this.get(POS_Y), this.get(POS_Z), this.get(YAW), this.get(PITCH));
        }
    }

    public ServerLevel getLevel(MinecraftServer server) {
        // Gives null when there is no server or WORLD is unset, and the lookup by dimension key
        // can itself give null.
        return server == null || !this.has(WORLD) ? null : server.m_129880_(ResourceKey.m_135785_(Registry.f_122819_, this.get(WORLD)));
    }

    public BlockPos getBlockPos() {
        // Flooring rounds negative values down, so -1.5 gives -2 and the block constructor's
        // centring is undone.
        return new BlockPos(Math.floor(this.get(POS_X)), Math.floor(this.get(POS_Y)), Math.floor(this.get(POS_Z)));
    }
}
