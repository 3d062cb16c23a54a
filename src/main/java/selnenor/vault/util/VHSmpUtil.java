/*
 * Tells whether a player is in the arena by comparing the id of its level's dimension with
 * the_vault:arena.
 */
package selnenor.vault.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Checks for the multiplayer arena world.
 */
public class VHSmpUtil {

    public static final ResourceLocation ARENA_DIMENSION = new ResourceLocation("the_vault", "arena");

    public static boolean isArenaWorld(Player player) {
        return player.f_19853_.m_46472_().m_135782_().equals(ARENA_DIMENSION);
    }
}
