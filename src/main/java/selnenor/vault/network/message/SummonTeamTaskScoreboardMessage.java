/*
 * Handles a client request to place a team task scoreboard entity. The message has no payload, so
 * a single shared instance is both encoded (as nothing) and returned from decode. On the server,
 * the queued work requires a sender who passes a permission check at level 2. It then creates the
 * entity in the sender's level and places it at the sender's position.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModEntities;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * An operator asks for a team task scoreboard to be placed where they stand, facing them.
 */
public class SummonTeamTaskScoreboardMessage {
    public static final SummonTeamTaskScoreboardMessage INSTANCE = new SummonTeamTaskScoreboardMessage();

    public static void encode(SummonTeamTaskScoreboardMessage message, FriendlyByteBuf buffer) {
    }

    public static SummonTeamTaskScoreboardMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(SummonTeamTaskScoreboardMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a player sender there is nowhere to place the board, so the work ends.
            if (sender == null) {
                return;
            }
            // Placing a scoreboard is an operator action.
            if (!sender.m_20310_(2)) {
                return;
            }
            // Creation may return null, and then nothing is added to the level.
            Entity scoreboard = ModEntities.TEAM_TASK_SCOREBOARD.m_20615_(sender.f_19853_);
            if (scoreboard != null) {
                // The yaw is the sender's plus 180 so the board faces back at them, and the pitch
                // is zero. For example, a sender yaw of 90 gives 270.
                scoreboard.m_7678_(sender.m_20185_(), sender.m_20186_(), sender.m_20189_(), sender.m_146908_() + 180.0F, 0.0F);
                sender.f_19853_.m_7967_(scoreboard);
            }
        });
        context.setPacketHandled(true);
    }
}
