package selnenor.vault.client.gui.screen.stats;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Starring of stats by key: whether a stat is starred, toggling it, and the tooltip lines for it.
 */
public interface StatStars {

    /**
     * Whether the stat with this key is starred.
     */
    boolean isStarred(String key);

    /**
     * Stars or unstars the stat with this key.
     */
    void toggle(String key);

    /**
     * Tooltip lines for the stat with this key.
     *
     * @param atCap whether the star cap is reached
     */
    List<Component> tooltip(String key, boolean atCap);
}
