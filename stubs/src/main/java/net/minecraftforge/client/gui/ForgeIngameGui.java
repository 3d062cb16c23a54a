// Stand-in for Forge 1.18.2: net.minecraftforge.client.gui.ForgeIngameGui (only what the mod uses).
package net.minecraftforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

public class ForgeIngameGui extends Gui {
    // Each vanilla bar moves the next row up as far as the bar takes (drawing itself does nothing here).
    public static final IIngameOverlay PLAYER_HEALTH_ELEMENT = (gui, poseStack, partialTick, width, height) -> {
        // Unlike Forge, there is no check that the GUI is shown or that survival elements are
        // drawn.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        float healthMax = Math.max(player.m_21233_(), player.m_21223_());
        int absorb = (int) Math.ceil(player.m_6103_());
        int healthRows = (int) Math.ceil((healthMax + absorb) / 2.0F / 10.0F);
        int rowHeight = Math.max(10 - (healthRows - 2), 3);
        gui.left_height += healthRows * rowHeight;
        if (rowHeight != 10) {
            gui.left_height += 10 - rowHeight;
        }
    };
    public static final IIngameOverlay FOOD_LEVEL_ELEMENT = (gui, poseStack, partialTick, width, height) -> {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && !(player.m_20202_() instanceof LivingEntity)) {
            gui.right_height += 10;
        }
    };
    public static final IIngameOverlay AIR_LEVEL_ELEMENT = (gui, poseStack, partialTick, width, height) -> {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Forge also shows the air bar while the eyes are in water.
        if (player != null && player.m_20146_() < player.m_6062_()) {
            gui.right_height += 10;
        }
    };
    public static final IIngameOverlay EXPERIENCE_BAR_ELEMENT = (gui, poseStack, partialTick, width, height) -> {
    };

    private static boolean vanillaRegistered;

    public int left_height = 39;
    public int right_height = 39;

    public ForgeIngameGui(Minecraft mc) {
        super(mc);
        registerVanillaOverlays();
    }

    // Health, armour, food and air are drawn only in survival and adventure.
    public boolean shouldDrawSurvivalElements() {
        return this.f_92986_.f_91072_ != null && this.f_92986_.f_91072_.m_105205_() && this.f_92986_.m_91288_() instanceof net.minecraft.world.entity.player.Player;
    }

    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
    }

    static synchronized void registerVanillaOverlays() {
        if (!vanillaRegistered) {
            vanillaRegistered = true;
            // Inserting each at index 0 leaves Player Health first, then Food, Air and Experience;
            // Forge registers more vanilla layers.
            OverlayRegistry.registerOverlayBottom("Experience Bar", EXPERIENCE_BAR_ELEMENT);
            OverlayRegistry.registerOverlayBottom("Air Level", AIR_LEVEL_ELEMENT);
            OverlayRegistry.registerOverlayBottom("Food Level", FOOD_LEVEL_ELEMENT);
            OverlayRegistry.registerOverlayBottom("Player Health", PLAYER_HEALTH_ELEMENT);
        }
    }
}
