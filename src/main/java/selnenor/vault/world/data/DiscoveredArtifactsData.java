/*
 * Keeps, for each player UUID, the set of integer artifact ids that player has found, saves it as
 * NBT and sends each player their own set over ModNetwork. discoverArtifactAndBroadcast records an
 * id through discoverArtifact and, only when the id is new, shows the player a gray translated
 * message holding a yellow "Artifact #n" text. A new id marks the data through m_77762_. The
 * m_77760_ override sends a fresh packet to each player reached through the server whenever it is
 * given true. Instances come from the static get methods, which return the one object stored under
 * DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.util.nbt.NBTHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DiscoveredArtifactsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_DiscoveredArtifacts";

    /**
     * Maps a player UUID to the artifact ids that player has discovered; players who never
     * discovered anything have no entry.
     */
    protected Map<UUID, Set<Integer>> discoveredArtifacts;

    private DiscoveredArtifactsData() {
        this.discoveredArtifacts = new HashMap<>();
    }

    private DiscoveredArtifactsData(CompoundTag tag) {
        this.discoveredArtifacts = new HashMap<>();
        // The map is assigned before load because load begins by clearing it.
        load(tag);
    }

    public void discoverArtifactAndBroadcast(int artifactId, Player player) {
        // discoverArtifact returns true only for an id not yet held, so finding the same artifact
        // again shows no message.
        if (this.discoverArtifact(player.m_142081_(), artifactId)) {
            this.broadcastDiscovery(artifactId, player);
        }
    }

    private void broadcastDiscovery(int artifactId, Player player) {
        MutableComponent artifactNumberCmp = new TextComponent("Artifact #" + artifactId)
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFE400)));
        MutableComponent message = (new TranslatableComponent("message.the_vault.discovered_artifact", artifactNumberCmp))
                .m_130940_(ChatFormatting.GRAY);
        player.m_5661_(message, true);
    }

    public boolean discoverArtifact(UUID playerId, int artifactId) {
        Set<Integer> artifacts = this.discoveredArtifacts.computeIfAbsent(playerId, id -> new HashSet<>());
        // Set.add returns false for a duplicate, so the data is marked only when the id is new.
        if (artifacts.add(artifactId)) {
            this.m_77762_();
            return true;
        }

        return false;
    }

    public boolean hasDiscovered(Player player, int artifactId) {
        return this.hasDiscovered(player.m_142081_(), artifactId);
    }

    public boolean hasDiscovered(UUID playerId, int artifactId) {
        // An unknown player reads as having nothing, and no map entry is created for them.
        return this.discoveredArtifacts.getOrDefault(playerId, Collections.emptySet()).contains(artifactId);
    }

    public Set<Integer> getDiscoveredArtifacts(Player player) {
        return this.getDiscoveredArtifacts(player.m_142081_());
    }

    public Set<Integer> getDiscoveredArtifacts(UUID playerId) {
        // Returns the stored set itself rather than a copy, so callers see later changes; an
        // unknown player gets the shared immutable empty set.
        return this.discoveredArtifacts.getOrDefault(playerId, Collections.emptySet());
    }

    public boolean discoveredAllArtifacts(Player player) {
        return this.discoveredAllArtifacts(player.m_142081_());
    }

    public boolean discoveredAllArtifacts(UUID playerId) {
        Set<Integer> discovered = this.getDiscoveredArtifacts(playerId);
        // Completion checks the fixed range 1 to 25 inclusive: a set holding 1 to 24 plus 26
        // returns false because 25 is missing, and ids outside the range never count.
        int totalArtifacts = 25;

        for(int i = 1; i <= totalArtifacts; ++i) {
            if (!discovered.contains(i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void m_77760_(boolean flag) {
        super.m_77760_(flag);
        // Only a true flag triggers the sync, and nothing is sent while no server is running.
        if (flag) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null)
                srv.m_6846_().m_11314_().forEach(this::syncTo);
        }
    }

    private DiscoveredEntriesMessage getUpdatePacket(UUID playerId) {
        Set<ResourceLocation> artifactIds = new HashSet<>();
        // Each id becomes VaultMod.id("artifact_" + id), so id 7 is sent as the path "artifact_7".
        this.discoveredArtifacts.getOrDefault(playerId, Collections.emptySet())
                .forEach(id -> artifactIds.add(VaultMod.id("artifact_" + id)));
        return new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.ARTIFACTS, artifactIds);
    }

    public void syncTo(ServerPlayer player) {
        // Sends the given player only their own discoveries, built fresh from the current map.
        ModNetwork.CHANNEL.sendTo(this.getUpdatePacket(player.m_142081_()), player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    public void load(CompoundTag tag) {
        // Clearing first makes a reload replace the current state instead of merging into it.
        this.discoveredArtifacts.clear();
        // NBT type 10 is compound, matching the per-player entries that m_7176_ writes.
        ListTag playerArtifacts = tag.m_128437_("artifacts", 10);
        for (int i = 0; i < playerArtifacts.size(); i++) {
            CompoundTag playerTag = playerArtifacts.m_128728_(i);
            UUID playerId = playerTag.m_128342_("player");
            Set<Integer> artifacts = NBTHelper.readSet(playerTag, "artifacts", IntTag.class, IntTag::m_7047_);
            this.discoveredArtifacts.put(playerId, artifacts);
        }
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
        ListTag playerArtifacts = new ListTag();
        this.discoveredArtifacts.forEach((playerId, artifacts) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", playerId);
            // Each list entry holds one player under "player" with their ids under "artifacts",
            // the same keys load reads back.
            NBTHelper.writeCollection(playerTag, "artifacts", artifacts, IntTag.class, IntTag::m_128679_);

            playerArtifacts.add(playerTag);
        });

        tag.m_128365_("artifacts", playerArtifacts);
        return tag;
    }

    public static DiscoveredArtifactsData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredArtifactsData get(MinecraftServer server) {
        // Both constructors are private, so code outside this class obtains an instance only
        // through this call, keyed by DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(DiscoveredArtifactsData::new,
                DiscoveredArtifactsData::new, DATA_NAME);
    }
}
