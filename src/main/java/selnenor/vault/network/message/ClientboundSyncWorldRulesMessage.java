/*
 * Copies four mod game rules from the server to the client: Xaero allowance, locker, vault timer
 * in minutes and vault tracker. of reads them from a GameRules instance, and encode and decode
 * move them as three booleans and one int in a fixed order. handle queues applyOnClient, which
 * first sets the Xaero integration flag and then, if a local player exists, writes all four values
 * into that player's level game rules.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.integration.IntegrationXaero;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundSyncWorldRulesMessage {
    private final boolean allowXaero;
    private final boolean locker;
    private final int vaultTimerMinutes;
    private final boolean vaultTracker;

    public ClientboundSyncWorldRulesMessage(boolean allowXaero, boolean locker, int vaultTimerMinutes, boolean vaultTracker) {
        this.allowXaero = allowXaero;
        this.locker = locker;
        this.vaultTimerMinutes = vaultTimerMinutes;
        this.vaultTracker = vaultTracker;
    }

    /**
     * Three rules are read with the boolean getter and VAULT_TIMER with the integer getter, so
     * each rule must use the getter that matches its value type.
     */
    public static ClientboundSyncWorldRulesMessage of(GameRules gameRules) {
        return new ClientboundSyncWorldRulesMessage(
                gameRules.m_46207_(ModGameRules.ALLOW_XAERO),
                gameRules.m_46207_(ModGameRules.LOCKER),
                gameRules.m_46215_(ModGameRules.VAULT_TIMER),
                gameRules.m_46207_(ModGameRules.VAULT_TRACKER)
        );
    }

    public static void encode(ClientboundSyncWorldRulesMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.allowXaero);
        buffer.writeBoolean(message.locker);
        buffer.m_130130_(message.vaultTimerMinutes);
        buffer.writeBoolean(message.vaultTracker);
    }

    /**
     * Reads back in encode's order, allowXaero, locker, vaultTimerMinutes, vaultTracker, which is
     * also the constructor's parameter order.
     */
    public static ClientboundSyncWorldRulesMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundSyncWorldRulesMessage(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }

    public static void handle(ClientboundSyncWorldRulesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundSyncWorldRulesMessage message) {
        // This runs before the player check, so the Xaero flag is updated even when there is no
        // local player and the game-rule writes below are skipped.
        IntegrationXaero.setAllowedInVaultHuntersDimensions(message.allowXaero);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // Each rule is cast to the value class of its type, three BooleanValue and one
        // IntegerValue, before it is set; a rule cast to the wrong class would throw
        // ClassCastException.
        GameRules gameRules = player.m_183503_().m_46469_();
        gameRules.m_46170_(ModGameRules.ALLOW_XAERO).m_46246_(message.allowXaero, null);
        gameRules.m_46170_(ModGameRules.LOCKER).m_46246_(message.locker, null);
        gameRules.m_46170_(ModGameRules.VAULT_TIMER).m_151489_(message.vaultTimerMinutes, null);
        gameRules.m_46170_(ModGameRules.VAULT_TRACKER).m_46246_(message.vaultTracker, null);
    }
}
