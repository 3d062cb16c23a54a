/*
 * Keeps the flat list of HUD entries that the play renderer walks every frame. Module entries need
 * createRegisteredModules, which records each new instance's registration, followed by
 * adoptModules, which wraps those same instances. Piece entries are rebuilt lazily from VaultHud
 * whenever its version changes. rebuildAll merges both lists into ALL with pieces first and
 * rejects a module whose id matches a piece. The class also reads and migrates the saved layout
 * option and keeps the in-memory pieces toggle.
 */
package selnenor.vault.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.render.hud.HiddenHudPieces;
import selnenor.vault.client.render.hud.modern.HudPixelShards;
import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.client.render.hud.module.context.IModuleRenderContext;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The unified HUD's entries: the HUD pieces ({@link VaultHud#pieces()}) and the module-backed HUD elements, looked up
 * by their shared {@link HudEntry#id() id} and rendered in one pass with a common {@link HudFrame}.
 *
 * <p>This class also holds the HUD layout option, the pieces toggle ({@link #arePiecesToggledOn()}) and the
 * hold-to-show key check ({@link #isHoldKeyDown()}).
 */
public final class HudEntries {
    private static final List<PieceEntry> PIECE_ENTRIES = new ArrayList<>();
    private static final List<HudEntry> MODULE_ENTRIES = new ArrayList<>();
    private static final List<HudEntry> ALL = new ArrayList<>();
    /**
     * Keyed by identity, so two module instances that compare equal still keep their own
     * registrations.
     */
    private static final Map<InventoryHudModule<?>, HudModuleRegistration> REGISTRATIONS = new IdentityHashMap<>();
    /**
     * A single frame object is reused by every renderPlay call.
     */
    private static final HudFrame PLAY_FRAME = new HudFrame();
    /**
     * Starts at -1, so the first refreshPieces call rebuilds unless VaultHud.version() itself
     * returns -1.
     */
    private static int builtVersion = -1;
    private static boolean piecesToggledOn = true;

    private HudEntries() {}

    /**
     * Instantiates every registered module into {@code into} and remembers the registration each instance came from.
     */
    public static void createRegisteredModules(List<InventoryHudModule<?>> into) {
        // Clearing first drops registrations left from an earlier call. adoptModules must then
        // receive these same instances, because it looks them up by identity, and a module not
        // created here is wrapped with a null registration.
        REGISTRATIONS.clear();

        for (HudModuleRegistration registration : VaultHud.moduleRegistrations()) {
            InventoryHudModule<?> module = registration.create();
            REGISTRATIONS.put(module, registration);
            into.add(module);
        }
    }

    /** Wraps the given module instances as entries. */
    public static void adoptModules(List<InventoryHudModule<?>> modules) {
        MODULE_ENTRIES.clear();

        for (InventoryHudModule<?> module : modules) {
            MODULE_ENTRIES.add(wrap(module, REGISTRATIONS.get(module)));
        }

        // Uses the current PIECE_ENTRIES without refreshing them; all() refreshes on its next
        // call.
        rebuildAll();
    }

    private static <T extends IModuleRenderContext> ModuleEntry<T> wrap(
            InventoryHudModule<T> module, @Nullable HudModuleRegistration registration
    ) {
        return ModuleEntry.of(module, registration);
    }

    /**
     * Rebuilds the piece entries when the {@link VaultHud} version changed, reusing an existing entry whose piece is
     * unchanged.
     */
    private static void refreshPieces() {
        int version = VaultHud.version();
        if (version == builtVersion) {
            return;
        }

        builtVersion = version;
        // An old entry is indexed by id and survives only when the very same piece object is still
        // registered under that id; a replaced piece gets a new PieceEntry.
        Map<String, PieceEntry> existing = new HashMap<>();
        PIECE_ENTRIES.forEach(entry -> existing.put(entry.id(), entry));
        PIECE_ENTRIES.clear();

        for (HudPiece piece : VaultHud.pieces()) {
            PieceEntry entry = existing.get(piece.id());
            PIECE_ENTRIES.add(entry != null && entry.piece() == piece ? entry : new PieceEntry(piece));
        }

        rebuildAll();
    }

    private static void rebuildAll() {
        ALL.clear();
        ALL.addAll(PIECE_ENTRIES);

        // The id clash check runs on every rebuild. A clash throws and leaves ALL holding the
        // pieces plus any modules added before the clash.
        for (HudEntry module : MODULE_ENTRIES) {
            for (PieceEntry piece : PIECE_ENTRIES) {
                if (piece.id().equals(module.id())) {
                    throw new IllegalStateException("The HUD module '" + module.id() + "' uses the same id as a HUD piece");
                }
            }

            ALL.add(module);
        }
    }

    public static List<HudEntry> all() {
        // Any read can trigger a rebuild, and the returned list is the internal one, so its
        // contents can change after a later call.
        refreshPieces();
        return ALL;
    }

    @Nullable
    public static HudEntry byId(String id) {
        // The first entry with a matching id wins, and null is returned when no entry matches.
        for (HudEntry entry : all()) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * The whole HUD in one pass: the HUD pieces followed by the module-backed entries. Excluded and hidden entries are
     * skipped.
     */
    public static void renderPlay(
            PoseStack poseStack, float partialTicks, int screenWidth, int screenHeight, boolean inVault
    ) {
        // The scheduler's frame time is given to the frame, and deltaSeconds read from it later
        // drives the pixel shards.
        PLAY_FRAME.begin(
                poseStack,
                partialTicks,
                false,
                inVault,
                screenWidth,
                screenHeight,
                ClientScheduler.INSTANCE.getFrameMillis()
        );

        for (HudEntry entry : all()) {
            // Excluded and hidden entries are dropped before any visibility check, so they never
            // reach renderWhileKeyHidden either.
            if (entry.excluded() || HiddenHudPieces.isHidden(entry.id())) {
                continue;
            }

            if (entry.visibleInPlay(PLAY_FRAME)) {
                entry.render(PLAY_FRAME);
            } else if (entry.waitingForKey(PLAY_FRAME)) {
                // Held back only by the hold-to-show key.
                entry.renderWhileKeyHidden(PLAY_FRAME);
            }
        }

        // Drawn once per call, after every entry has rendered.
        HudPixelShards.draw(poseStack, PLAY_FRAME.deltaSeconds());
    }

    /**
     * The saved HUD layout. The first time it is read, the classic preset is chosen if the legacy HUD style was
     * {@code CLASSIC}, and the layout is saved.
     */
    public static HudLayout layout() {
        HudLayout layout = ModOptions.HUD_LAYOUT.getValue();
        // The migration mark is set whatever the legacy style is, so this block runs only once for
        // a saved layout even when the preset stays unchanged.
        if (!layout.isClassicHudMoved()) {
            layout.markClassicHudMoved();
            if (ModOptions.LEGACY_HUD_STYLE.getValue() == EffectStyle.CLASSIC) {
                layout.setPreset(HudLayout.HudPreset.CLASSIC);
            }

            ModOptions.HUD_LAYOUT.setValue(layout);
        }

        return layout;
    }

    public static void saveLayout() {
        // Saves the object returned by layout(), which may already have been saved during
        // migration.
        ModOptions.HUD_LAYOUT.setValue(layout());
    }

    /** Marks the layout as custom, since it no longer matches a preset, and saves it. */
    public static void markCustom() {
        layout().setPreset(HudLayout.HudPreset.CUSTOM);
        saveLayout();
    }

    public static boolean isHoldKeyDown() {
        // Returns false while the keybind has not been created.
        return ModKeybinds.holdShowHud != null && ModKeybinds.holdShowHud.m_90857_();
    }

    /** Whether the HUD pieces are toggled on (independent of the hold-to-show key). */
    public static boolean arePiecesToggledOn() {
        return piecesToggledOn;
    }

    public static void togglePieces() {
        // Only the static field changes here and it is not written to any option, so a fresh start
        // begins with the pieces on again.
        piecesToggledOn = !piecesToggledOn;
    }
}
