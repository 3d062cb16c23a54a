package selnenor.vault.client.gui.helper;

import selnenor.vault.VaultMod;
import selnenor.vault.util.ResourceBoundary;

import net.minecraft.resources.ResourceLocation;

/**
 * The frame drawn around a skill's icon on the skill screens.
 */
public enum SkillFrame {
    SQUARE(0),
    CIRCLE(31),
    STAR(62);

    /**
     * The sheet holding the frames: one 30-pixel column per frame type, and one row per state
     * (hovered, available, learned, locked), 31 pixels apart. The boundary points at the
     * "available" row.
     */
    private static final ResourceLocation SKILL_WIDGETS = VaultMod.id("textures/gui/skill_widgets.png");

    private final int u;

    SkillFrame(int u) {
        this.u = u;
    }

    public ResourceBoundary getResourceBoundary() {
        return new ResourceBoundary(SKILL_WIDGETS, this.u, 31, 30, 30);
    }
}
