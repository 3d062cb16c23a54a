package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.entity.entity.TempleCrateEntity;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A temple crate is carried by riding on the player who picked it up; these read that from the
 * player's passengers, on either side.
 */
public final class TempleCarry {
    private TempleCarry() {
    }

    public static Optional<TempleCrateEntity> carriedCrate(Player player) {
        for (Entity passenger : player.m_20197_()) {
            if (passenger instanceof TempleCrateEntity crate) {
                return Optional.of(crate);
            }
        }

        return Optional.empty();
    }

    public static boolean isCarrying(Player player) {
        return carriedCrate(player).isPresent();
    }
}
