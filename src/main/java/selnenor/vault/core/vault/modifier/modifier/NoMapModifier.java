/*
 * Holds configuration for a vault modifier as two Gson-exposed flags, one for the minimap and one
 * for the full map, read through the two query methods. The class registers no listeners and has
 * no behaviour of its own.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

public class NoMapModifier extends VaultModifier<NoMapModifier.Properties> {
    public NoMapModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    public static class Properties {
        /**
         * Both flags are final and set only in the constructor, so a loaded Properties never
         * changes.
         */
        @Expose
        private final boolean blockMinimap;
        @Expose
        private final boolean blockFullMap;


        public Properties(boolean blockMinimap, boolean blockFullMap) {
            this.blockMinimap = blockMinimap;
            this.blockFullMap = blockFullMap;
        }

        public boolean shouldBlockMinimap() {
            return blockMinimap;
        }

        public boolean shouldBlockFullMap() {
            return blockFullMap;
        }

    }
}
