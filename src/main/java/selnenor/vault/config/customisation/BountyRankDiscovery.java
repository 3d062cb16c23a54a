/*
 * A customisation requirement met once the player has claimed a given bounty hunter rank. It
 * supplies a long and a short requirement text, a sort key in the 200000 band, and round-trips the
 * rank through NBT and JSON under the key "rank".
 */
package selnenor.vault.config.customisation;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.world.data.BountyBoardData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class BountyRankDiscovery extends CustomisationDiscovery {

    /**
     * Zero when built through the no-argument constructor, until readNbt or readJson sets it.
     */
    private int rank;

    public BountyRankDiscovery() {
    }

    public BountyRankDiscovery(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Looks up bounty board data from the player's server, then asks the player's own board
        // whether this exact rank has been claimed.
        return BountyBoardData.get(player.m_20194_()).getBoard(player.m_142081_()).hasClaimedRank(this.rank);
    }

    @Override
    public Component getRequirementText(String customisationType) {
        return new TextComponent("Claim Bounty Hunter Rank " + this.rank + " to use this " + customisationType)
                .m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public String getShortRequirement() {
        return "Bounty Rank " + this.rank;
    }

    @Override
    public int getSortKey() {
        // The 200000 offset places bounty requirements after greed tiers (100000 band) and before
        // god reputation (300000 band), as long as values stay below 100000. For example, rank 5
        // gives 200005.
        return 200000 + this.rank;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // The rank is written only when the adapter produces a tag. The compound is returned
        // either way, so it may be empty.
        Adapters.INT.writeNbt(this.rank).ifPresent(tag -> nbt.m_128365_("rank", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // When the adapter yields nothing for "rank", the rank falls back to 0.
        this.rank = Adapters.INT.readNbt(nbt.m_128423_("rank")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.INT.writeJson(this.rank).ifPresent(tag -> json.add("rank", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Same fallback to 0 as readNbt, applied to the JSON "rank" member.
        this.rank = Adapters.INT.readJson(json.get("rank")).orElse(0);
    }
}
