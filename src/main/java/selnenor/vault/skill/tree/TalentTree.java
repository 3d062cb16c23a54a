/*
 * Holds a player's talents as a plain SkillTree. Its only difference is sync, which sends the
 * whole tree in a KnownTalentsMessage when the context's source is a ServerPlayer.
 */
package selnenor.vault.skill.tree;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.KnownTalentsMessage;
import selnenor.vault.skill.base.SkillContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * A player's talents.
 */
public class TalentTree extends SkillTree {

    public TalentTree() {
    }

    @Override
    public void sync(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KnownTalentsMessage(this)));
    }
}
