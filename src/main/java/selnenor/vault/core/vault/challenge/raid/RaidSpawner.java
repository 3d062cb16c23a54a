/*
 * Holds a raid room's spawn list, wave target and spawner blocks, and spawns the whole list at
 * those blocks when the room has no gates. Each spawned mob's UUID goes into alive, and tick drops
 * the ones that died or can no longer be found, so hasAlive going false marks a cleared wave. The
 * spawns are not removed after spawning, so each call to spawnAtBlocks spawns the full list again.
 * All of it is saved and read as NBT, and the target falls back to 1 when absent.
 */
package selnenor.vault.core.vault.challenge.raid;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.world.data.entity.PartialEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What a raid room's horde is made of: the spawns (entity, count, spawner group) the room's mob
 * actions add, the number of waves to clear (target), and the spawner blocks of rooms without
 * gates, from which the spawns then appear directly. The mobs spawned that way are tracked until
 * they die.
 */
public class RaidSpawner implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Empty for rooms that spawn through gates, in which case spawnAtBlocks does nothing.
     */
    private final List<Block> blocks = new ArrayList<>();
    private final List<Spawn> spawns = new ArrayList<>();
    /**
     * Linked set of mob UUIDs; a UUID is added only once, and order follows spawning.
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Starts at 1, so a room that never sets it completes after its first cleared wave.
     */
    private int target = 1;

    public List<Block> getBlocks() {
        return this.blocks;
    }

    public List<Spawn> getSpawns() {
        return this.spawns;
    }

    public int getTarget() {
        return this.target;
    }

    /**
     * Not bounded; a target of 0 or less still ends the room on the first clear, since the wave
     * count is 1 by then.
     */
    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * Spawns every spawn at the spawner blocks (those of its group when there are any), and tells
     * the actions about each mob.
     */
    public void spawnAtBlocks(ServerLevel world, BlockPos controller, List<ChallengeAction<?>> actions, RandomSource random) {
        // Without blocks nothing is spawned or tracked, so hasAlive stays false and the caller
        // counts the wave cleared on its next tick.
        if (this.blocks.isEmpty()) {
            return;
        }

        for (Spawn spawn : this.spawns) {
            // A spawn with no entity or a count of 0 or less is skipped without error.
            if (spawn.getEntity() == null || spawn.getCount() <= 0) {
                continue;
            }

            // Blocks whose group equals the spawn's group; a spawn with no group, or a group no
            // block has, may use every block. With blocks grouped north, north, south, a north
            // spawn picks between the two north blocks and a west spawn among all three.
            List<Block> candidates = this.blocks.stream().filter(block -> spawn.getSpawner() != null && spawn.getSpawner().equals(block.group)).toList();
            List<Block> from = candidates.isEmpty() ? this.blocks : candidates;

            for (int i = 0; i < spawn.getCount(); i++) {
                // Each mob draws its block on its own, uniformly, so one spawn can spread over
                // several blocks.
                Block block = from.get(random.nextInt(from.size()));
                // A spawn whose entity cannot be made into a mob yields nothing and is not
                // tracked.
                createMob(world, spawn.getEntity()).ifPresent(mob -> {
                    BlockPos at = controller.m_141952_(block.offset);
                    // Placed at the horizontal centre of the block and at its y, facing a random
                    // yaw between 0 and 360 degrees.
                    mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
                    world.m_7967_(mob);
                    // Actions hear of the mob only after it is in the level, and it is tracked
                    // only if the add line above ran.
                    actions.forEach(action -> action.onSummonMob(mob));
                    this.alive.add(mob.m_142081_());
                });
            }
        }
    }

    /**
     * Looks the id up in the Forge entity registry and creates the entity; an unknown id or a type
     * that is not a Mob gives empty. When the partial has NBT, it is loaded onto the new mob.
     */
    private static Optional<Mob> createMob(ServerLevel world, PartialEntity partial) {
        ResourceLocation id = partial.getId();
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITIES.getValue(id);
        Entity entity = type == null ? null : type.m_20615_(world);

        if (entity instanceof Mob mob) {
            partial.getNbt().asWhole().ifPresent(mob::m_20258_);
            return Optional.of(mob);
        }

        return Optional.empty();
    }

    /**
     * Forgets the tracked mobs that died or are gone.
     */
    public void tick(ServerLevel world) {
        // A UUID is dropped when the level no longer returns a living entity for it or that entity
        // is dead, so mobs that cannot be found count as gone.
        this.alive.removeIf(id -> !(world.m_8791_(id) instanceof LivingEntity living) || !living.m_6084_());
    }

    public boolean hasAlive() {
        return !this.alive.isEmpty();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag blocks = new ListTag();
        this.blocks.forEach(block -> block.writeNbt().ifPresent(blocks::add));
        nbt.m_128365_("blocks", blocks);
        ListTag spawns = new ListTag();
        this.spawns.forEach(spawn -> spawn.writeNbt().ifPresent(spawns::add));
        nbt.m_128365_("spawns", spawns);
        ListTag alive = new ListTag();
        this.alive.forEach(id -> Adapters.UUID.writeNbt(id).ifPresent(alive::add));
        nbt.m_128365_("alive", alive);
        nbt.m_128405_("target", this.target);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // All three collections are cleared first, so a missing key leaves its collection empty
        // rather than stale.
        this.blocks.clear();
        this.spawns.clear();
        this.alive.clear();

        if (nbt.m_128423_("blocks") instanceof ListTag blocks) {
            for (Tag tag : blocks) {
                Block block = new Block();
                block.readNbt((CompoundTag) tag);
                this.blocks.add(block);
            }
        }

        if (nbt.m_128423_("spawns") instanceof ListTag spawns) {
            for (Tag tag : spawns) {
                Spawn spawn = new Spawn();
                spawn.readNbt((CompoundTag) tag);
                this.spawns.add(spawn);
            }
        }

        if (nbt.m_128423_("alive") instanceof ListTag alive) {
            alive.forEach(tag -> Adapters.UUID.readNbt(tag).ifPresent(this.alive::add));
        }

        // A missing target reads back as the default 1.
        this.target = nbt.m_128441_("target") ? nbt.m_128451_("target") : 1;
    }

    /**
     * A spawner block of the room: its offset from the controller and its group.
     */
    public static class Block implements ISerializable<CompoundTag, JsonObject> {
        /**
         * Defaults to the origin, which is the controller's own position once offset.
         */
        private BlockPos offset = BlockPos.f_121853_;
        /**
         * Null when ungrouped; written only when set, so absence reads back as null.
         */
        private String group;

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.BLOCK_POS.writeNbt(this.offset).ifPresent(tag -> nbt.m_128365_("pos", tag));

            if (this.group != null) {
                nbt.m_128359_("group", this.group);
            }

            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.offset = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("pos")).orElse(BlockPos.f_121853_);
            this.group = nbt.m_128441_("group") ? nbt.m_128461_("group") : null;
        }
    }

    /**
     * count mobs of the entity, from the spawner group.
     */
    public static class Spawn implements ISerializable<CompoundTag, JsonObject> {
        /**
         * Null after a read whose entity tag is missing or unreadable; spawnAtBlocks then skips
         * this spawn.
         */
        private PartialEntity entity;
        private int count;
        /**
         * Group name matched against Block.group; null means any block.
         */
        private String spawner;

        public Spawn() {
        }

        public Spawn(PartialEntity entity, int count, String spawner) {
            this.entity = entity;
            this.count = count;
            this.spawner = spawner;
        }

        public PartialEntity getEntity() {
            return this.entity;
        }

        public int getCount() {
            return this.count;
        }

        public String getSpawner() {
            return this.spawner;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.PARTIAL_ENTITY.writeNbt(this.entity).ifPresent(tag -> nbt.m_128365_("entity", tag));
            nbt.m_128405_("count", this.count);

            if (this.spawner != null) {
                nbt.m_128359_("spawner", this.spawner);
            }

            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.entity = Adapters.PARTIAL_ENTITY.readNbt(nbt.m_128423_("entity")).orElse(null);
            this.count = nbt.m_128451_("count");
            this.spawner = nbt.m_128441_("spawner") ? nbt.m_128461_("spawner") : null;
        }
    }
}
