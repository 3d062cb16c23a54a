/*
 * Sends a Brazier HUD ticker event to the client. The event is either a kindling that granted a
 * blessing or the brazier going cold. The reached heat tier travels as an enum ordinal, with -1
 * meaning no tier, and reachedTier() turns it back into an Optional. encode and decode share one
 * fixed field order, and handle queues the message to BrazierHud.showTicker on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.hud.BrazierHud;
import selnenor.vault.core.vault.objective.brazier.BrazierBlessing;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * Brazier ticker event shown on the client's Brazier HUD, either a kindling ({@link Kind#LIT})
 * or the brazier going cold ({@link Kind#WENT_COLD}).
 */
public record ClientboundBrazierTickerMessage(
        Kind kind,
        String playerName,
        ResourceLocation modifierId,
        int stacks,
        /** Ordinal of the heat tier reached, or -1 if none. */
        int reachedTierOrdinal,
        boolean baseComplete
) {

    /**
     * Ordinal written when no heat tier was reached, since real ordinals start at 0.
     */
    private static final int NO_TIER_REACHED = -1;

    /** Sentinel id for a not-applicable {@link ClientboundBrazierTickerMessage#modifierId()}. */
    private static final ResourceLocation NO_MODIFIER = VaultMod.id("empty");

    public enum Kind {LIT, WENT_COLD}

    /** A kindling event: player {@code kindler} granted a blessing. */
    public static ClientboundBrazierTickerMessage lit(String kindler, BrazierBlessing blessing, Optional<BrazierHeatTier> reachedTier, boolean baseComplete) {
        // Maps the Optional tier to its ordinal, so an empty Optional becomes -1 and a present
        // tier becomes 0 or higher.
        return new ClientboundBrazierTickerMessage(Kind.LIT, kindler, blessing.modifierId(), blessing.stacks(), reachedTier.map(Enum::ordinal).orElse(NO_TIER_REACHED), baseComplete);
    }

    /** The brazier went cold. */
    public static ClientboundBrazierTickerMessage wentCold() {
        // A cold event has no kindler, modifier, stacks or tier, so it fills an empty name,
        // NO_MODIFIER, 0, -1 and false to keep every field writable.
        return new ClientboundBrazierTickerMessage(Kind.WENT_COLD, "", NO_MODIFIER, 0, NO_TIER_REACHED, false);
    }

    /**
     * Inverse of the mapping in lit(). Any value other than -1 is resolved through
     * BrazierHeatTier.byOrdinal.
     */
    public Optional<BrazierHeatTier> reachedTier() {
        return reachedTierOrdinal == NO_TIER_REACHED ? Optional.empty() : Optional.of(BrazierHeatTier.byOrdinal(reachedTierOrdinal));
    }

    /**
     * Writes kind, name, modifier id, stacks, tier ordinal and flag in the order that decode reads
     * them back.
     */
    public static void encode(ClientboundBrazierTickerMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.kind);
        buffer.m_130070_(message.playerName);
        buffer.m_130085_(message.modifierId);
        buffer.m_130130_(message.stacks);
        buffer.m_130130_(message.reachedTierOrdinal);
        buffer.writeBoolean(message.baseComplete);
    }

    public static ClientboundBrazierTickerMessage decode(FriendlyByteBuf buffer) {
        // The constructor arguments are evaluated left to right, which keeps the reads in the same
        // order as encode.
        return new ClientboundBrazierTickerMessage(buffer.m_130066_(Kind.class), buffer.m_130277_(), buffer.m_130281_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    /**
     * The HUD update runs on the main thread through enqueueWork.
     */
    public static void handle(ClientboundBrazierTickerMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> BrazierHud.showTicker(message));
        context.setPacketHandled(true);
    }

}
