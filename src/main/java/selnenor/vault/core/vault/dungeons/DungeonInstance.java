/*
 * Holds the saved state of one dungeon: its id, door position, type, difficulty, optional bounds,
 * boss id, defeat flag, altar position and boss loot table, each stored as a versioned field key
 * in FIELDS. The getters and setters wrap those keys, and contains decides whether a position
 * belongs to the dungeon. Boss tracking happens in two steps. onEntitySpawn records the id of a
 * spawned entity tagged "dungeon_boss" and tells clients in that dimension. onEntityDeath marks
 * the dungeon as defeated only when the dying entity has that stored id, then unlocks the altar at
 * the saved position, if there is one.
 */
package selnenor.vault.core.vault.dungeons;

import selnenor.vault.block.AlchemyArchiveBlock;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.ImbuementAltarBlock;
import selnenor.vault.block.ReclamationAltarBlock;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SpawnDungeonBossMessage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.network.PacketDistributor;

public class DungeonInstance extends DataObject<DungeonInstance> {

    /**
     * Registry that every field key below is added to; getFields returns it so the DataObject base
     * knows which keys this type reads and writes.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<UUID> ID = FieldKey.of("id", UUID.class)
            .with(Version.v1_51, Adapters.UUID, DISK.all())
            .register(FIELDS);

    public static final FieldKey<BlockPos> POS = FieldKey.of("pos", BlockPos.class)
            .with(Version.v1_51, Adapters.BLOCK_POS, DISK.all())
            .register(FIELDS);

    public static final FieldKey<DungeonDoorBlock.Type> TYPE = FieldKey.of("type", DungeonDoorBlock.Type.class)
            .with(Version.v1_51, Adapters.ofEnum(DungeonDoorBlock.Type.class, EnumAdapter.Mode.NAME), DISK.all())
            .register(FIELDS);

    public static final FieldKey<CompoundTag> DIFFICULTY = FieldKey.of("difficulty", CompoundTag.class)
            .with(Version.v1_51, Adapters.COMPOUND_NBT.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<BlockCuboid> BOUNDS = FieldKey.of("bounds", BlockCuboid.class)
            .with(Version.v1_51, Adapters.BLOCK_CUBOID, DISK.all())
            .register(FIELDS);

    public static final FieldKey<UUID> BOSS_ID = FieldKey.of("boss_id", UUID.class)
            .with(Version.v1_51, Adapters.UUID.asNullable(), DISK.all())
            .register(FIELDS);

    /**
     * Void key used as a flag: a dungeon counts as defeated when the key is present, and it
     * carries no value.
     */
    public static final FieldKey<Void> BOSS_DEAD = FieldKey.of("boss_dead", Void.class)
            .with(Version.v1_53, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<BlockPos> IMBUEMENT_ALTAR_POS = FieldKey.of("imbuement_altar_pos", BlockPos.class)
            .with(Version.v1_51, Adapters.BLOCK_POS.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<ResourceLocation> BOSS_LOOT_TABLE = FieldKey.of("boss_loot_table", ResourceLocation.class)
            .with(Version.v1_53, Adapters.IDENTIFIER.asNullable(), DISK.all())
            .register(FIELDS);

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public UUID getId() {
        return this.get(ID);
    }

    public BlockPos getDoorPos() {
        return this.get(POS);
    }

    public DungeonDoorBlock.Type getType() {
        return this.get(TYPE);
    }

    /**
     * Difficulty is stored as a CompoundTag and rebuilt with fromNBT on each call, so every call
     * returns a new object and changes to it are not saved.
     */
    public DungeonDoorTileEntity.Difficulty getDifficulty() {
        if (!this.has(DIFFICULTY)) {
            return null;
        }

        return DungeonDoorTileEntity.Difficulty.fromNBT(this.get(DIFFICULTY));
    }

    public DungeonInstance setDifficulty(DungeonDoorTileEntity.Difficulty difficulty) {
        // A null difficulty removes the key instead of storing null, which keeps has(DIFFICULTY)
        // and getDifficulty in agreement.
        if (difficulty == null) {
            this.remove(DIFFICULTY);
        } else {
            this.set(DIFFICULTY, difficulty.toNBT());
        }

        return this;
    }

    /**
     * Returns whether the given position is within this dungeon's bounds or, if it has none,
     * is the door position.
     */
    public boolean contains(BlockPos pos) {
        BlockCuboid bounds = this.get(BOUNDS);
        // When bounds are set, only the cuboid decides; the door position is not checked
        // separately.
        if (bounds != null) {
            return bounds.contains(pos);
        }
        // Fallback: just the door position
        BlockPos doorPos = this.getDoorPos();
        return doorPos != null && doorPos.equals(pos);
    }

    public BlockCuboid getBounds() {
        return this.get(BOUNDS);
    }

    public boolean isBossDefeated() {
        return this.has(BOSS_DEAD);
    }

    public void onEntitySpawn(EntityJoinWorldEvent data) {
        // Only entities whose m_19880_() contains "dungeon_boss" are treated as the boss. A later
        // match overwrites BOSS_ID, so the last one to spawn is the boss that is tracked.
        if (data.getEntity().m_19880_().contains("dungeon_boss")) {
            this.set(BOSS_ID, data.getEntity().m_142081_());
            // The message carries the entity's m_142049_() value and goes to every client in the
            // entity's dimension.
            ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> data.getEntity().f_19853_.m_46472_()),
                    new SpawnDungeonBossMessage(data.getEntity().m_142049_()));
        }
    }

    public void onEntityDeath(LivingDeathEvent data) {
        // Without a stored BOSS_ID no death counts, so a dungeon whose boss spawn was never
        // recorded can never be marked defeated.
        this.ifPresent(BOSS_ID, id -> {
            if (!id.equals(data.getEntity().m_142081_())) return;
            // The flag is set before any altar handling, so the dungeon counts as defeated even if
            // there is no altar position or the block there is no longer an altar.
            this.set(BOSS_DEAD);

            // Unlock the altar at the stored position, if any
            this.ifPresent(IMBUEMENT_ALTAR_POS, pos -> {
                // Returns early when the world's f_46443_ is true; the altar is only changed
                // through a ServerLevel.
                if (data.getEntity().f_19853_.f_46443_) return;
                if (data.getEntity().f_19853_ instanceof ServerLevel serverLevel) {
                    if (serverLevel.m_8055_(pos).m_60734_() instanceof ImbuementAltarBlock) {
                        // Writes the same block state back with LOCKED switched to false.
                        serverLevel.m_46597_(pos, serverLevel.m_8055_(pos).m_61124_(ImbuementAltarBlock.LOCKED, false));
                        for (int i = 0; i < 80; i++) {
                            // X and Z offsets span -0.75 to 0.75 and Y spans 0 to 1. For example,
                            // nextDouble values of 0.9 and 0.2 give X offsets of 0.6 and -0.45.
                            double offsetX = (serverLevel.f_46441_.nextDouble() - 0.5D) * 1.5D;
                            double offsetY = serverLevel.f_46441_.nextDouble();
                            double offsetZ = (serverLevel.f_46441_.nextDouble() - 0.5D) * 1.5D;
                            // Each of the 80 calls spawns one particle at the top centre of the
                            // block (+0.5, +1.0, +0.5) with speed 0.1.
                            serverLevel.m_8767_(
                                    ParticleTypes.f_123748_,
                                    pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                                    1,
                                    offsetX, offsetY, offsetZ,
                                    0.1D);
                        }
                        // A null player argument is passed, and the sound plays at the altar
                        // position in the BLOCKS category at volume and pitch 1.
                        serverLevel.m_5594_(
                                null,
                                pos,
                                SoundEvents.f_11794_,
                                SoundSource.BLOCKS, 1.0F, 1.0F);
                    } else if (serverLevel.m_8055_(pos).m_60734_() instanceof ReclamationAltarBlock || serverLevel.m_8055_(pos).m_60734_() instanceof AlchemyArchiveBlock) {
                        serverLevel.m_46597_(pos, serverLevel.m_8055_(pos).m_61124_(ReclamationAltarBlock.LOCKED, false));
                        for (int i = 0; i < 80; i++) {
                            double offsetX = (serverLevel.f_46441_.nextDouble() - 0.5D) * 1.5D;
                            double offsetY = serverLevel.f_46441_.nextDouble();
                            double offsetZ = (serverLevel.f_46441_.nextDouble() - 0.5D) * 1.5D;
                            serverLevel.m_8767_(
                                    ParticleTypes.f_123748_,
                                    pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                                    1,
                                    offsetX, offsetY, offsetZ,
                                    0.1D);
                        }
                        serverLevel.m_5594_(
                                null,
                                pos,
                                SoundEvents.f_11794_,
                                SoundSource.BLOCKS, 1.0F, 1.0F);
                    }
                }
            });
        });
    }

}
