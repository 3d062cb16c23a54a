package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A nine-sliced button for a gear modification. How much bronze each player holds is kept for a
 * short while in {@link #BRONZE_CACHE}, keyed by the player's id, so the buttons need not count it
 * every frame; whoever changes a player's bronze invalidates that player's entry.
 */
public class ModificationButtonElement<E extends ModificationButtonElement<E>> extends NineSliceButtonElement<E> {

    public static final Cache<UUID, Integer> BRONZE_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(1L, TimeUnit.SECONDS)
            .build();

    public ModificationButtonElement(ISpatial spatial, NineSliceButtonTextures textures, Runnable onClick) {
        super(spatial, textures, onClick);
    }

}
