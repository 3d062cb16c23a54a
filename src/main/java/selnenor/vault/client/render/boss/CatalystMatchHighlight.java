package selnenor.vault.client.render.boss;

import selnenor.vault.entity.boss.BossProtectionCatalystEntity;
import selnenor.vault.item.CatalystInhibitorItem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

/**
 * Decides how a {@link BossProtectionCatalystEntity} should be faded when
 * the player holds a {@link selnenor.vault.item.CatalystInhibitorItem} —
 * the inhibitor targets one specific catalyst type, read from the held
 * item at render time.
 */
public final class CatalystMatchHighlight {

    /** Alpha applied to catalysts the held inhibitor does not target. */
    private static final float UNMATCHED_ALPHA = 0.35f;

    private CatalystMatchHighlight() {
    }

    /** True only while the player holds the matching inhibitor, not merely any inhibitor. */
    public static boolean isMatchedByHeldInhibitor(BossProtectionCatalystEntity catalyst) {
        // False with no player, with no inhibitor in either hand, or with an inhibitor of another
        // catalyst type.
        return heldInhibitorType()
                .map(type -> type == catalyst.getCatalystType())
                .orElse(false);
    }

    /**
     * Full opacity when the held inhibitor targets this catalyst, faded
     * otherwise. With no inhibitor held every catalyst stays fully
     * visible.
     */
    public static float alphaOf(BossProtectionCatalystEntity catalyst) {
        // An inhibitor of another type fades this catalyst to 0.35. With no inhibitor or no
        // player, every catalyst stays at 1.0.
        return heldInhibitorType()
                .map(type -> type == catalyst.getCatalystType() ? 1.0f : UNMATCHED_ALPHA)
                .orElse(1.0f);
    }

    private static Optional<BossProtectionCatalystEntity.CatalystType> heldInhibitorType() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Before a player exists, this counts as holding nothing, so nothing fades.
        if (player == null) {
            return Optional.empty();
        }

        // Hands are checked in enum order, so if both hold inhibitors, the main hand's type wins.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof CatalystInhibitorItem inhibitor) {
                return Optional.of(inhibitor.getCatalystType());
            }
        }

        return Optional.empty();
    }
}
