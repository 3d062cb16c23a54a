/*
 * Persists, as world saved data, which player UUID owns each Refined Storage controller, keyed by
 * dimension id and packed block position. get fetches the instance stored under DATA_NAME, passing
 * load to read saved data and the constructor for a new empty instance. setOwner and clearOwner
 * change the map and then call m_77762_. load and m_7176_ convert between the map and a list of
 * compound tags under "entries". forEachOwnedController lets callers find one owner's controllers
 * in any dimension.
 */
package selnenor.vault.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class RefinedStorageControllerOwners extends SavedData {
    private static final String DATA_NAME = "the_vault_RSControllerOwners";

    /**
     * Keys hold a ResourceLocation and a long rather than level objects, so they compare by value
     * and write directly to tags.
     */
    private final Map<ControllerKey, UUID> ownerByController = new HashMap<>();

    public static RefinedStorageControllerOwners get(ServerLevel level) {
        return level.m_142572_().m_129783_().m_8895_().m_164861_(
                RefinedStorageControllerOwners::load,
                RefinedStorageControllerOwners::new,
                DATA_NAME
        );
    }

    public void setOwner(ResourceKey<Level> dimension, BlockPos controllerPos, UUID ownerUuid) {
        ownerByController.put(new ControllerKey(dimension.m_135782_(), controllerPos.m_121878_()), ownerUuid);
        // Runs after every change to the map; clearOwner calls it only when an entry was actually
        // removed.
        m_77762_();
    }

    @Nullable
    public UUID getOwner(ResourceKey<Level> dimension, BlockPos controllerPos) {
        return ownerByController.get(new ControllerKey(dimension.m_135782_(), controllerPos.m_121878_()));
    }

    public void clearOwner(ResourceKey<Level> dimension, BlockPos controllerPos) {
        UUID removed = ownerByController.remove(new ControllerKey(dimension.m_135782_(), controllerPos.m_121878_()));
        if (removed != null) {
            m_77762_();
        }
    }

    /**
     * Iterates every controller whose recorded owner matches {@code ownerUuid}, invoking
     * the callback with the controller's dimension and position. The callback runs during
     * the iteration, so it must not modify this map.
     */
    public void forEachOwnedController(UUID ownerUuid, BiConsumer<ResourceLocation, BlockPos> consumer) {
        ownerByController.forEach((key, uuid) -> {
            if (uuid.equals(ownerUuid)) {
                // The packed long is turned back into a BlockPos, the reverse of the packing done
                // in setOwner.
                consumer.accept(key.dimension, BlockPos.m_122022_(key.packedPos));
            }
        });
    }

    public static RefinedStorageControllerOwners load(CompoundTag tag) {
        RefinedStorageControllerOwners data = new RefinedStorageControllerOwners();
        ListTag entries = tag.m_128437_("entries", 10);

        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            ResourceLocation dimension = ResourceLocation.m_135820_(entry.m_128461_("dim"));
            // An entry whose dimension string parses to null is skipped, because ControllerKey
            // rejects a null dimension.
            if (dimension == null) {
                continue;
            }
            long packedPos = entry.m_128454_("pos");
            UUID owner = entry.m_128342_("owner");
            // A duplicate dimension and position in the saved list keeps the last entry read.
            data.ownerByController.put(new ControllerKey(dimension, packedPos), owner);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        // Each entry writes the same three keys that load reads back: dim, pos and owner.
        ownerByController.forEach((key, uuid) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("dim", key.dimension.toString());
            entry.m_128356_("pos", key.packedPos);
            entry.m_128362_("owner", uuid);
            entries.add(entry);
        });
        tag.m_128365_("entries", entries);
        return tag;
    }

    /**
     * Being a record gives value equality and hashing, so a fresh key built in getOwner or
     * clearOwner finds the stored entry.
     */
    private record ControllerKey(ResourceLocation dimension, long packedPos) {
        private ControllerKey {
            // A null dimension fails here at construction, not later during save.
            Objects.requireNonNull(dimension);
        }
    }
}
