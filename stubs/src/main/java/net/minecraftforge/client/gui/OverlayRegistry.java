// Stand-in for Forge 1.18.2: net.minecraftforge.client.gui.OverlayRegistry (the HUD layers, in drawing order).
package net.minecraftforge.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class OverlayRegistry {
    private static final Map<IIngameOverlay, OverlayEntry> overlays = new IdentityHashMap<>();
    private static final List<OverlayEntry> overlaysOrdered = new ArrayList<>();

    public static synchronized IIngameOverlay registerOverlayBottom(String displayName, IIngameOverlay overlay) {
        return register(0, displayName, overlay);
    }

    public static synchronized IIngameOverlay registerOverlayTop(String displayName, IIngameOverlay overlay) {
        return register(-1, displayName, overlay);
    }

    public static synchronized IIngameOverlay registerOverlayBelow(IIngameOverlay other, String displayName, IIngameOverlay overlay) {
        ForgeIngameGui.registerVanillaOverlays();
        return register(overlaysOrdered.indexOf(overlays.get(other)), displayName, overlay);
    }

    public static synchronized IIngameOverlay registerOverlayAbove(IIngameOverlay other, String displayName, IIngameOverlay overlay) {
        ForgeIngameGui.registerVanillaOverlays();
        int index = overlaysOrdered.indexOf(overlays.get(other));
        return register(index < 0 ? -1 : index + 1, displayName, overlay);
    }

    private static IIngameOverlay register(int position, String displayName, IIngameOverlay overlay) {
        ForgeIngameGui.registerVanillaOverlays();
        OverlayEntry existing = overlays.remove(overlay);
        if (existing != null) {
            overlaysOrdered.remove(existing);
        }
        OverlayEntry entry = new OverlayEntry(overlay, displayName);
        if (position < 0 || position > overlaysOrdered.size()) {
            overlaysOrdered.add(entry);
        } else {
            overlaysOrdered.add(position, entry);
        }
        overlays.put(overlay, entry);
        return overlay;
    }

    public static synchronized void enableOverlay(IIngameOverlay overlay, boolean enable) {
        OverlayEntry entry = overlays.get(overlay);
        if (entry != null) {
            entry.setEnabled(enable);
        }
    }

    public static synchronized List<OverlayEntry> orderedEntries() {
        ForgeIngameGui.registerVanillaOverlays();
        return Collections.unmodifiableList(new ArrayList<>(overlaysOrdered));
    }

    public static synchronized OverlayEntry getEntry(IIngameOverlay overlay) {
        return overlays.get(overlay);
    }

    public static class OverlayEntry {
        private final IIngameOverlay overlay;
        private final String displayName;
        private boolean enabled = true;

        public OverlayEntry(IIngameOverlay overlay, String displayName) {
            this.overlay = overlay;
            this.displayName = displayName;
        }

        public IIngameOverlay getOverlay() {
            return this.overlay;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
