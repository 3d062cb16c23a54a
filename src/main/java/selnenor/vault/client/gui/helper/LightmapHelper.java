package selnenor.vault.client.gui.helper;

/**
 * Packed light values as the game's renderers take them: block light in the low half, sky light
 * in the high half, each a level from 0 to 15 shifted left by 4.
 */
public class LightmapHelper {

    public static int getPackedLightCoords(int blockLight, int skyLight) {
        return (blockLight << 4) | (skyLight << 20);
    }

    /**
     * The same level for block and sky light.
     */
    public static int getPackedLightCoords(int light) {
        return getPackedLightCoords(light, light);
    }

    /**
     * Full block and sky light (15, 15), so things draw at full brightness.
     */
    public static int getPackedFullbrightCoords() {
        return getPackedLightCoords(15, 15);
    }

}
