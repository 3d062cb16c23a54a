/*
 * Tracks, for each player UUID, which DyeColor indices they have discovered, saves them as NBT and
 * sends each player their own set over ModNetwork. discoverColor and discoverAllColors add
 * indices, and reset drops a player's entry. Each marks the data through m_77762_ only when
 * something changed. The m_77760_ override, when given true, then sends each player reached
 * through the server their set. Reads hand out copies, and the static get methods return the one
 * instance stored under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiscoveredColorsMessage;
import selnenor.vault.util.DyeColor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DiscoveredColorsData extends SavedData {

    protected static final String DATA_NAME = "the_vault_DiscoveredColors";

    /**
     * The map is built at declaration, so it already exists when the tag constructor calls load.
     */
    private final Map<UUID, Set<Integer>> discoveredColors = new HashMap<>();

    private DiscoveredColorsData() {
    }

    private DiscoveredColorsData(CompoundTag compound) {
        this.load(compound);
    }

    public boolean discoverColor(UUID player, int colorIndex) {
        // validate it's within ranges
        if (!DyeColor.isValidIndex(colorIndex)) {
            // An index that fails DyeColor.isValidIndex is rejected before any map entry is
            // created.
            return false;
        }

        // check if player already discovered this color
        Set<Integer> playerSet = this.discoveredColors.computeIfAbsent(player, id -> new HashSet<>());
        if (!playerSet.contains(colorIndex)) {
            // discover
            playerSet.add(colorIndex);

            m_77762_();
            return true;
        }
        return false;
    }

    public void discoverAllColors(UUID player) {
        Set<Integer> playerSet = this.discoveredColors.computeIfAbsent(player, id -> new HashSet<>());
        boolean changed = false;
        // Adds indices 0 to getCount() minus 1, so a count of 16 adds 0 to 15; the data is marked
        // only if at least one index was missing.
        for (int i = 0; i < DyeColor.getCount(); i++) {
            if (!playerSet.contains(i)) {
                playerSet.add(i);
                changed = true;
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    public boolean hasDiscoveredColor(UUID player, int colorIndex) {
        return this.discoveredColors.getOrDefault(player, Collections.emptySet()).contains(colorIndex);
    }

    public Set<Integer> getDiscoveredColors(UUID player) {
        // Returns a copy, so changes made by a caller never reach the stored set.
        return new HashSet<>(this.discoveredColors.getOrDefault(player, Collections.emptySet()));
    }

    public void reset(UUID player) {
        // remove returns null when the player had no entry, so resetting an unknown player does
        // not mark the data.
        if (this.discoveredColors.remove(player) != null) {
            m_77762_();
        }
    }

    @Override
    public void m_77760_(boolean flag) {
        super.m_77760_(flag);
        if (flag) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null)
                srv.m_6846_().m_11314_().forEach(this::syncTo);
        }
    }

    public void syncTo(ServerPlayer player) {
        Set<Integer> colors = getDiscoveredColors(player.m_142081_());
        ModNetwork.CHANNEL.sendTo(new DiscoveredColorsMessage(colors),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public void load(CompoundTag compound) {
        this.discoveredColors.clear();
        CompoundTag colorsTag = compound.m_128469_("Colors");
        for (String uuidKey : colorsTag.m_128431_()) {
            // Each key must parse as a UUID, otherwise UUID.fromString throws
            // IllegalArgumentException; m_7176_ writes keys with uuid.toString, so saved data
            // reads back.
            UUID uuid = UUID.fromString(uuidKey);
            Set<Integer> colors = new HashSet<>();
            // NBT type 3 is int, matching the IntTag entries that m_7176_ writes.
            ListTag list = colorsTag.m_128437_(uuidKey, 3);

            for (int i = 0; i < list.size(); i++) {
                colors.add(list.m_128763_(i));
            }
            this.discoveredColors.put(uuid, colors);
        }
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(@Nonnull CompoundTag compound) {
        CompoundTag colorsTag = new CompoundTag();
        this.discoveredColors.forEach((uuid, colors) -> {
            ListTag list = new ListTag();
            colors.forEach(color -> list.add(IntTag.m_128679_(color)));
            // Each player becomes one int list under their UUID string inside the "Colors"
            // compound.
            colorsTag.m_128365_(uuid.toString(), list);
        });
        compound.m_128365_("Colors", colorsTag);
        return compound;
    }

    public static DiscoveredColorsData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredColorsData get(MinecraftServer server) {
        // Both constructors are private, so this call is how code outside this class obtains the
        // shared instance.
        return server.m_129783_().m_8895_().m_164861_(DiscoveredColorsData::new,
                DiscoveredColorsData::new, DATA_NAME);
    }
}
