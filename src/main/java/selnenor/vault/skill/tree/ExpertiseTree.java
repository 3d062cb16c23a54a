/*
 * Holds a player's expertises as a plain SkillTree. Its only difference is sync, which sends the
 * whole tree in a KnownExpertisesMessage when the context's source is a ServerPlayer.
 */
package selnenor.vault.skill.tree;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.KnownExpertisesMessage;
import selnenor.vault.skill.base.SkillContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * A player's expertises.
 */
public class ExpertiseTree extends SkillTree {

    public ExpertiseTree() {
    }

    @Override
    public void sync(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KnownExpertisesMessage(this)));
    }
}
