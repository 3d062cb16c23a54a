package selnenor.vault.client;

import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Finds where a station window (a canvas screen) drew its pointer targets in the last frame, by their hit ids, so a
 * test can click there as the player's mouse would.
 */
final class CanvasHits {

    private CanvasHits() {
    }

    /** The ids of the targets the last frame registered, in drawing order. */
    static List<String> ids(CanvasContainerScreen<?> screen) {
        List<String> ids = new ArrayList<>();
        for (OptionsInput.Hit hit : hits(screen)) {
            ids.add(hit.id());
        }
        return ids;
    }

    /** Left-clicks the middle of the first target whose id starts with the prefix, then draws the next frame. */
    static void click(CanvasContainerScreen<?> screen, String idPrefix) {
        clickMatching(screen, java.util.regex.Pattern.quote(idPrefix) + ".*");
    }

    /** Left-clicks the middle of the first target whose whole id matches the pattern, then draws the next frame. */
    static void clickMatching(CanvasContainerScreen<?> screen, String idPattern) {
        for (OptionsInput.Hit hit : hits(screen)) {
            if (hit.id().matches(idPattern)) {
                OptionsCanvas.Rect rect = (OptionsCanvas.Rect) read(OptionsInput.Hit.class, hit, "rect");
                double x = rect.x() + rect.width() / 2.0;
                double y = rect.y() + rect.height() / 2.0;
                // The pointer rests over the target for a frame first, as a real mouse does.
                screen.m_6305_(new PoseStack(), (int) x, (int) y, 0.0F);
                ClientSide.click(screen, x, y);
                screen.m_6305_(new PoseStack(), (int) x, (int) y, 0.0F);
                return;
            }
        }
        throw new AssertionError("no target " + idPattern + " among " + ids(screen));
    }

    /** Presses the middle of the first target whose id starts with the prefix, drags the pointer dy down, releases, then draws the next frame. */
    static void drag(CanvasContainerScreen<?> screen, String idPrefix, double dy) {
        for (OptionsInput.Hit hit : hits(screen)) {
            if (hit.id().startsWith(idPrefix)) {
                OptionsCanvas.Rect rect = (OptionsCanvas.Rect) read(OptionsInput.Hit.class, hit, "rect");
                double x = rect.x() + rect.width() / 2.0;
                double y = rect.y() + rect.height() / 2.0;
                screen.m_6305_(new PoseStack(), (int) x, (int) y, 0.0F);
                screen.m_94757_(x, y);
                screen.m_6375_(x, y, 0);
                screen.m_7979_(x, y + dy, 0, 0.0, dy);
                screen.m_6305_(new PoseStack(), (int) x, (int) (y + dy), 0.0F);
                screen.m_6348_(x, y + dy, 0);
                screen.m_6305_(new PoseStack(), (int) x, (int) (y + dy), 0.0F);
                return;
            }
        }
        throw new AssertionError("no target " + idPrefix + " among " + ids(screen));
    }

    @SuppressWarnings("unchecked")
    private static List<OptionsInput.Hit> hits(CanvasContainerScreen<?> screen) {
        OptionsInput input = (OptionsInput) read(CanvasContainerScreen.class, screen, "input");
        return new ArrayList<>((List<OptionsInput.Hit>) read(OptionsInput.class, input, "hits"));
    }

    private static Object read(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
