// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.inventory.InventoryScreen (only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    private float f_98831_;
    private float f_98832_;

    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), new TranslatableComponent("container.crafting"));
        this.f_97728_ = 97;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.f_98831_ = (float) mouseX;
        this.f_98832_ = (float) mouseY;
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        this.m_7025_(poseStack, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        m_98850_(this.f_97735_ + 51, this.f_97736_ + 75, 30, (float) (this.f_97735_ + 51) - this.f_98831_,
                (float) (this.f_97736_ + 75 - 50) - this.f_98832_, this.f_96541_.f_91074_);
    }

    /**
     * The game draws the entity here at the given scale, turned toward the mouse offsets; this
     * stub draws nothing.
     */
    public static void m_98850_(int posX, int posY, int scale, float mouseX, float mouseY, LivingEntity entity) {
    }
}
