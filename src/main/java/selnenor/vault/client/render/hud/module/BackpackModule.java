/*
 * Shows a red "Missing Backpack" line when nothing is in the Curios back slot. Whether it shows
 * depends on the display mode and on whether a vault portal block is near. Portal nearness is
 * cached in static fields and refreshed at most about once a second of game time, so the 729-block
 * scan does not run every frame. Position and scale are stored in the BACKPACK option and read
 * back on each render.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModOptions;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.options.types.InventoryHudElementOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BackpackModule extends AbstractHudModule<ModuleRenderContext> {

    public static final TextComponent MISSING_BACKPACK_TEXT = new TextComponent("Missing Backpack");
    /**
     * Measured once, when the module is built, with the client font. The font must already exist
     * when this module is created.
     */
    public final int textWidth = Minecraft.m_91087_().f_91062_.m_92895_("Missing Backpack");

    // Portal proximity tracking
    private static long lastPortalCheckTick = 0;
    /**
     * These static fields are shared by all instances. nearPortal keeps its last value between
     * checks, and until the first check it stays false.
     */
    private static boolean nearPortal = false;

    public BackpackModule() {
        super(
                "backpack",
                "Backpack",
                "Displays a message when the player is near a vault portal without a backpack equipped."
        );
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        PoseStack poseStack = context.getPoseStack();

        var mode = ModOptions.BACKPACK.getValue().getDisplayMode();

        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null)
            return;

        // Returns before the editing check, so in NEVER mode nothing is drawn even on the edit
        // screen, though the base class still calls renderModule there.
        if (mode == InventoryHudElementOptions.DisplayMode.NEVER)
            return;

        // Check if near portal (re-checked at most once every 20 ticks)
        updatePortalProximity(player);

        ItemStack itemStack = getBackSlotItem(player);
        // Always shown while editing. Otherwise it needs an empty back slot plus either ALWAYS
        // mode, or DURABILITY_LOW mode while near a portal.
        if (context.isEditing()
                || (itemStack.m_41619_() && (
                        (nearPortal && mode == InventoryHudElementOptions.DisplayMode.DURABILITY_LOW)
                        || mode == InventoryHudElementOptions.DisplayMode.ALWAYS)
                ))
        {
            poseStack.m_85836_();
            Font font = Minecraft.m_91087_().f_91062_;
            // Drawn 3 pixels in from the corner, which fits inside the box given by baseWidth
            // (text plus 4) and baseHeight 13.
            Minecraft.m_91087_().f_91062_.m_92763_(poseStack, MISSING_BACKPACK_TEXT, 3f, 3f, 0xFF0000);
            poseStack.m_85849_();
        }
    }

    // ==================== POSITIONED HUD MODULE IMPLEMENTATION ====================


    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // Text width plus padding
        return textWidth + 4;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        // The height is fixed rather than taken from the font.
        return 13;
    }

    @Override
    public HudPosition getPosition() {
        InventoryHudElementOptions opts = ModOptions.BACKPACK.getValue();
        return opts.getHudPosition();
    }

    @Override
    public void setPosition(HudPosition pos) {
        InventoryHudElementOptions opts = ModOptions.BACKPACK.getValue();
        // The option's current object is changed in place and then set again, so the option
        // records the new position.
        opts.setHudPosition(pos);
        ModOptions.BACKPACK.setValue(opts);
    }

    @Override
    public float getScale() {
        InventoryHudElementOptions opts = ModOptions.BACKPACK.getValue();
        return opts.getSize();
    }
    
    // Return the ItemStack equipped in the back slot (Curios)
    private static ItemStack getBackSlotItem(Player player) {
        return IntegrationCurios.getCurioItemStack(player, "back", 0);
    }

    // Re-check portal proximity once more than 20 game ticks have passed since the last check
    private static void updatePortalProximity(Player player) {
        long currentTick = player.f_19853_.m_46467_();
        // Compares against world game time. The first check runs only once game time has passed
        // 20, because lastPortalCheckTick starts at 0.
        if (currentTick - lastPortalCheckTick > 20 || currentTick < lastPortalCheckTick) {
            lastPortalCheckTick = currentTick;
            nearPortal = isNearPortal(player);
        }
    }

    // Check if player is near a vault portal (within 4 blocks on each axis)
    private static boolean isNearPortal(Player player) {
        // Skip portal check if player is already in a vault
        if (VaultUtils.getVault(player.m_183503_()).isPresent()) {
            // Inside a vault, this always counts as not near a portal.
            return false;
        }

        BlockPos playerPos = player.m_142538_();
        int radius = 4;
        
        // Scans a 9 × 9 × 9 cube of 729 positions around the player and stops at the first vault
        // portal found.
        for (BlockPos pos : BlockPos.m_121940_(
                playerPos.m_142082_(-radius, -radius, -radius),
                playerPos.m_142082_(radius, radius, radius))) {
            if (player.f_19853_.m_8055_(pos).m_60713_(ModBlocks.VAULT_PORTAL)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void resetToDefaultPosition() {
        InventoryHudElementOptions defaults = ModOptions.BACKPACK.getDefaultValue();
        InventoryHudElementOptions current = ModOptions.BACKPACK.getValue();

        current.setHudPosition(defaults.getHudPosition());
        current.setSize(defaults.getSize());
        ModOptions.BACKPACK.setValue(current);
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // Hidden only in NEVER mode; the other modes decide visibility in renderModule.
        return ModOptions.BACKPACK.getValue().getDisplayMode().equals(InventoryHudElementOptions.DisplayMode.NEVER);
    }
}
