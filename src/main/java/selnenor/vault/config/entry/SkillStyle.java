package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.client.gui.helper.SkillFrame;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Where a skill sits on its tree screen, its icon (and the icon shown while it is not learned) and
 * the frame drawn around it.
 */
public class SkillStyle {

    @Expose
    public int x;
    @Expose
    public int y;
    @Expose
    public ResourceLocation icon;
    @Expose
    @Nullable
    public ResourceLocation inactiveIcon;
    @Expose
    public SkillFrame frameType;

    public SkillStyle(int x, int y, ResourceLocation icon) {
        this(x, y, icon, SkillFrame.SQUARE);
    }

    public SkillStyle(int x, int y, ResourceLocation icon, SkillFrame frameType) {
        this.x = x;
        this.y = y;
        this.icon = icon;
        this.frameType = frameType;
    }

    public SkillStyle(int x, int y, ResourceLocation icon, @Nullable ResourceLocation inactiveIcon, SkillFrame frameType) {
        this(x, y, icon, frameType);
        this.inactiveIcon = inactiveIcon;
    }
}
