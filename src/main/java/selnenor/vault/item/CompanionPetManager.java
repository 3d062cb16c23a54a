/*
 * Handles the server-side life of companion pets: spawning a PetEntity from a companion stack,
 * removing it, and bringing the world in line with what the player has equipped. SPAWNED_PETS,
 * shared by all the methods, maps a player's UUID to the numeric entity id of their tracked pet.
 * spawnPet writes this entry, ensurePetExists rewrites it to the surviving pet, and despawnPet and
 * cleanupPlayer remove it. spawnPet calls despawnPet first, so a new spawn replaces any earlier
 * pet instead of adding to it.
 */
package selnenor.vault.item;

import com.mojang.authlib.GameProfile;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;

public class CompanionPetManager {
    /**
     * Holds entity ids rather than entity references, so each entry is resolved through the level
     * by id when it is used.
     */
    private static final ConcurrentHashMap<UUID, Integer> SPAWNED_PETS = new ConcurrentHashMap<>();

    public static void spawnPet(ServerPlayer player, ItemStack stack) {
        // Spectators don't get a pet
        if (player.m_5833_()) return;

        // Clearing first keeps at most one tracked pet per player and also sweeps away untracked
        // owned pets near the player.
        despawnPet(player);

        ServerLevel level = (ServerLevel) player.f_19853_;
        CompanionSeries series = CompanionItem.getPetSeries(stack);
        String petType = CompanionItem.getPetType(stack);

        EntityType<? extends PetEntity> type = ModEntities.PET;

        PetEntity pet = type.m_20615_(level);
        if (pet != null) {
            pet.setOwner(player);
            pet.setCompanionData(stack);

            // Only PET series stacks get variant traits, and only when PetHelper knows the pet
            // type and that variant has traits.
            if (series == CompanionSeries.PET) { // If pet has built in ability
                PetHelper.getVariant(petType).ifPresent(variant -> {
                    if (variant.traits() != null)
                        variant.traits().apply(pet);
                });
            }

            CompoundTag spawnData = CompanionItem.getSpawnData(stack);
            // Stored spawn data is reused, so the pet keeps the same vanilla data across spawns.
            // Otherwise a vanilla mob of the type named by petType is created once; its saved data
            // is written back onto the stack and applied to the pet. An unknown type name or a
            // non-Mob type leaves the pet without vanilla data.
            if (spawnData != null) {
                pet.setVanillaEntityData(spawnData);

            } else {
                EntityType<?> vanilla = EntityType.m_20632_(petType).orElse(null);
                if (vanilla != null) {
                    Entity entity = vanilla.m_20615_(level);
                    if (entity instanceof Mob mob) {
                        mob.m_6518_(level, level.m_6436_(player.m_142538_()), MobSpawnType.MOB_SUMMONED, null, null);
                        if (mob instanceof AgeableMob ageMob)
                            ageMob.m_146762_(0);

                        CompoundTag newSpawnData = mob.m_20240_(new CompoundTag());

                        CompanionItem.setSpawnData(stack, newSpawnData);
                        pet.setVanillaEntityData(newSpawnData);
                    }
                }
            }

            // Pets - custom trail particle effects
            List<Integer> cols = CompanionItem.getAllCosmeticColours(stack);
            List<CompanionParticleTrailItem.TrailType> types = CompanionItem.getAllCosmeticTrailTypes(stack);

            List<Integer> validCols = new ArrayList<>();
            List<CompanionParticleTrailItem.TrailType> validTypes = new ArrayList<>();

            // Colours and trail types are paired by index, and a pair is kept only when a type
            // exists at that index and the colour is not -1. For example, colours [red, -1, green]
            // with types [DUST, HEART] give [red] with [DUST]: the -1 drops index 1, and index 2
            // has no type.
            for (int i = 0; i < cols.size(); i++) {
                if (i < types.size() && cols.get(i) != -1) {
                    validCols.add(cols.get(i));
                    validTypes.add(types.get(i));
                }
            }

            pet.setParticleColours(validCols);
            pet.setParticleTrailTypes(validTypes);

            applySkinsToEntity(pet, stack);

            pet.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            level.m_7967_(pet);

            // The id is recorded only after the entity has been added to the level, keyed by the
            // player's UUID.
            SPAWNED_PETS.put(player.m_142081_(), pet.m_142049_());
        } else {
            // A failed entity creation throws instead of leaving the player without a pet and no
            // error.
            throw new IllegalStateException("Failed to create pet entity of type: " + type);
        }
    }

    public static void despawnPet(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.f_19853_;

        Integer petId = SPAWNED_PETS.remove(player.m_142081_());
        if (petId != null) {
            Entity entity = level.m_6815_(petId);
            if (entity instanceof PetEntity) {
                entity.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }

        // The sweep covers the player's bounding box grown by 20 blocks and catches owned pets the
        // map does not track. Pets farther away are left alone.
        level.m_45976_(PetEntity.class, player.m_142469_().m_82400_(20)) // Look for any pets within X blocks of player
            .stream()
            .filter(pet -> player.equals(pet.getOwner())) // Filter for player-owned pets
            .forEach(pet -> pet.m_142687_(Entity.RemovalReason.DISCARDED)); // Despawn them
    }

    public static void ensurePetExists(ServerPlayer player, ItemStack stack) {
        // Spectators: remove any pet
        if (player.m_5833_()) {
            despawnPet(player);
            return;
        }

        ServerLevel level = (ServerLevel) player.f_19853_;

        // If they're supposed to own a pet
        Optional<ItemStack> equipped = CompanionItem.getCompanion(player);
        // A pet should exist only when the player's equipped companion matches this stack. A
        // mismatch, or no equipped companion, removes the pet.
        if (!equipped.isEmpty() && ItemStack.m_41728_(equipped.get(), stack)) {
            // World search
            List<PetEntity> pets = level.m_45976_(PetEntity.class, player.m_142469_().m_82400_(32.0))
                .stream()
                .filter(p -> player.equals(p.getOwner()))
                .toList();

            // If they are supposed to exist, but don't, spawn it
            if (pets.isEmpty()) {
                spawnPet(player, stack);
                return;
            }

            // If there are multiple for some reason, keep the first one as the active pet and remove all the others
            PetEntity keep = pets.get(0);
            SPAWNED_PETS.put(player.m_142081_(), keep.m_142049_());

            for (int i = 1; i < pets.size(); i++)
                pets.get(i).m_142687_(Entity.RemovalReason.DISCARDED);
        } else {
            despawnPet(player);
        }
    }

    public static void applySkinsToEntity(PetEntity entity, ItemStack stack) {
        CompanionSeries series = CompanionItem.getPetSeries(stack);

        if (series == CompanionSeries.LEGEND) {
            String playerName = CompanionItem.getPetName(stack);

            if (playerName != null && !playerName.isEmpty()) {
                // LEGEND stacks with a non-empty pet name get a profile with a null id and that
                // name. Other series and blank names leave the entity's profile untouched.
                GameProfile profile = new GameProfile(null, playerName);
                entity.setGameProfile(profile); // Skin is resolved from the player name, without a UUID
            }
        }
    }

    /**
     * Remove the tracked pet of the player.
     * @param player Player instance.
     * @param level ServerLevel instance.
     */
    public static void cleanupPlayer(ServerPlayer player, ServerLevel level)  {
        cleanupPlayer(level, player.m_142081_());
    }

    /**
     * Unlike despawnPet, this needs only the UUID and does no area sweep. It removes only the
     * tracked pet, and only if that entity is a PetEntity that passes m_6084_.
     */
    public static void cleanupPlayer(ServerLevel level, java.util.UUID playerId) {
        Integer petId = SPAWNED_PETS.remove(playerId);
        if (petId == null) return;
        Entity entity = level.m_6815_(petId);
        if (entity instanceof PetEntity pet && pet.m_6084_()) {
            pet.m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Returns null when the player has no tracked pet.
     */
    public static Integer getSpawnedPetId(java.util.UUID playerUUID) {
        return SPAWNED_PETS.get(playerUUID);
    }
}
