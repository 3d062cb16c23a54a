/*
 * Lists the vault chest kinds with their display names and supplies their small screen icons on
 * the client, resolving each icon lazily the first time it is requested.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;

public enum VaultChestType {
    WOODEN("Wooden"),
    GILDED("Gilded"),
    LIVING("Living"),
    ORNATE("Ornate"),
    TREASURE("Treasure"),
    ALTAR("Altar"),
    HARDENED("Hardened"),
    ENIGMA("Enigma"),
    FLESH("Flesh");

    private final String name;
    /**
     * Held as Object and cast in getIcon; it stays null for types that have no icon.
     */
    private Object icon = null;
    private boolean iconsInitialized = false;

    VaultChestType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @OnlyIn(Dist.CLIENT)
    public synchronized TextureAtlasRegion getIcon() {
        // Synchronised together with the flag, so initialisation runs once per constant. Outside
        // the client dist nothing is loaded and null is returned.
        if (!this.iconsInitialized && FMLEnvironment.dist == Dist.CLIENT) {
            this.initClientResources();
        }

        return (TextureAtlasRegion) this.icon;
    }

    @OnlyIn(Dist.CLIENT)
    private void initClientResources() {
        if (this.iconsInitialized) {
            return;
        }

        try {
            switch (this) {
                case WOODEN -> this.icon = ScreenTextures.WOODEN_CHEST_SMALL_ICON;
                case GILDED -> this.icon = ScreenTextures.GILDED_CHEST_SMALL_ICON;
                case LIVING -> this.icon = ScreenTextures.LIVING_CHEST_SMALL_ICON;
                case ORNATE -> this.icon = ScreenTextures.ORNATE_CHEST_SMALL_ICON;
                // Only the first four types have icons; the rest resolve to null.
                default -> this.icon = null;
            }

            this.iconsInitialized = true;
        } catch (Exception ignored) {
            // A failure is recorded as a null icon with the flag set, so the lookup is not tried
            // again.
            this.icon = null;
            this.iconsInitialized = true;
        }
    }

    /**
     * Builds a new array on each call, holding the four types that have icons.
     */
    public static VaultChestType[] getDefaultChests() {
        return new VaultChestType[]{WOODEN, GILDED, LIVING, ORNATE};
    }
}
