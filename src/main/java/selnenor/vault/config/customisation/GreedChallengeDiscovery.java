/*
 * A customisation unlock rule that a player passes once they have finished a greed tier challenge:
 * a specific one when challengeId is set, otherwise any at all. test first requires the player to
 * have a greed tree, then asks TierChallengesData for that player's finished challenges.
 * challengeId is the only state, and the NBT and JSON read and write pairs all store it under the
 * key "challengeId", so a rule round-trips through either form. getRequirementText looks the id up
 * in the greed challenges config to show readable text.
 */
package selnenor.vault.config.customisation;

import com.google.gson.JsonObject;

import selnenor.vault.config.greed.GreedChallengesConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.TierChallengesData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class GreedChallengeDiscovery extends CustomisationDiscovery {
    private String challengeId; // null or empty = any completed challenge

    public GreedChallengeDiscovery() { }

    public GreedChallengeDiscovery(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getChallengeId() {
        return challengeId;
    }

    @Override
    public boolean test(ServerPlayer player) {
        PlayerGreedTreeData treeData = PlayerGreedTreeData.get(player.m_183503_());
        GreedTree greedTree = treeData.getGreedTree(player.m_142081_());
        // A player with no greed tree fails here, even if challenges are recorded as finished.
        if (greedTree == null) {
            return false;
        }

        // If no challengeId specified, check for any completed challenge
        if (challengeId == null || challengeId.isEmpty()) {
            // A blank id accepts any entry in the finished collection; an empty collection fails.
            return !TierChallengesData.get(player.m_20194_()).getChallenges(player.m_142081_()).getFinished().isEmpty();
        }

        // Check for specific challenge
        return TierChallengesData.get(player.m_20194_()).getChallenges(player.m_142081_()).isFinished(challengeId);
    }

    @Override
    public Component getRequirementText(String customisationType) {
        String challengeName = "Unknown";
        // The text stays "Unknown" when the config is not loaded, the id is null, or getRow finds
        // no row; an empty id still reaches getRow.
        if (ModConfigs.GREED_CHALLENGES != null && challengeId != null) {
            challengeName = ModConfigs.GREED_CHALLENGES.getRow(challengeId).map(GreedChallengesConfig.Row::getText).orElse(challengeName);
        }
        return new TextComponent("Complete Greed Challenge Crystal " + challengeName + " to use this " + customisationType).m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // The compound is returned even when the adapter yields nothing, so callers always get a
        // tag.
        Adapters.UTF_8.writeNbt(this.challengeId).ifPresent(tag -> nbt.m_128365_("challengeId", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // When the adapter yields nothing, challengeId becomes null, which test treats as any
        // completed challenge.
        this.challengeId = Adapters.UTF_8.readNbt(nbt.m_128423_("challengeId")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.UTF_8.writeJson(this.challengeId).ifPresent(tag -> json.add("challengeId", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.challengeId = Adapters.UTF_8.readJson(json.get("challengeId")).orElse(null);
    }
}
