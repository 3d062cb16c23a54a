package selnenor.vault.client.gui.screen.player.legacy.widget.connect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import java.awt.geom.Point2D;

import net.minecraft.client.gui.GuiComponent;

/**
 * A line from one tree node to another, drawn between their centres in tree coordinates. An arrow
 * connector also draws a head pointing at the target, just outside the target's frame.
 */
public class ConnectorWidget {
    private static final int LINE_COLOR = 0xFF3E3E3E;
    private static final int OUTLINE_COLOR = 0xFF0A0A0A;
    private static final float THICKNESS = 3.0F;
    private static final float HEAD_LENGTH = 6.0F;

    private final ConnectableWidget source;
    private final ConnectableWidget target;
    private final ConnectorType type;

    public ConnectorWidget(ConnectableWidget source, ConnectableWidget target, ConnectorType type) {
        this.source = source;
        this.target = target;
        this.type = type;
    }

    public ConnectableWidget getSource() {
        return this.source;
    }

    public ConnectableWidget getTarget() {
        return this.target;
    }

    public ConnectorType getType() {
        return this.type;
    }

    public void renderConnection(PoseStack poseStack) {
        Point2D.Double from = this.source.getRenderCenter();
        Point2D.Double to = this.target.getRenderCenter();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0F) {
            return;
        }
        float angle = (float) Math.atan2(dy, dx);
        // The line stops at the edge of the target's frame, so the arrow head stays visible.
        float targetRadius = (float) Math.min(this.target.getRenderWidth(), this.target.getRenderHeight()) / 2.0F;
        float end = this.type == ConnectorType.ARROW ? Math.max(0.0F, length - targetRadius) : length;

        poseStack.m_85836_();
        poseStack.m_85837_(from.x, from.y, 0.0);
        poseStack.m_85845_(Vector3f.f_122227_.m_122270_(angle));
        int half = Math.round(THICKNESS / 2.0F);
        GuiComponent.m_93172_(poseStack, 0, -half - 1, Math.round(end), half + 1, OUTLINE_COLOR);
        GuiComponent.m_93172_(poseStack, 0, -half, Math.round(end), half, LINE_COLOR);
        if (this.type == ConnectorType.ARROW) {
            // The head narrows one pixel per column towards its tip at the line's end.
            int tip = Math.round(end);
            for (int column = 0; column < HEAD_LENGTH; column++) {
                int spread = Math.round(HEAD_LENGTH - column);
                GuiComponent.m_93172_(poseStack, tip - Math.round(HEAD_LENGTH) + column, -spread, tip - Math.round(HEAD_LENGTH) + column + 1, spread, LINE_COLOR);
            }
        }
        poseStack.m_85849_();
    }

    public enum ConnectorType {
        LINE,
        ARROW
    }
}
