/*
 * Applies the rolled modifier to a player's instance of the configured attribute when they join
 * the room, and takes it off by the action's id when they leave.
 */
package selnenor.vault.core.vault.challenge.action;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Lays the attribute modifier on each player in the room while they are in it.
 */
public class PlayerVanillaAttributeChallengeAction extends VanillaAttributeChallengeAction {

    @Override
    public void onAddPlayer(Player player) {
        AttributeInstance instance = player.m_21051_(this.getConfig().attribute);

        // A player whose instance comes back null gets nothing here, and onRemovePlayer skips that
        // player the same way.
        if (instance == null) {
            return;
        }

        instance.m_22120_(this.uuid);
        instance.m_22125_(new AttributeModifier(this.uuid, "Challenge Modifier", this.amount, this.getConfig().operation));
    }

    @Override
    public void onRemovePlayer(Player player) {
        AttributeInstance instance = player.m_21051_(this.getConfig().attribute);

        if (instance != null) {
            instance.m_22120_(this.uuid);
        }
    }
}
