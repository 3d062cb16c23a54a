/*
 * Draws a framed box around the skill widgets of one group and queues a tooltip showing the
 * group's spent and maximum points. The box is fixed once in the constructor from the members'
 * clickable bounds. renderWidget draws the fill, the border and the name, then hands the tooltip
 * to the caller's post-render list.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.TooltipUtil;
import selnenor.vault.skill.base.GroupedSkill;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * The box around the talents of one group: it encloses its members' frames with some padding,
 * carries the group's name on its top edge, and, when hovered, tells how many of the group's
 * shared points are spent.
 */
public class TalentGroupWidget {
    private static final int PADDING = 6;
    private static final int TITLE_HEIGHT = 10;
    private static final int BORDER_COLOR = 0xFF5A5A5A;
    private static final int FILL_COLOR = 0x40000000;

    private final GroupedSkill group;
    private final Rectangle bounds;

    public TalentGroupWidget(GroupedSkill group, Collection<? extends SkillWidget<?>> members) {
        this.group = group;
        // Starting at null matters: Rectangle.union with a zero-size rectangle at (0,0) would
        // stretch the box to the origin.
        Rectangle union = null;
        for (SkillWidget<?> member : members) {
            Rectangle memberBounds = member.getClickableBounds();
            union = union == null ? new Rectangle(memberBounds) : union.union(memberBounds);
        }
        // With no members the box ends up as (-6,-16) with size 12 by 22.
        if (union == null) {
            union = new Rectangle();
        }
        // Example: a member at (100,100) has the frame (85,85,30,30), which grows to (79,79,42,42)
        // and then becomes (79,69,42,52) with the title band.
        union.grow(PADDING, PADDING);
        union.y -= TITLE_HEIGHT;
        union.height += TITLE_HEIGHT;
        this.bounds = union;
    }

    public GroupedSkill getGroup() {
        return this.group;
    }

    /**
     * A copy, so callers cannot change the stored box.
     */
    public Rectangle getBounds() {
        return new Rectangle(this.bounds);
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.bounds.contains(mouseX, mouseY);
    }

    public void renderWidget(PoseStack renderStack, Rectangle containerBounds, int screenMouseX, int screenMouseY,
                             int containerMouseX, int containerMouseY, float pTicks, List<Runnable> postContainerRender) {
        int left = this.bounds.x;
        int top = this.bounds.y;
        int right = left + this.bounds.width;
        int bottom = top + this.bounds.height;
        // The fill goes down first, then one-pixel strips just inside each edge; right and bottom
        // are exclusive.
        GuiComponent.m_93172_(renderStack, left, top, right, bottom, FILL_COLOR);
        GuiComponent.m_93172_(renderStack, left, top, right, top + 1, BORDER_COLOR);
        GuiComponent.m_93172_(renderStack, left, bottom - 1, right, bottom, BORDER_COLOR);
        GuiComponent.m_93172_(renderStack, left, top, left + 1, bottom, BORDER_COLOR);
        GuiComponent.m_93172_(renderStack, right - 1, top, right, bottom, BORDER_COLOR);
        if (this.group.getName() != null) {
            Minecraft.m_91087_().f_91062_.m_92883_(renderStack, this.group.getName(), left + 3, top + 2, 0xFFFFFF);
        }

        // The screen check stops a point outside the container from counting. The last check
        // limits the tooltip to the title band, so the box's body does not raise it.
        if (containerBounds.contains(screenMouseX, screenMouseY) && this.isMouseOver(containerMouseX, containerMouseY)
                && containerMouseY < top + TITLE_HEIGHT + 2) {
            List<FormattedCharSequence> tooltip = new ArrayList<>();
            tooltip.add(FormattedCharSequence.m_13714_(this.group.getName() == null ? "" : this.group.getName(),
                    Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
            tooltip.add(FormattedCharSequence.m_13714_(this.group.getSpentLearnPoints() + "/" + this.group.getMaxSpentLearnPoints() + " group points",
                    Style.f_131099_.m_131148_(TextColor.m_131266_(0xC8C8C8))));
            // The tooltip runs later with a fresh PoseStack and the captured screen mouse
            // position, so no container transform applies.
            postContainerRender.add(() -> TooltipUtil.renderTooltip(new PoseStack(), tooltip, screenMouseX, screenMouseY, Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
    }
}
