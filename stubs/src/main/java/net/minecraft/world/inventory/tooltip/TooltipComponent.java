// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.tooltip.TooltipComponent (only what the mod uses).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
