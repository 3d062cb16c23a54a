package selnenor.vault.client.gui.screen.player.legacy.widget.connect;

import java.awt.geom.Point2D;

/**
 * A tree node that connectors can join: its top-left corner and its size, in tree coordinates.
 */
public interface ConnectableWidget {

    Point2D.Double getRenderPosition();

    double getRenderWidth();

    double getRenderHeight();

    /** The node's centre, where connectors start and end. */
    default Point2D.Double getRenderCenter() {
        Point2D.Double position = this.getRenderPosition();
        return new Point2D.Double(position.x + this.getRenderWidth() / 2.0, position.y + this.getRenderHeight() / 2.0);
    }
}
