/*
 * Keeps a saved, per-player record of which companion variants each player has unlocked, keyed by
 * player UUID, with variant ids lowercased before storing or lookup. unlock and lock change a
 * player's set and call m_77762_ only when the set really changed. syncTo turns a player's ids
 * into ResourceLocations through VaultMod::id and sends them to that client as a
 * COMPANION_VARIANTS DiscoveredEntriesMessage. m_7176_ and load convert the map to and from NBT,
 * with one string list per UUID key, and get fetches the single shared instance under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

public class CompanionVariantUnlockData extends SavedData {

    private static final String DATA_NAME = "the_vault_CompanionVariantUnlocks";
    /**
     * Sets hold only normalized ids; a player may map to an empty set, since reads create entries
     * too.
     */
    private final Map<UUID, Set<String>> unlockedVariants = new HashMap<>();

    private CompanionVariantUnlockData() {
    }

    private CompanionVariantUnlockData(CompoundTag nbt) {
        this.load(nbt);
    }

    /**
     * A null id becomes "" and other ids are lowercased, so "Fox" and "FOX" both become "fox".
     */
    private static String normalize(String variantId) {
        return variantId == null ? "" : variantId.toLowerCase(Locale.ROOT);
    }

    private Set<String> getInternal(UUID playerId) {
        // computeIfAbsent inserts an empty set even for pure queries, and these empty entries are
        // later saved as empty lists.
        return this.unlockedVariants.computeIfAbsent(playerId, id -> new HashSet<>());
    }

    public boolean isUnlocked(UUID playerId, String variantId) {
        return this.getInternal(playerId).contains(normalize(variantId));
    }

    public boolean unlock(UUID playerId, String variantId) {
        String normalized = normalize(variantId);
        if (normalized.isEmpty()) {
            return false;
        }

        // add returns false for a duplicate, so unlocking twice neither marks nor syncs anything.
        boolean changed = this.getInternal(playerId).add(normalized);
        if (changed) {
            this.m_77762_();
        }

        return changed;
    }

    public boolean lock(UUID playerId, String variantId) {
        String normalized = normalize(variantId);
        if (normalized.isEmpty()) {
            return false;
        }

        // remove returns false when the id was never unlocked.
        boolean changed = this.getInternal(playerId).remove(normalized);
        if (changed) {
            this.m_77762_();
        }

        return changed;
    }

    public Set<String> getUnlocked(UUID playerId) {
        // Copying before wrapping means callers can neither change the stored set nor see later
        // changes.
        return Collections.unmodifiableSet(new HashSet<>(this.getInternal(playerId)));
    }

    public void syncTo(ServerPlayer player) {
        Set<ResourceLocation> payload = this.getUnlocked(player.m_142081_())
            .stream()
            .map(VaultMod::id)
            .collect(Collectors.toSet());
        DiscoveredEntriesMessage message =
            new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.COMPANION_VARIANTS, payload);
        // Sent only to this one player's connection.
        ModNetwork.CHANNEL.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    // Marking the data dirty also pushes the current unlocks to every online player.
    @Override
    public void m_77760_(boolean forceSync) {
        super.m_77760_(forceSync);
        // Only a forced call pushes unlocks; without the flag nothing is sent.
        if (forceSync) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.m_6846_().m_11314_().forEach(this::syncTo);
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // Writes into the given tag, so keys already in it stay unless a UUID overwrites them.
        this.unlockedVariants.forEach((uuid, variants) -> {
            ListTag variantList = new ListTag();
            variants.forEach(variant -> variantList.add(StringTag.m_129297_(variant)));
            nbt.m_128365_(uuid.toString(), variantList);
        });
        return nbt;
    }

    private void load(CompoundTag nbt) {
        // Clearing first makes load replace the contents instead of merging into them.
        this.unlockedVariants.clear();
        for (String key : nbt.m_128431_()) {
            try {
                UUID uuid = UUID.fromString(key);
                Set<String> variants = new HashSet<>();
                // Type 8 is the NBT string tag id, matching the StringTags m_7176_ writes.
                ListTag variantList = nbt.m_128437_(key, 8);
                for (Tag entry : variantList) {
                    // Non-string entries are dropped, and stored values are normalized again, so
                    // mixed-case saved ids load lowercased.
                    if (entry instanceof StringTag str) {
                        variants.add(normalize(str.m_7916_()));
                    }
                }
                this.unlockedVariants.put(uuid, variants);
            } catch (IllegalArgumentException ignored) {
                // keys that are not valid UUIDs are skipped
            }
        }
    }

    public static CompanionVariantUnlockData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static CompanionVariantUnlockData get(MinecraftServer server) {
        // The no-argument constructor builds fresh data and the CompoundTag one rebuilds it from
        // saved NBT, both under DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(CompanionVariantUnlockData::new,
            CompanionVariantUnlockData::new, DATA_NAME);
    }
}
