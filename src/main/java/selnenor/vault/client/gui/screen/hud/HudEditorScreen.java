/*
 * Runs a full-screen HUD layout editor. Each frame it lays out every HUD entry that isn't excluded
 * against a HudFrame, draws the pieces with fade and focus springs, and registers hit regions so
 * pieces can be dragged, snapped, scaled, nudged, hidden or put back. Every callback that edits an
 * entry ends in commitChange, which keeps a bounded stack of serialised layout codes for undo. The
 * class also implements OptionsMenu, so the side pane and curtain reuse the options widgets and
 * send their edits through the same undo path. VaultHud's editing flag is set during setup and
 * cleared on removal, when changed options are also saved.
 */
package selnenor.vault.client.gui.screen.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.VaultOptionsMenuScreen;
import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.page.OptionsPage;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudFrame;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudLayout;
import selnenor.vault.client.hud.HudLayoutCode;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.InventoryHudRenderer;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.HudPixelShards;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.options.VaultOptionsRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Selection, drag state, snap guides and undo history live on this screen. Layout data lives in
 * HudEntries and is read back as a code string whenever a snapshot is needed.
 */
public class HudEditorScreen extends AbstractElementScreen implements OptionsMenu {

   static final int SELECTED_RGB = 16767066;
   static final int ADDON_RGB = 8370431;
   static final int HINT_RGB = 9211020;
   static final float INACTIVE_ALPHA = 0.14F;
   static final float SLIDE_RATE = 13.0F;
   private static final float DIM_ALPHA = 0.28F;
   private static final float GHOST_ALPHA = 0.32F;
   private static final float CONDITIONAL_ALPHA = 0.6F;
   private static final float UNFOCUSED_ALPHA = 0.7F;
   private static final float HOVER_RATE = 22.0F;
   private static final float GUIDE_FADE_RATE = 18.0F;
   private static final int CORNER_LENGTH = 3;
   private static final int CORNER_OUTSET = 2;
   private static final int PIECE_HIT_PADDING = 2;
   private static final long SELECT_PULSE_MS = 1400L;
   private static final long DROP_POP_MS = 220L;
   private static final float DROP_POP_SCALE = 0.06F;
   private static final long SNAP_PULSE_MS = 180L;
   private static final long DOUBLE_CLICK_MS = 350L;
   private static final long CHANGE_MERGE_MS = 600L;
   /**
    * Matches the literal 60 in commitChange: past this many snapshots, the oldest are dropped.
    */
   private static final int UNDO_LIMIT = 60;
   private static final int GUIDE_RGB = 16755200;
   private static final int GUIDE_CENTRE_RGB = 5636095;
   private static final int TITLE_RGB = 16777215;
   private static final int HIDDEN_TITLE_RGB = 10526880;
   private static final int TOAST_HEIGHT = 18;
   private static final int TOAST_BOTTOM = 58;
   @Nullable
   private final Screen lastScreen;
   private final OptionsCanvas canvas = new OptionsCanvas();
   private final OptionsInput input = new OptionsInput();
   private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
   private final HudFrame frame = new HudFrame();
   private final HudEditorCurtain curtain = new HudEditorCurtain(this);
   private final HudEditorPane pane = new HudEditorPane(this);
   /**
    * Earlier layout codes. push adds at the head, so pop in undoLastChange returns the newest and
    * removeLast trims the oldest.
    */
   private final Deque<String> undo = new ArrayDeque<>();
   /**
    * Rebuilt every frame by collectEntries. Hit callbacks and the pane read it, so it reflects the
    * most recently rendered frame.
    */
   private final List<HudEntry> shownEntries = new ArrayList<>();
   /**
    * Scratch list reused on every drag step. It holds the other pieces that are on and in active
    * groups.
    */
   private final List<HudEntry> snapTargets = new ArrayList<>();
   /**
    * Layout code as of the last committed change. commitChange compares against it to skip changes
    * that alter nothing, and pushes it as the undo step.
    */
   private String stableSnapshot = "";
   @Nullable
   private String selectedId;
   @Nullable
   private HudEditorScreen.Drag drag;
   @Nullable
   private HudEditorSnap.Guide guideX;
   @Nullable
   private HudEditorSnap.Guide guideY;
   @Nullable
   private String lastClickId;
   private long lastClickAt;
   @Nullable
   private String lastChangedId;
   private long lastChangedAt;
   /**
    * True from key 32 down to key 32 up. It hides all editing chrome and stops piece input from
    * being registered.
    */
   private boolean previewHeld;
   /**
    * Whether pieces are previewed as if inside a vault. It is seeded from the player's current
    * level on first setup and can be changed later through setPreviewInVault.
    */
   private boolean previewInVault;
   private long openedAt;
   private boolean initialised;
   @Nullable
   private HudEditorScreen.Toast toast;

   public HudEditorScreen(@Nullable Screen lastScreen) {
      super(new TextComponent("Edit HUD"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      this.lastScreen = lastScreen;
   }

   /**
    * May run more than once on the same instance. Editing is enabled every time, but the
    * initialised flag makes the open timestamp, the vault guess, the baseline snapshot and the
    * curtain drop happen only once.
    */
   protected void m_7856_() {
      super.m_7856_();
      VaultHud.setEditing(true);
      if (!this.initialised) {
         this.initialised = true;
         this.openedAt = this.input.now();
         Player player = VaultHudPlayer.get();
         this.previewInVault = player != null && VaultUtils.isVaultLevel(player.f_19853_);
         InventoryHudRenderer.entries();
         // The layout at open time becomes the baseline that the first undo step returns to.
         this.stableSnapshot = HudLayoutCode.write();
         this.curtain.drop();
      }
   }

   public boolean m_7043_() {
      return false;
   }

   OptionsCanvas canvasRef() {
      return this.canvas;
   }

   HudFrame frame() {
      return this.frame;
   }

   boolean isDraggingPiece() {
      return this.drag != null;
   }

   float curtainBottom() {
      return this.curtain.bottom();
   }

   boolean isPreviewInVault() {
      return this.previewInVault;
   }

   void setPreviewInVault(boolean inVault) {
      this.previewInVault = inVault;
   }

   /**
    * Returns null when nothing is selected or when HudEntries no longer resolves the id.
    */
   @Nullable
   HudEntry selected() {
      return this.selectedId == null ? null : HudEntries.byId(this.selectedId);
   }

   List<HudEntry> shownEntries() {
      return this.shownEntries;
   }

   /**
    * The renderer, canvas and input frames begin before any drawing or hit registration and end
    * after it. Added widgets and the tooltip are drawn after endFrame so they sit on top.
    */
   public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      this.elementRenderer.beginFrame();
      this.canvas.beginFrame(this.elementRenderer, poseStack);
      this.input.beginFrame(mouseX, mouseY);
      // opening rises over 190 ms from openedAt and scales the 0.28 backdrop alpha, so the dim
      // fades in.
      float opening = Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(this.input.now() - this.openedAt, 190L));
      this.canvas.fill(0.0F, 0.0F, (float)this.f_96543_, (float)this.f_96544_, 0, 0.28F * opening);
      this.frame.begin(poseStack, partialTick, true, this.previewInVault, this.f_96543_, this.f_96544_, ClientScheduler.INSTANCE.getFrameMillis());
      // Covers the whole screen, so a click that reaches it clears the selection.
      this.input.hit(this.canvas, "backdrop", 0.0F, 0.0F, (float)this.f_96543_, (float)this.f_96544_).onClick(() -> this.select(null));
      // Lays entries out before the anchor line and pieces read their positions.
      this.collectEntries();
      // The anchor line is drawn before the pieces so that it sits beneath them.
      if (this.drag != null) {
         HudEntry dragged = HudEntries.byId(this.drag.id);
         if (dragged != null) {
            this.drawAnchorLine(dragged);
         }
      }

      this.drawPieces();
      // While preview is held, only the pieces and a hint are drawn. Guides, chrome, pane, curtain
      // and toast are all skipped.
      if (!this.previewHeld) {
         this.drawGuides();

         for (HudEntry entry : this.shownEntries) {
            if (this.isGroupActive(entry.group())) {
               this.drawChrome(entry);
            }
         }

         // The message shows only when every HudGroup value is in the hidden set.
         if (HudEntries.layout().hiddenGroups().size() == HudGroup.values().length) {
            this.canvas.textCentered("No groups on", (float)this.f_96543_ / 2.0F, (float)Math.round((float)this.f_96544_ / 2.0F) - 20.0F, 16777215, true);
         }

         this.pane.draw();
         this.curtain.draw();
         this.drawToast();
      } else {
         this.canvas.textCentered("Previewing, let go of Space to edit", (float)this.f_96543_ / 2.0F, 6.0F, 16777215, true);
      }

      this.canvas.endFrame();
      this.elementRenderer.endFrame();
      this.input.endFrame();
      this.renderAddedWidgets(poseStack, mouseX, mouseY, partialTick);
      this.drawTooltip(poseStack, mouseX, mouseY);
   }

   /**
    * Drops excluded entries and lays out each remaining one against the frame, so x, y, width and
    * height are current for this frame before anything reads them.
    */
   private void collectEntries() {
      this.shownEntries.clear();

      for (HudEntry entry : InventoryHudRenderer.entries()) {
         if (!entry.excluded()) {
            entry.layout(this.frame);
            this.shownEntries.add(entry);
         }
      }
   }

   /**
    * Each piece's alpha is the product of three factors. The base is 1 (visible in play), 0.6
    * (shown but not visible in play) or 0.32 (off or not applying here). The group factor goes
    * from 0.14 to 1 as groupFade rises, and the focus factor goes from 0.7 to 1 as focus rises.
    * Example: a shown piece that isn't visible in play, in a faded group, unfocused, draws at 0.6
    * × 0.14 × 0.7 ≈ 0.059.
    */
   private void drawPieces() {
      for (HudEntry entry : this.shownEntries) {
         boolean shown = entry.show() != HudShow.OFF;
         boolean applies = entry.appliesHere(this.previewInVault);
         // While previewing, only pieces that would actually show are drawn
         if (!this.previewHeld || shown && applies) {
            boolean active = this.previewHeld || this.isGroupActive(entry.group());
            // The springs are keyed by entry id, so each piece eases separately when its group
            // toggles or it gains focus.
            float groupFade = this.input.spring("group-fade:" + entry.id(), active ? 1.0F : 0.0F, 22.0F);
            float alpha = this.previewHeld
               ? 1.0F
               : (shown && applies ? (entry.visibleInPlay(this.frame) ? 1.0F : 0.6F) : 0.32F);
            boolean focused = this.previewHeld
               || entry.id().equals(this.selectedId)
               || this.input.isHovered("piece:" + entry.id())
               || this.drag != null && this.drag.id.equals(entry.id());
            float focus = this.input.spring("focus:" + entry.id(), focused ? 1.0F : 0.0F, 22.0F);
            this.drawPiece(entry, alpha * Mth.m_14179_(groupFade, 0.14F, 1.0F) * Mth.m_14179_(focus, 0.7F, 1.0F));
            // Hits are registered only for pieces in active groups, so pieces of hidden groups
            // can't be grabbed or scrolled.
            if (!this.previewHeld && active) {
               this.registerPieceInput(entry);
            }
         }
      }

      // Shards draw after every piece. The RenderSystem calls that follow reset state and leave
      // the colour multiplier at 1,1,1,1 so later drawing isn't tinted.
      HudPixelShards.draw(this.canvas.pose(), this.frame.deltaSeconds());
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      RenderSystem.m_69465_();
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Scales around the piece centre: translate to the centre, scale, then translate back, so the
    * pop grows evenly on every side. pulseProgress is negative when no drop pulse is running,
    * which leaves scale at 1. During the 220 ms pulse, BUMP adds up to 0.06 times its value. The
    * dragged piece is also raised one pixel, because the lift is applied in the first translate
    * and not undone.
    */
   private void drawPiece(HudEntry entry, float alpha) {
      PoseStack pose = this.canvas.pose();
      float drop = this.input.pulseProgress("drop:" + entry.id(), 220L);
      float pop = drop >= 0.0F ? 1.0F + 0.06F * Easing.BUMP.calc(drop) : 1.0F;
      float lift = this.drag != null && this.drag.id.equals(entry.id()) ? 1.0F : 0.0F;
      pose.m_85836_();
      float centreX = (float)entry.x() + (float)entry.width() / 2.0F;
      float centreY = (float)entry.y() + (float)entry.height() / 2.0F;
      pose.m_85837_((double)centreX, (double)(centreY - lift), 0.0);
      pose.m_85841_(pop, pop, 1.0F);
      pose.m_85837_((double)(-centreX), (double)(-centreY), 0.0);
      RenderSystem.m_69478_();
      // Alpha travels through the shader colour, so entry.render draws faded without knowing about
      // it. The colour is reset right after, so the next piece starts opaque.
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
      entry.render(this.frame);
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      pose.m_85849_();
   }

   /**
    * The hit box is padded by 2 on every side: a 20×10 piece at (100,50) catches (98,48) with size
    * 24×14. Mouse-down records where inside the piece it was grabbed, so the piece keeps that
    * offset under the cursor rather than jumping to it.
    */
   private void registerPieceInput(HudEntry entry) {
      String hitId = "piece:" + entry.id();
      this.input
         .hit(this.canvas, hitId, entry.x() - 2, entry.y() - 2, entry.width() + 4, entry.height() + 4)
         .onDown(() -> this.drag = new HudEditorScreen.Drag(entry.id(), this.input.mouseX() - (double)entry.x(), this.input.mouseY() - (double)entry.y()))
         .onDrag(() -> this.moveDrag(entry))
         .onUp(() -> this.endDrag(entry))
         .onClick(() -> this.clickPiece(entry))
         .onRightClick(() -> {
            // Right-click puts the piece back in its default spot and commits a per-entry change
            // id.
            entry.putBack();
            this.input.pulse("drop:" + entry.id());
            this.commitChange("putback:" + entry.id());
            this.showToast(entry.title().getString() + " is back in its default spot", null);
         })
         .onWheel(direction -> this.scaleBy(entry, direction));
   }

   /**
    * A second click on the same piece within 350 ms opens its options, otherwise the click selects
    * it. The time updates on every click, so a third quick click also counts as a double.
    */
   private void clickPiece(HudEntry entry) {
      long now = this.input.now();
      boolean doubleClick = entry.id().equals(this.lastClickId) && now - this.lastClickAt < 350L;
      this.lastClickId = entry.id();
      this.lastClickAt = now;
      if (doubleClick) {
         this.openOptions(entry.id());
      } else {
         this.select(entry.id());
      }
   }

   /**
    * Acts only once input reports the press as a drag, so a plain click leaves moved false and
    * endDrag commits nothing. The position is the mouse minus the grab offset, clamped on screen.
    * On a 480-wide screen a 100-wide piece stays in 0..380. Math.max(0, ...) keeps the upper bound
    * at least 0 when the piece is wider than the screen.
    */
   private void moveDrag(HudEntry entry) {
      HudEditorScreen.Drag current = this.drag;
      if (current != null && current.id.equals(entry.id()) && this.input.lastPressDragged()) {
         current.moved = true;
         // Dragging a piece also selects it.
         this.selectedId = entry.id();
         int x = Mth.m_14045_((int)Math.round(this.input.mouseX() - current.grabX), 0, Math.max(0, this.f_96543_ - entry.width()));
         int y = Mth.m_14045_((int)Math.round(this.input.mouseY() - current.grabY), 0, Math.max(0, this.f_96544_ - entry.height()));
         HudEditorSnap.Guide oldX = this.guideX;
         HudEditorSnap.Guide oldY = this.guideY;
         // Holding Shift disables snapping
         if (Screen.m_96638_()) {
            this.guideX = null;
            this.guideY = null;
         } else {
            // The dragged piece itself is never a snap target.
            this.snapTargets.clear();

            for (HudEntry other : this.shownEntries) {
               if (other != entry && other.show() != HudShow.OFF && this.isGroupActive(other.group())) {
                  this.snapTargets.add(other);
               }
            }

            HudEditorSnap.Result snapped = HudEditorSnap.snap(x, y, entry.width(), entry.height(), this.f_96543_, this.f_96544_, this.snapTargets);
            x = snapped.x();
            y = snapped.y();
            this.guideX = snapped.guideX();
            this.guideY = snapped.guideY();
         }

         // Pulses only when a guide appears or differs by equals from the previous step, not on
         // every move while the same guide holds.
         if (this.guideX != null && !this.guideX.equals(oldX) || this.guideY != null && !this.guideY.equals(oldY)) {
            this.input.pulse("snap");
         }

         entry.moveTo(x, y, this.frame);
      }
   }

   /**
    * Drag and guides are cleared first, so they stop showing even when nothing moved. The time in
    * the change id keeps each drag as its own undo step.
    */
   private void endDrag(HudEntry entry) {
      HudEditorScreen.Drag finished = this.drag;
      this.drag = null;
      this.guideX = null;
      this.guideY = null;
      if (finished != null && finished.moved) {
         this.input.pulse("drop:" + entry.id());
         this.commitChange("drag:" + entry.id() + ":" + this.input.now());
      }
   }

   /**
    * Each wheel notch changes the scale by 0.25, for example 1.0 to 1.25. The id carries no time,
    * so quick repeated notches on one piece merge into a single undo step.
    */
   private void scaleBy(HudEntry entry, int direction) {
      if (entry.scalable()) {
         entry.setScale(entry.scale() + (float)direction * 0.25F);
         this.input.pulse("drop:" + entry.id());
         this.commitChange("scale:" + entry.id());
      }
   }

   /**
    * Null closes the pane. A new non-null id pulses the selection and restarts the pane. Selecting
    * the id that is already selected does neither.
    */
   void select(@Nullable String id) {
      if (id == null) {
         this.pane.close();
      }

      if (id != null && !id.equals(this.selectedId)) {
         this.input.pulse("select:" + id);
         this.pane.restart();
      }

      this.selectedId = id;
   }

   /**
    * Selects first, so the pane restarts for a newly chosen piece before it opens.
    */
   void openOptions(String id) {
      this.select(id);
      this.pane.open();
   }

   boolean isGroupActive(HudGroup group) {
      return HudEntries.layout().isGroupShown(group);
   }

   /**
    * With only set, shows that group alone. Otherwise it flips the group. If the selected piece's
    * group ends up hidden, the selection clears. The layout is saved straight away, without a
    * commitChange call.
    */
   void toggleGroup(HudGroup group, boolean only) {
      HudLayout layout = HudEntries.layout();
      if (only) {
         for (HudGroup each : HudGroup.values()) {
            layout.setGroupShown(each, each == group);
         }
      } else {
         layout.setGroupShown(group, !layout.isGroupShown(group));
      }

      HudEntry selected = this.selected();
      if (selected != null && !layout.isGroupShown(selected.group())) {
         this.select(null);
      }

      HudEntries.saveLayout();
   }

   /**
    * Forgets placements and puts each shown entry back before setting the preset. It then saves
    * and commits with a time-stamped id, so the whole preset switch is one undo step.
    */
   void applyPreset(HudLayout.HudPreset preset) {
      HudLayout layout = HudEntries.layout();
      layout.forgetPlacements();

      for (HudEntry entry : this.shownEntries) {
         entry.putBack();
         this.input.pulse("drop:" + entry.id());
      }

      layout.setPreset(preset);
      HudEntries.saveLayout();
      this.commitChange("preset:" + this.input.now());
   }

   /**
    * Unlike applyPreset, this walks every entry from InventoryHudRenderer, not just shown ones,
    * and also restores each entry's default show mode and look. The preset is forced to MODERN.
    */
   void resetAll() {
      HudLayout layout = HudEntries.layout();
      layout.forgetEveryPiece();
      layout.setPreset(HudLayout.HudPreset.MODERN);

      for (HudEntry entry : InventoryHudRenderer.entries()) {
         entry.putBack();
         entry.setShow(entry.defaultShow());
         entry.resetLook();
         this.input.pulse("drop:" + entry.id());
      }

      HudEntries.saveLayout();
      this.commitChange("reset:" + this.input.now());
      this.showToast("Every piece is back where Modern puts it", null);
   }

   /**
    * Serialises the current layout, passes it to the client's clipboard setter and reports the
    * code's length in a toast.
    */
   void copyLayout() {
      String code = HudLayoutCode.write();
      Minecraft.m_91087_().f_91068_.m_90911_(code);
      this.showToast("Layout code copied (" + code.length() + " characters)", null);
   }

   /**
    * A cheap format check comes first. Text that passes the check but fails in paste raises
    * IllegalArgumentException, whose message becomes the toast. Committing after a successful
    * paste makes the pre-paste layout an undo step.
    */
   void pasteLayout() {
      String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
      if (!HudLayoutCode.looksLikeCode(clipboard)) {
         this.showToast("No HUD layout code on the clipboard", null);
      } else {
         try {
            HudLayoutCode.paste(clipboard);

            for (HudEntry entry : InventoryHudRenderer.entries()) {
               this.input.pulse("drop:" + entry.id());
            }

            this.commitChange("paste:" + this.input.now());
            this.showToast("Layout pasted. Ctrl+Z puts yours back.", null);
         } catch (IllegalArgumentException exception) {
            this.showToast(exception.getMessage(), null);
         }
      }
   }

   /**
    * Example: two scale notches on one entry, 300 ms apart. The first pushes the old snapshot. The
    * second sees the same id within 600 ms, so it only moves stableSnapshot, and one undo restores
    * the layout from before both. When the code hasn't changed, nothing is pushed, but the id and
    * time still update, so a merging run continues.
    */
   void commitChange(String changeId) {
      long now = this.input.now();
      // Repeated changes with the same id in quick succession share one undo step
      boolean merge = changeId.equals(this.lastChangedId) && now - this.lastChangedAt < 600L;
      this.lastChangedId = changeId;
      this.lastChangedAt = now;
      String current = HudLayoutCode.write();
      if (!current.equals(this.stableSnapshot)) {
         if (!merge) {
            this.undo.push(this.stableSnapshot);

            while (this.undo.size() > 60) {
               this.undo.removeLast();
            }
         }

         this.stableSnapshot = current;
      }
   }

   /**
    * Restores the newest snapshot and rereads the code as the new baseline. Clearing lastChangedId
    * keeps the next change from merging into the step that was undone. Popped snapshots aren't
    * kept anywhere, so there is no redo.
    */
   private void undoLastChange() {
      if (this.undo.isEmpty()) {
         this.showToast("Nothing to undo", null);
      } else {
         String snapshot = this.undo.pop();
         HudLayoutCode.restore(snapshot);
         this.stableSnapshot = HudLayoutCode.write();
         this.lastChangedId = null;
         this.showToast("Undone", null);
      }
   }

   /**
    * Lays the entry out first, so x and y are current even if no frame has run since the last
    * change. Nudges share one id per entry, so rapid repeats within 600 ms merge into one undo
    * step.
    */
   private void nudgeSelected(int dx, int dy) {
      HudEntry selected = this.selected();
      if (selected != null) {
         selected.layout(this.frame);
         selected.moveTo(selected.x() + dx, selected.y() + dy, this.frame);
         this.commitChange("nudge:" + selected.id());
      }
   }

   /**
    * Turning a piece on uses its default mode. If that is OFF, it takes the first non-OFF show
    * choice, and ALWAYS if there is none. Turning it off always sets OFF.
    */
   void toggleShown(HudEntry entry) {
      if (entry.show() == HudShow.OFF) {
         HudShow fallback = entry.defaultShow() != HudShow.OFF
            ? entry.defaultShow()
            : entry.showChoices().stream().map(HudShowChoice::show).filter(show -> show != HudShow.OFF).findFirst().orElse(HudShow.ALWAYS);
         entry.setShow(fallback);
      } else {
         entry.setShow(HudShow.OFF);
      }

      this.input.pulse("drop:" + entry.id());
      this.commitChange("show:" + entry.id() + ":" + this.input.now());
   }

   /**
    * Draws eight 1-pixel bars forming L brackets at the corners of a box set 2 outside the piece.
    * For a piece at x 10 with width 20, left is 8 and right is 31, so the brackets span 24
    * columns.
    */
   private void drawCorners(HudEntry entry, int rgb, float alpha, int length) {
      float left = (float)(entry.x() - 2);
      float top = (float)(entry.y() - 2);
      float right = (float)(entry.x() + entry.width() + 2 - 1);
      float bottom = (float)(entry.y() + entry.height() + 2 - 1);
      this.canvas.fill(left, top, length, 1.0F, rgb, alpha);
      this.canvas.fill(left, top, 1.0F, length, rgb, alpha);
      this.canvas.fill(right - (float)length + 1.0F, top, length, 1.0F, rgb, alpha);
      this.canvas.fill(right, top, 1.0F, length, rgb, alpha);
      this.canvas.fill(left, bottom, length, 1.0F, rgb, alpha);
      this.canvas.fill(left, bottom - (float)length + 1.0F, 1.0F, length, rgb, alpha);
      this.canvas.fill(right - (float)length + 1.0F, bottom, length, 1.0F, rgb, alpha);
      this.canvas.fill(right, bottom - (float)length + 1.0F, 1.0F, length, rgb, alpha);
   }

   /**
    * A selected piece gets a pulsing 1-pixel outline at half alpha plus 4-long corners at full
    * alpha. Other pieces get 3-long white corners whose alpha rises from 0.28 to 0.90 as hover
    * springs to 1.
    */
   private void drawChrome(HudEntry entry) {
      boolean isSelected = entry.id().equals(this.selectedId);
      boolean isDragging = this.drag != null && this.drag.id.equals(entry.id());
      boolean isHovered = this.input.isHovered("piece:" + entry.id());
      float hover = this.input.spring("studio-hover:" + entry.id(), !isHovered && !isDragging ? 0.0F : 1.0F, 22.0F);
      boolean shown = entry.show() != HudShow.OFF && entry.appliesHere(this.previewInVault);
      if (isSelected) {
         // The modulo keeps the phase within one 1400 ms turn, so the pulse repeats with that
         // period for as long as the piece stays selected.
         float pulse = 0.65F + 0.35F * GuiMotion.wave(this.input.now() % 1400L / 1400.0F * 3.1415927F * 2.0F);
         float outset = 1.0F;
         float alpha = 0.5F * pulse;
         this.canvas
            .fill(
               (float)entry.x() - outset,
               (float)entry.y() - outset,
               (float)entry.width() + outset * 2.0F,
               1.0F,
               16767066,
               alpha
            );
         this.canvas
            .fill(
               (float)entry.x() - outset,
               (float)(entry.y() + entry.height()) + outset - 1.0F,
               (float)entry.width() + outset * 2.0F,
               1.0F,
               16767066,
               alpha
            );
         this.canvas
            .fill(
               (float)entry.x() - outset,
               (float)entry.y() - outset,
               1.0F,
               (float)entry.height() + outset * 2.0F,
               16767066,
               alpha
            );
         this.canvas
            .fill(
               (float)(entry.x() + entry.width()) + outset - 1.0F,
               (float)entry.y() - outset,
               1.0F,
               (float)entry.height() + outset * 2.0F,
               16767066,
               alpha
            );
         this.drawCorners(entry, 16767066, 1.0F, 4);
      } else {
         this.drawCorners(entry, 16777215, 0.28F + 0.62F * hover, 3);
      }

      // A hidden-element icon overlaps the piece's top-right corner when it is off or doesn't
      // apply to the current preview.
      if (!shown) {
         this.canvas.sprite(ScreenTextures.HUD_ELEMENT_HIDDEN, entry.x() + entry.width() - 4, entry.y() - 4);
      }

      // The title follows hover but stays at full strength for the selected piece. Below 0.02 it
      // isn't drawn at all.
      float titleAlpha = Math.max(hover, isSelected ? 1.0F : 0.0F);
      if (!(titleAlpha <= 0.02F)) {
         this.drawTitle(entry, titleAlpha, shown);
      }
   }

   /**
    * Checks in priority order: off, vault-only while previewing outside a vault, condition not met
    * (label or nothing), visible in play (no suffix), and otherwise the label of the show choice
    * that matches the current mode.
    */
   private String titleSuffix(HudEntry entry) {
      HudShow show = entry.show();
      if (show == HudShow.OFF) {
         return " (hidden)";
      } else if (entry.onlyInVault() && !this.previewInVault) {
         return " (in vaults)";
      } else if (!entry.appliesNow()) {
         String label = entry.conditionLabel();
         return label == null ? "" : " (" + label + ")";
      } else if (entry.visibleInPlay(this.frame)) {
         return "";
      } else {
         for (HudShowChoice choice : entry.showChoices()) {
            if (choice.show() == show) {
               return " (" + choice.label() + ")";
            }
         }

         return "";
      }
   }

   /**
    * Centred on the piece and clamped 2 from each screen edge. It sits 12 above the piece unless
    * that would go above y 2, in which case it sits 4 below. While fading in, rise drops from 3 to
    * 0, so the title slides away from the piece in either position.
    */
   private void drawTitle(HudEntry entry, float alpha, boolean shown) {
      String label = entry.title().getString() + this.titleSuffix(entry);
      int textWidth = this.canvas.textWidth(label);
      float x = Mth.m_14045_(
         Math.round((float)entry.x() + (float)entry.width() / 2.0F - (float)textWidth / 2.0F), 2, Math.max(2, this.f_96543_ - textWidth - 2)
      );
      float above = (float)entry.y() - 2.0F - 10.0F;
      boolean fitsAbove = above >= 2.0F;
      float y = fitsAbove ? above : (float)(entry.y() + entry.height()) + 2.0F + 2.0F;
      float rise = Math.round((1.0F - alpha) * 3.0F);
      // Entries from add-ons always use the add-on colour. Otherwise the colour reflects whether
      // the piece is shown.
      int rgb = entry.fromAddon() ? 8370431 : (shown ? 16777215 : 10526880);
      this.canvas.pushOpacity(alpha);
      this.canvas.text(label, x, y + (fitsAbove ? rise : -rise), rgb, true);
      this.canvas.popOpacity();
   }

   /**
    * strength springs toward 1 while any guide exists, so guides fade out after a drag ends. They
    * draw at full alpha during the 180 ms snap pulse and at 0.75 otherwise.
    */
   private void drawGuides() {
      boolean any = this.guideX != null || this.guideY != null;
      float strength = this.input.spring("studio-guides", any ? 1.0F : 0.0F, 18.0F);
      if (!(strength < 0.02F)) {
         float alpha = strength * (this.input.pulseProgress("snap", 180L) >= 0.0F ? 1.0F : 0.75F);
         this.drawGuide(this.guideX, alpha);
         this.drawGuide(this.guideY, alpha);
      }
   }

   /**
    * Draws a dashed line across the whole screen, with 2-pixel dashes every 4 pixels. CENTRE
    * guides get their own colour.
    */
   private void drawGuide(@Nullable HudEditorSnap.Guide guide, float alpha) {
      if (guide != null) {
         int rgb = guide.kind() == HudEditorSnap.Kind.CENTRE ? 5636095 : 16755200;
         if (guide.vertical()) {
            for (int y = 0; y < this.f_96544_; y += 4) {
               this.canvas.fill((float)guide.at(), (float)y, 1.0F, 2.0F, rgb, alpha);
            }
         } else {
            for (int x = 0; x < this.f_96543_; x += 4) {
               this.canvas.fill((float)x, (float)guide.at(), 2.0F, 1.0F, rgb, alpha);
            }
         }
      }
   }

   /**
    * The anchor share maps onto both the screen and the piece, so a share of (1,0) joins the
    * top-right screen pixel to the piece's top-right pixel. steps is the larger axis distance,
    * giving one position per pixel along the longer axis. Example: from (0,0) to (40,10), steps is
    * 40 and dots fall at steps 0,1,4,5,…,40.
    */
   private void drawAnchorLine(HudEntry entry) {
      HudAnchor anchor = entry.currentAnchor(this.frame);
      int screenX = Math.round(anchor.shareX() * (float)(this.f_96543_ - 1));
      int screenY = Math.round(anchor.shareY() * (float)(this.f_96544_ - 1));
      int pieceX = Math.round((float)entry.x() + anchor.shareX() * (float)(entry.width() - 1));
      int pieceY = Math.round((float)entry.y() + anchor.shareY() * (float)(entry.height() - 1));
      int steps = Math.max(Math.abs(pieceX - screenX), Math.abs(pieceY - screenY));

      // Dashed line: two dots every four steps from the screen anchor to the piece
      for (int step = 0; step <= steps; step += 4) {
         // Guards the division when the piece's anchor point already sits on the screen anchor
         // point.
         float share = steps == 0 ? 0.0F : (float)step / (float)steps;
         this.canvas
            .fill(
               (float)Math.round(Mth.m_14179_(share, (float)screenX, (float)pieceX)),
               (float)Math.round(Mth.m_14179_(share, (float)screenY, (float)pieceY)),
               1.0F,
               1.0F,
               16767066,
               0.55F
            );
         // Skips the second dot when it would land past the piece end.
         if (step + 1 <= steps) {
            float next = (float)(step + 1) / (float)steps;
            this.canvas
               .fill(
                  (float)Math.round(Mth.m_14179_(next, (float)screenX, (float)pieceX)),
                  (float)Math.round(Mth.m_14179_(next, (float)screenY, (float)pieceY)),
                  1.0F,
                  1.0F,
                  16767066,
                  0.55F
               );
         }
      }

      // A 3×3 marker centred on the screen anchor point.
      this.canvas.fill((float)(screenX - 1), (float)(screenY - 1), 3.0F, 3.0F, 16767066);
      String label = "Sticks to: " + anchor.label();
      int labelWidth = this.canvas.textWidth(label);
      float below = (float)(entry.y() + entry.height()) + 2.0F + 3.0F;
      // The label goes 5 below the piece when 9 more pixels fit on screen, otherwise 23 above the
      // piece's top.
      float labelY = below + 9.0F <= (float)this.f_96544_ ? below : (float)entry.y() - 2.0F - 11.0F - 10.0F;
      float labelX = Mth.m_14045_(Math.round((float)entry.x() + (float)entry.width() / 2.0F - (float)labelWidth / 2.0F), 2, Math.max(2, this.f_96543_ - labelWidth - 2));
      this.canvas.text(label, labelX, labelY, 16767066, true);
   }

   /**
    * Replaces any toast already showing, so the newest message wins. undoAction isn't stored.
    */
   public void showToast(String message, @Nullable Runnable undoAction) {
      this.toast = new HudEditorScreen.Toast(message, this.input.now());
   }

   /**
    * A toast lives 4500 ms. It fades in over the first 250 ms while sliding up 4, and fades out
    * over the last 250 ms, with opacity the smaller of the two. The box is the text width plus 8
    * on each side, 18 high, and its top sits 76 above the screen bottom.
    */
   private void drawToast() {
      if (this.toast != null) {
         long age = this.input.now() - this.toast.shownAt();
         if (age > 4500L) {
            this.toast = null;
         } else {
            float fadeIn = GuiMotion.progress(age, 250L);
            float fadeOut = GuiMotion.progress(4500L - age, 250L);
            int textWidth = this.canvas.textWidth(this.toast.message());
            float boxWidth = (float)(textWidth + 16);
            float x = Math.round(((float)this.f_96543_ - boxWidth) / 2.0F);
            float y = (float)this.f_96544_ - 58.0F - 18.0F + Math.round((1.0F - fadeIn) * 4.0F);
            this.canvas.pushOpacity(Math.min(fadeIn, fadeOut));
            this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, boxWidth, 18.0F);
            this.canvas.text(this.toast.message(), x + 8.0F, y + 5.0F, 16777215, true);
            this.canvas.popOpacity();
         }
      }
   }

   /**
    * Shows only after hovering one hit for 320 ms with no button held, and only when the tooltip
    * supplier returns lines.
    */
   private void drawTooltip(PoseStack poseStack, int mouseX, int mouseY) {
      OptionsInput.Hit hovered = this.input.hovered();
      if (hovered != null && hovered.tooltip() != null && !this.input.isMouseDown() && this.input.hoveredForMs() >= 320L) {
         List<Component> lines = hovered.tooltip().get();
         if (!lines.isEmpty()) {
            this.m_96597_(poseStack, lines, mouseX, mouseY);
         }
      }
   }

   /**
    * Added widgets get the press first, and the editor input sees only presses they don't take.
    * Release runs in the opposite order.
    */
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      return this.addedWidgetClicked(mouseX, mouseY, button) || this.input.mousePressed(mouseX, mouseY, button);
   }

   public boolean m_6348_(double mouseX, double mouseY, int button) {
      return this.input.mouseReleased(mouseX, mouseY, button) || this.addedWidgetReleased(mouseX, mouseY, button);
   }

   /**
    * Both the editor input and added widgets see every drag, and the event always reports as
    * handled.
    */
   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      this.input.mouseMoved(mouseX, mouseY);
      this.addedWidgetDragged(mouseX, mouseY, button, dragX, dragY);
      return true;
   }

   public void m_94757_(double mouseX, double mouseY) {
      this.input.mouseMoved(mouseX, mouseY);
   }

   /**
    * Delta collapses to its sign, so one event changes a piece's scale by at most one step however
    * large delta is. Zero deltas are ignored.
    */
   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      int wheelUp = delta > 0.0 ? 1 : (delta < 0.0 ? -1 : 0);
      return wheelUp == 0 ? false : this.input.mouseScrolled(mouseX, mouseY, wheelUp);
   }

   /**
    * Key 256 backs out one level per press: it closes the pane if open, else clears the selection,
    * else closes the screen. Enter-type codes open options only with a selection. Keys this method
    * doesn't handle go to the superclass.
    */
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      boolean control = Screen.m_96637_();
      if (control && keyCode == 90) {
         this.undoLastChange();
         return true;
      } else if (keyCode == 256) {
         if (this.pane.isOpen()) {
            this.pane.close();
         } else if (this.selectedId != null) {
            this.select(null);
         } else {
            this.m_7379_();
         }

         return true;
      } else if (keyCode == 258) {
         this.curtain.toggle();
         return true;
      } else if ((keyCode == 257 || keyCode == 335) && this.selectedId != null) {
         this.openOptions(this.selectedId);
         return true;
      } else if (keyCode == 32) {
         this.previewHeld = true;
         return true;
      } else {
         // Shift makes each nudge 5 instead of 1.
         int step = Screen.m_96638_() ? 5 : 1;
         switch (keyCode) {
            case 259:
            case 261:
               HudEntry selected = this.selected();
               if (selected != null) {
                  this.toggleShown(selected);
               }
               break;
            case 262:
               this.nudgeSelected(step, 0);
               break;
            case 263:
               this.nudgeSelected(-step, 0);
               break;
            case 264:
               this.nudgeSelected(0, step);
               break;
            case 265:
               this.nudgeSelected(0, -step);
               break;
            default:
               return super.m_7933_(keyCode, scanCode, modifiers);
         }

         return true;
      }
   }

   /**
    * Only key 32 is handled here, ending preview. Other releases go to the superclass.
    */
   public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
      if (keyCode == 32) {
         this.previewHeld = false;
         return true;
      } else {
         return super.m_7920_(keyCode, scanCode, modifiers);
      }
   }

   /**
    * Returns to whichever screen opened the editor, which may be null.
    */
   public void m_7379_() {
      Minecraft.m_91087_().m_91152_(this.lastScreen);
   }

   /**
    * Clears the editing flag and saves changed options when the screen is removed.
    */
   public void m_7861_() {
      super.m_7861_();
      VaultHud.setEditing(false);
      VaultOptionsRegistry.saveChangedOptions();
   }

   @Override
   public OptionsCanvas canvas() {
      return this.canvas;
   }

   @Override
   public OptionsInput input() {
      return this.input;
   }

   @Override
   public OptionsWidgets widgets() {
      return this.widgets;
   }

   @Override
   public int rowWidth() {
      return this.pane.rowWidth();
   }

   /**
    * Pane edits pulse the selected piece and the option row, then commit with one id per option,
    * so quick repeated edits to the same option merge into one undo step.
    */
   @Override
   public void onEntryChanged(OptionEntry entry, boolean wasChanged) {
      HudEntry selected = this.selected();
      if (selected != null) {
         this.input.pulse("drop:" + selected.id());
      }

      this.input.pulse("changed:" + entry.id());
      this.commitChange("entry:" + entry.id());
   }

   @Override
   public boolean isKeyboardFocused(OptionEntry entry) {
      return false;
   }

   /**
    * The label comes first, then the description in gray when it is non-empty.
    */
   @Override
   public List<Component> entryTooltip(OptionEntry entry, boolean readOnly) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent(entry.label()));
      String description = entry.description();
      if (description != null && !description.isEmpty()) {
         lines.add(new TextComponent(description).m_130940_(ChatFormatting.GRAY));
      }

      return lines;
   }

   @Override
   public void openColourPicker(ColourEntry entry, float anchorX, float anchorY) {
      this.selectTab(OptionsMenuTab.HUD);
   }

   @Override
   public void openSubview(OptionsPage page) {
   }

   @Override
   public void closeSubview() {
   }

   @Override
   public void selectTab(OptionsMenuTab tab) {
      Minecraft.m_91087_().m_91152_(new VaultOptionsMenuScreen(this, tab));
   }

   @Override
   public boolean isWorldOpen() {
      return Minecraft.m_91087_().f_91073_ != null;
   }

   @Override
   public void focusTextField(@Nullable OptionsTextField field) {
   }

   /**
    * grabX and grabY are the cursor offset inside the piece at press time. moved turns true on the
    * first step that input reports as a real drag.
    */
   private static final class Drag {
      private final String id;
      private final double grabX;
      private final double grabY;
      private boolean moved;

      private Drag(String id, double grabX, double grabY) {
         this.id = id;
         this.grabX = grabX;
         this.grabY = grabY;
      }
   }

   /**
    * shownAt is the input clock time used by drawToast to age and fade the message.
    */
   private record Toast(String message, long shownAt) {
   }
}
