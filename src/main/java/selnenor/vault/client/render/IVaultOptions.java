package selnenor.vault.client.render;

import selnenor.vault.client.gui.overlay.VaultMapOverlay;
import selnenor.vault.client.render.hunter.HunterParticleDensityOption;
import selnenor.vault.util.ColorOption;

import java.util.Map;

/**
 * The mod's settings kept on the game's own options object. The game options class is given this
 * interface (and the fields behind it) when the mod is loaded, so callers cast the options object
 * to it. Each getter has its setter, toggle or cycle next to it.
 */
public interface IVaultOptions {

    // Inventory HUD

    boolean isShowHudOnlyOnTab();

    void toggleHudShowOnlyOnTab();

    InventoryHudRenderer.InventoryHudDisplayMode getGearVisibilityMode();

    void cycleGearVisibilityMode();

    InventoryHudRenderer.InventoryHudDisplayMode getUsesVisibilityMode();

    void cycleUsesVisibilityMode();

    InventoryHudRenderer.InventoryHudDisplayMode getInventoryHudMode();

    void cycleInventoryHudDisplayMode();

    InventoryHudRenderer.InventoryHudDisplayMode getInventoryUsesHudMode();

    void cycleInventoryUsesHudDisplayMode();

    /** Where the durability percentage is shown beside a worn item, or OFF. */
    InventoryHudRenderer.PositionMode getInventoryHudPercentageDisplayMode();

    void cycleInventoryHudPercentageDisplayMode();

    InventoryHudRenderer.PositionMode getUsesItemsTextPositionMode();

    void cycleUsesItemsTextPositionMode();

    InventoryHudRenderer.BackpackDisplayMode getBackpackHudMode();

    void cycleBackpackHudMode();

    float getInvHudScale();

    void setInvHudScale(float scale);

    /** Stored HUD element positions by element key (for example "potions"). */
    Map<String, HudPosition> getHudPositions();

    // Potions, abilities and modifiers

    boolean getShowPotionVisibility();

    void toggleShowPotionVisibility();

    float getPotionScale();

    void setPotionScale(float scale);

    boolean isShowAbilitiesWithManaBar();

    void toggleShowAbilitiesWithManaBar();

    /** When the ability cooldown GUI shows: always, while the player list key is held, or never. */
    VaultMapOverlay.MapVisibilityOption getCooldownOption();

    void cycleCooldownGuiOption();

    float getModifierListScale();

    void setModifierListScale(float scale);

    // Hunter colours and particles

    ColorOption getBySpec(ColorOption.HunterSpec spec);

    void setColorOption(ColorOption.HunterSpec spec, ColorOption option);

    /** Puts the spec's colour back to its default and returns the stored default. */
    ColorOption resetColorOption(ColorOption.HunterSpec spec);

    HunterParticleDensityOption getHunterParticleDensity();

    void cycleHunterParticleDensity();

    // Map

    VaultMapOverlay.MapVisibilityOption getMapVisibilityOption();

    void cycleMapVisibilityOption();

    boolean isToggleMapOverlay();

    void setToggleMapOverlay(boolean toggle);

    float getMapOverlayOpacity();

    void setMapOverlayOpacity(float opacity);

    float getMapScale();

    void setMapScale(float scale);

    float getMapZoom();

    void setMapZoom(float zoom);

    MapOverlayScale getMapOverlayScale();

    void cycleMapOverlayScale();

    HudPosition getMinimapPosition();

    void setMinimapPosition(HudPosition position);

    HudPosition mapOverlayPosition();

    void setMapOverlayPosition(HudPosition position);

    /** The size steps of the large map overlay. */
    enum MapOverlayScale {
        SMALL,
        NORMAL,
        LARGE;

        public String getSerializedName() {
            return this.name().substring(0, 1) + this.name().substring(1).toLowerCase();
        }
    }
}
