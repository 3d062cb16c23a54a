/*
 * Draws the prestige ladder as a pannable, zoomable board and handles clicks and tooltips on it.
 * Each tier is a row of power nodes, stacked upward toward an apex, with a central spine, a brick
 * ledge under each row, sockets beside the ledges and a screen-space HUD on top. Every
 * renderContent call first runs update: it advances the seal, reconciles the local plan with the
 * server, fires effects for scheduled learn and unlearn changes, and compares socket counts, top
 * tier and free Knowledge against last frame's values. It then draws back to front. One lazily
 * rebuilt Layout supplies slot positions to both drawing and hit testing, so clicks and tooltips
 * match what is drawn.
 */
package selnenor.vault.client.gui.screen.player.prestige;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.gui.framework.element.PanZoomClipElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.screen.player.board.BoardCard;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardHudHint;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardPlan;
import selnenor.vault.client.gui.screen.player.board.BoardSeal;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModShaders;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ServerboundBoardUnlockSeenMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.PrestigeLadder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

/**
 * Content coordinates put the spine at x = 0, with smaller y higher on screen. Higher tiers get
 * smaller y, and the apex sits above the top row. The BoardTextures built here must be released
 * through close.
 */
public class PrestigeLadderElement extends PanZoomClipElement<PrestigeLadderElement> implements AutoCloseable {
   private static final String APEX_ID = "@apex";
   /**
    * Same value as the 12 passed to the superclass constructor.
    */
   private static final int MAX_SCREEN_PIXELS_PER_LADDER_PIXEL = 12;
   /**
    * Side of a power frame in ladder pixels. findAt, drawPowers and the tooltip anchor write it
    * inline as 26, and 13 (half of it) appears in the learn pulse route.
    */
   private static final int FRAME_SIZE = 26;
   /**
    * Side of the apex frame. findAt, drawApex and the apex tooltip use it inline as 44, and
    * getContentBounds uses half of it as 22.
    */
   private static final int APEX_SIZE = 44;
   /**
    * Horizontal distance between neighbouring slots. The layout x positions and ledgeHalf use it
    * as 40.
    */
   private static final int POWER_SPACING = 40;
   /**
    * Vertical distance between tier rows. rowY uses it, and drawSpine divides by it to turn a y
    * back into a tier.
    */
   private static final int ROW_GAP = 56;
   /**
    * Gap between the top row and the apex centre, as used by apexY.
    */
   private static final int APEX_ABOVE_TOP_ROW = 60;
   /**
    * Each ledge's top edge sits this far below its row's y (rowY + 18).
    */
   private static final int LEDGE_BELOW_ROW = 18;
   /**
    * Extra room on each side of a ledge past the outermost slot's half spacing. Sockets also start
    * this far beyond the ledge edge.
    */
   private static final int LEDGE_MARGIN = 8;
   private static final int LEDGE_HEIGHT = 6;
   /**
    * Bricks are separated by a seam column every 9 pixels, as in drawLedges.
    */
   private static final int LEDGE_BRICK_SPACING = 9;
   private static final int SOCKET_GAP = 8;
   /**
    * Horizontal distance between socket centres in drawSockets.
    */
   private static final int SOCKET_SPACING = 7;
   /**
    * Distance from the bottom row down to the spine's lower end.
    */
   private static final int SPINE_BELOW_BOTTOM_ROW = 26;
   /**
    * 0.3 × 44 = 13.2, which is the offset spineTopY adds to apexY so the spine ends inside the
    * apex frame.
    */
   private static final float SPINE_TOP_INTO_APEX = 0.3F;
   /**
    * Width kept to the right of the widest ledge for its sockets in getContentBounds.
    */
   private static final int BOUNDS_SOCKET_ROOM = 66;
   private static final int FIT_PADDING_SIDES = 20;
   private static final int FIT_PADDING_TOP = 20;
   /**
    * Larger bottom padding leaves the area under the ladder free for the seal plaque and HUD text.
    */
   private static final int FIT_PADDING_BOTTOM = 70;
   private static final float FLOOR_GLOW_RADIUS = 190.0F;
   private static final int HUD_MARGIN = 8;
   private static final int COUNTER_ICON_SIZE = 16;
   /**
    * The star texture is a vertical strip of 5 frames shown for 500 ms each, so one cycle takes
    * 2.5 s.
    */
   private static final int KNOWLEDGE_STAR_FRAMES = 5;
   private static final int KNOWLEDGE_STAR_FRAME_MS = 500;
   private static final int TOAST_GAP = 6;
   /**
    * A toast lasts 2600 ms and fades over the last 400 of them, starting at 2200 ms.
    */
   private static final int TOAST_MS = 2600;
   private static final int TOAST_FADE_MS = 400;
   private static final int PLAQUE_BOTTOM_MARGIN = 8;
   /**
    * drawIcon applies this 0.8 alpha factor and the 0.64 brightness below to muted icons.
    * drawPowers applies 0.94 to icons of available nodes.
    */
   private static final float LOCKED_ICON_ALPHA = 0.8F;
   private static final float AVAILABLE_ICON_ALPHA = 0.94F;
   private static final float LOCKED_ICON_BRIGHTNESS = 0.64F;
   private static final ResourceLocation KNOWLEDGE_STAR = VaultMod.id("textures/item/knowledge_star.png");
   private static final ResourceLocation FALLBACK_ICON = VaultMod.id("textures/gui/prestige/the_spark.png");
   private static final List<String> GLOW_FOLDERS = List.of("textures/gui/prestige-ladder/glows", "textures/gui/greed-nodes/glows");
   /**
    * Holds the pending, committing and learned state that clicks change and that drawing reads.
    */
   private final PrestigeLadderPlan plan = new PrestigeLadderPlan();
   private final BoardAnimations animations = new BoardAnimations(PrestigeLadderMotion.BOARD);
   private final BoardTextures textures;
   private final BoardDrawing drawing;
   private final BoardSeal seal;
   private final BooleanSupplier inputBlocked;
   private final int tierCount;
   /**
    * Per-tier socket cap and fill from the previous frame, for tiers 2 and up. detectTransitions
    * diffs against them to decide which sockets pop.
    */
   private final Map<Integer, Integer> previousCaps = new HashMap<>();
   private final Map<Integer, Integer> previousUsed = new HashMap<>();
   private PrestigeLadderElement.Layout layout;
   /**
    * -1 makes sure the first layout() call builds, along with the null check.
    */
   private int layoutRevision = -1;
   private int previousTopTier;
   private int previousFreeKnowledge;
   private float spineDrawFromY;
   private float spineDrawToY;
   /**
    * Long.MIN_VALUE means no spine draw animation is running.
    */
   private long spineDrawStartMs = Long.MIN_VALUE;
   private String hoveredId;
   /**
    * Reset only when the hovered id changes, so the hover scale animation restarts for each newly
    * hovered node.
    */
   private long hoverStartMs;
   private final BoardHudHint learnedHint = new BoardHudHint();
   /**
    * Null means no toast is showing.
    */
   private String toastMessage;
   private long toastStartMs;

   /**
    * The textures have to exist before BoardDrawing wraps them. The seal gets an UnlockShow bound
    * to this element so its reveal callbacks can start animations here.
    */
   public PrestigeLadderElement(ISpatial spatial, BooleanSupplier inputBlocked) {
      super(spatial, 12);
      this.inputBlocked = inputBlocked;
      this.tierCount = PrestigeLadderPlan.ladder().getTierCount();
      this.textures = new BoardTextures("prestige_ladder", GLOW_FOLDERS);
      this.textures.buildFrameAtlas(PrestigeLadderFrames.allFrames(this.tierCount));
      this.textures.buildFloor(PrestigeLadderPalette.STONE);
      this.drawing = new BoardDrawing(this.textures);
      this.seal = new BoardSeal(PrestigeLadderPalette.SEAL, this.tierCount, new PrestigeLadderElement.UnlockShow());

      // Seeding the previous values from the current state stops the first detectTransitions call
      // from popping every socket and redrawing the spine when the screen opens.
      for (int tier = 2; tier <= this.tierCount; tier++) {
         this.previousCaps.put(tier, this.socketCap(tier));
         this.previousUsed.put(tier, this.socketsUsed(tier));
      }

      this.previousTopTier = this.highestTierOwned();
      this.previousFreeKnowledge = this.plan.getFreeKnowledge();
   }

   public int getPlannedCount() {
      return this.plan.getPending().size();
   }

   public int getPlannedTotal() {
      return this.plan.getPendingTotal();
   }

   /**
    * Releases the frame atlas and floor textures, so the element must not render after this.
    */
   @Override
   public void close() {
      this.textures.close();
   }

   /**
    * Has no effect while the seal is closed.
    */
   public void confirmPlan() {
      if (!this.seal.isSealed()) {
         this.plan.confirmPending();
      }
   }

   /**
    * Every pending power handed back by the plan plays the unlearn animation. update also calls
    * this to clear plans while sealed.
    */
   public void cancelPlan() {
      for (String powerId : this.plan.cancelPending()) {
         this.animations.startNodeAnimation(powerId, BoardAnimations.NodeAnimationType.UNLEARN);
      }
   }

   /**
    * Replaces any toast already showing and restarts the 2600 ms timer.
    */
   private void showToast(String message) {
      this.toastMessage = message;
      this.toastStartMs = BoardAnimations.now();
   }

   /**
    * Plays a non-positional UI sound at the given pitch.
    */
   private static void playUiSound(SoundEvent sound, float pitch) {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
   }

   /**
    * Clicks on a power that is already committing are ignored. The branches run in order: locked
    * (seal closed, or the tier's reveal not finished) denies and bumps the seal; a pending power
    * is unplanned; a power not yet learned that the plan accepts is planned; anything else is
    * denied.
    */
   private void clickPower(PrestigeLadderElement.Slot slot) {
      String powerId = slot.id();
      if (!this.plan.isCommitting(powerId)) {
         boolean locked = this.seal.isSealed() || this.tierReveal(slot.tier()) < 1.0F;
         if (locked) {
            this.deny(powerId);
            this.seal.bump();
         } else if (this.plan.getPending().contains(powerId)) {
            // The count returned by unplan is shown as the planned powers that needed this one.
            // For 1 the toast reads "Removed 1 planned power that needed it."; for 2 or more it
            // says "powers". Unplanning also plays the deny feedback.
            int dropped = this.plan.unplan(powerId);
            this.deny(powerId);
            if (dropped > 0) {
               this.showToast("Removed " + dropped + " planned power" + (dropped > 1 ? "s" : "") + " that needed it.");
            }
         } else if (!this.plan.isShownLearned(powerId) && this.plan.canPlan(slot.power())) {
            this.plan.plan(powerId);
            this.animations.startNodeAnimation(powerId, BoardAnimations.NodeAnimationType.PEND);
            this.animations.spawnSparks(slot.x(), slot.y(), 5, new int[]{16770815, 14703871}, 0.035F, 320.0F);
            playUiSound(ModSounds.GREED_NODE_PLAN, 1.1F);
         } else {
            this.deny(powerId);
         }
      }
   }

   private void deny(String powerId) {
      this.animations.startNodeAnimation(powerId, BoardAnimations.NodeAnimationType.DENY);
      playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
   }

   private void update() {
      // The callback marks the unlock as seen on the client tree and tells the server about it.
      this.seal
         .update(
            PrestigeLadderPlan.unlockProgress().isMet(PrestigeLadderPlan.ladder()),
            PrestigeLadderPlan.tree().isUnlockSeen(),
            () -> {
               PrestigeLadderPlan.tree().setUnlockSeen(true);
               ServerboundBoardUnlockSeenMessage.send(ServerboundBoardUnlockSeenMessage.Board.PRESTIGE);
            }
         );
      // Plans cannot survive a closed seal, so they are cancelled with their unlearn animations.
      if (this.seal.isSealed() && !this.plan.getPending().isEmpty()) {
         this.cancelPlan();
      }

      // Ids the server refused play the deny animation. The deny sound plays once, however many
      // ids were refused.
      List<String> refused = this.plan.catchUpWithServer();

      for (String refusedId : refused) {
         this.animations.startNodeAnimation(refusedId, BoardAnimations.NodeAnimationType.DENY);
      }

      if (!refused.isEmpty()) {
         playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
      }

      // Changes whose node has no slot in the current layout are skipped.
      for (BoardPlan.ScheduledChange change : this.plan.applyDueChanges()) {
         PrestigeLadderElement.Slot slot = this.layout().slotsById().get(change.nodeId());
         if (slot != null) {
            if (change.adds()) {
               this.onPowerLearned(slot);
            } else {
               this.onPowerUnlearned(slot);
            }
         }
      }

      // Runs after the scheduled changes are applied, so socket pops and spine growth reflect this
      // frame's learns.
      this.detectTransitions();

      // Learn pulses end at the spine top. Each one that arrives pops the apex and sprays sparks
      // in the pulse's colour.
      for (BoardAnimations.Pulse pulse : this.animations.collectArrivedPulses()) {
         this.animations.startNodeAnimation("@apex", BoardAnimations.NodeAnimationType.POP);
         this.animations.spawnSparks(0.0F, this.apexY() + 2, 10, new int[]{14703871, 16770815, pulse.rgb()}, 0.05F, 520.0F);
      }
   }

   /**
    * Effects scale with tier. For tier 3 of 5, the shockwave's end size is 14 + 30 = 44, there are
    * 18 + 3 × 2 = 24 sparks, and the pitch is 1.25 − 3 × 0.05 = 1.1. On the top tier these become
    * 74, 40 sparks and pitch 1.0, with a second white shockwave and a screen shake added.
    */
   private void onPowerLearned(PrestigeLadderElement.Slot slot) {
      int accent = this.tierColor(slot.tier());
      boolean top = slot.tier() == this.tierCount;
      float x = slot.x();
      float y = slot.y();
      this.animations.startNodeAnimation(slot.id(), BoardAnimations.NodeAnimationType.POP);
      this.animations.addShockwave(x, y, 14.0F, 14.0F + (top ? 60 : 30) * 1.0F, 0L, top ? 950.0F : 620.0F, accent, top ? 2 : 1);
      if (top) {
         this.animations.addShockwave(x, y, 14.0F, 52.0F, 120L, 760.0F, 16777215, 1);
         this.animations.startShake();
      }

      this.animations
         .spawnSparks(
            x,
            y,
            top ? 40 : 18 + slot.tier() * 2,
            new int[]{14703871, accent, 16770815, 16777215},
            (0.06F + slot.tier() * 0.006F) * 1.0F,
            top ? 950.0F : 640.0F
         );
      // 28 is half the row gap, so the pulse turns toward the spine midway between this row and
      // the one above.
      float midY = this.rowY(slot.tier()) - 28.0F;
      // The route leaves the top edge of the 26-pixel frame (13 above centre), goes up, goes
      // across to x = 0, then runs up the spine to its top. There update picks the pulse up as
      // arrived.
      List<Vec2> route = List.of(new Vec2(x, y - 13.0F), new Vec2(x, midY), new Vec2(0.0F, midY), new Vec2(0.0F, this.spineTopY()));
      this.animations.addPulse(route, accent, 140L, 720.0F);
      playUiSound(top ? ModSounds.GREED_NODE_ULTIMATE : ModSounds.GREED_NODE_LEARN, top ? 1.0F : 1.25F - slot.tier() * 0.05F);
   }

   private void onPowerUnlearned(PrestigeLadderElement.Slot slot) {
      this.animations.startNodeAnimation(slot.id(), BoardAnimations.NodeAnimationType.UNLEARN);
      this.animations.spawnSparks(slot.x(), slot.y(), 6, new int[]{8747660, 5984611}, 0.03F, 420.0F);
   }

   /**
    * Starts at tier 2 because tier 1 has no sockets. Newly opened sockets pop 260 ms later,
    * staggered 70 ms apart. Newly filled ones pop at once with the same stagger. For example, a
    * cap going from 1 to 3 pops sockets 1 and 2 at 260 ms and 330 ms.
    */
   private void detectTransitions() {
      for (int tier = 2; tier <= this.tierCount; tier++) {
         int cap = this.socketCap(tier);
         int used = this.socketsUsed(tier);
         // Falling back to the current value means a tier with no stored value pops nothing.
         int capBefore = this.previousCaps.getOrDefault(tier, cap);
         int usedBefore = this.previousUsed.getOrDefault(tier, used);

         for (int i = capBefore; i < cap; i++) {
            this.animations.startPop(socketKey(tier, i), 260L + (i - capBefore) * 70L);
         }

         for (int i = usedBefore; i < used; i++) {
            this.animations.startPop(socketKey(tier, i), (i - usedBefore) * 70L);
         }

         this.previousCaps.put(tier, cap);
         this.previousUsed.put(tier, used);
      }

      // The spine animates only when the top owned tier rises. A drop just updates the stored
      // value, and drawSpine shows the lower lit height directly.
      int top = this.highestTierOwned();
      if (top > this.previousTopTier) {
         this.startSpineDraw(this.spineLitTopY(this.previousTopTier), this.spineLitTopY(top), 0L);
      }

      this.previousTopTier = top;
      int free = this.plan.getFreeKnowledge();
      // Any change in free Knowledge, up or down, pops the counter.
      if (free != this.previousFreeKnowledge) {
         this.animations.popCounter();
         this.previousFreeKnowledge = free;
      }
   }

   /**
    * A positive delay puts the start time in the future. drawSpine clamps the negative progress to
    * 0, so the lit top waits at fromY until then.
    */
   private void startSpineDraw(float fromY, float toY, long delayMs) {
      this.spineDrawFromY = fromY;
      this.spineDrawToY = toY;
      this.spineDrawStartMs = BoardAnimations.now() + delayMs;
   }

   /**
    * For a tier of 3 powers, ledgeHalf is 3 × 40 / 2 + 8 = 68, and adding 66 for sockets gives
    * 134, so x spans −154 to 154. The top leaves half the apex (22) plus 20 padding. The bottom
    * adds the 18 ledge offset plus 70.
    */
   @Override
   protected PanZoomClipElement.Bounds getContentBounds() {
      int widest = 0;

      for (int tier = 1; tier <= this.tierCount; tier++) {
         widest = Math.max(widest, this.ledgeHalf(tier) + 66);
      }

      return new PanZoomClipElement.Bounds(-widest - 20, this.apexY() - 22.0F - 20.0F, widest + 20, this.rowY(1) + 18 + 70);
   }

   /**
    * The shake is in content pixels, so it is scaled by zoom and rounded to whole screen pixels.
    */
   @Override
   protected Vec2 getShakeOffset() {
      Vec2 shake = this.animations.getShakeOffset();
      float zoom = this.getZoom();
      return new Vec2(Math.round(shake.f_82470_ * zoom), Math.round(shake.f_82471_ * zoom));
   }

   /**
    * update and hover run before any drawing so every layer sees the same state this frame. The
    * final white shader colour and blend reset leave neutral state for whatever renders next.
    */
   @Override
   protected void renderContent(IElementRenderer renderer, PoseStack poseStack, int mouseX, int mouseY, Vec2 mouseInContent, float partialTick) {
      this.update();
      this.updateHover(mouseX, mouseY, mouseInContent);
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      this.drawBackground(poseStack);
      this.drawSpine(poseStack);
      this.drawLedges(poseStack);
      this.drawApex(poseStack);
      this.drawPowers(poseStack);
      this.drawEffects(poseStack);
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.m_69453_();
   }

   /**
    * Hover clears while input is blocked or the mouse is outside the element.
    */
   private void updateHover(int mouseX, int mouseY, Vec2 mouseInContent) {
      String hovered = this.inputBlocked.getAsBoolean() || !this.contains(mouseX, mouseY) ? null : this.findAt(mouseInContent);
      if (!Objects.equals(hovered, this.hoveredId)) {
         this.hoveredId = hovered;
         this.hoverStartMs = BoardAnimations.now();
      }
   }

   /**
    * The apex is tested first as a square whose half size follows its hover scale. Power nodes are
    * then tested with the larger of the x and y distances. At hover scale 1 the tolerance is 13 +
    * 1 = 14, so a node at (40, 112) catches (52, 114), since max(12, 2) = 12. When grown squares
    * overlap, the nearest centre wins.
    */
   private String findAt(Vec2 point) {
      float apexHalfSize = 44.0F * BoardDrawing.nodeHoverScale("@apex".equals(this.hoveredId), this.hoverStartMs) / 2.0F;
      if (Math.abs(point.f_82470_) <= apexHalfSize && Math.abs(point.f_82471_ - this.apexY()) <= apexHalfSize) {
         return "@apex";
      }

      PrestigeLadderElement.Slot best = null;
      float bestDistance = Float.MAX_VALUE;

      for (PrestigeLadderElement.Slot slot : this.layout().slots()) {
         float distance = Math.max(Math.abs(slot.x() - point.f_82470_), Math.abs(slot.y() - point.f_82471_));
         float halfSize = 26.0F * BoardDrawing.nodeHoverScale(slot.id().equals(this.hoveredId), this.hoverStartMs) / 2.0F + 1.0F;
         if (distance <= halfSize && distance < bestDistance) {
            best = slot;
            bestDistance = distance;
         }
      }

      return best == null ? null : best.id();
   }

   private void drawBackground(PoseStack poseStack) {
      // The visible screen corners are mapped into content space, so the floor fills the view at
      // any pan and zoom.
      Vec2 topLeft = this.screenToContent(this.x(), this.y());
      Vec2 bottomRight = this.screenToContent(this.x() + this.width(), this.y() + this.height());
      long time = BoardAnimations.now();
      float flash = this.animations.getCentreFlash(600.0F);
      float reveal = this.apexReveal();
      // Both glows are multiplied by the apex's reveal, so they stay dark until the seal's last
      // reveal group. The first sits midway between the bottom and top rows. The second sits on
      // the apex and brightens with the centre flash.
      List<BoardDrawing.Glow> floorGlows = List.of(
         new BoardDrawing.Glow(
            0.0F,
            (this.rowY(1) + this.rowY(this.tierCount)) / 2.0F,
            190.0F,
            14703871,
            (0.06F + 0.015F * (float)Math.sin(time / 1500.0)) * reveal,
            "core_floor"
         ),
         new BoardDrawing.Glow(0.0F, this.apexY(), 90.0F, 14703871, (0.1F + 0.03F * (float)Math.sin(time / 1300.0) + flash * 0.18F) * 0.8F * reveal, "core")
      );
      this.drawing.drawFloor(poseStack, topLeft, bottomRight, floorGlows, this.animations.getMotes(), 14842111);
   }

   /**
    * The spine is one pixel wide on a dark four-pixel backing. It is lit from litTop down to the
    * bottom, because larger y is lower, and only while some tier is owned and the seal is open.
    * During a draw animation litTop eases from the old height to the new one over 460 ms, and the
    * pixels near the moving edge are drawn bright.
    */
   private void drawSpine(PoseStack poseStack) {
      int bottom = this.spineBottomY();
      int top = this.spineTopY();
      int highest = this.highestTierOwned();
      float litTop = this.spineLitTopY(highest);
      boolean drawing = false;
      long now = BoardAnimations.now();
      if (this.spineDrawStartMs != Long.MIN_VALUE) {
         float progress = Mth.m_14036_((now - this.spineDrawStartMs) / 460.0F, 0.0F, 1.0F);
         litTop = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(progress), this.spineDrawFromY, this.spineDrawToY));
         drawing = progress < 1.0F;
         if (progress >= 1.0F) {
            this.spineDrawStartMs = Long.MIN_VALUE;
         }
      }

      boolean lit = highest > 0 && !this.seal.isSealed();
      // Copies for the lambda, since litTop and drawing are reassigned above.
      float finalLitTop = litTop;
      boolean finalDrawing = drawing;
      BoardDrawing.drawPixels(poseStack, pixels -> {
         pixels.fill(-1.0F, top, 3.0F, bottom - top + 1, ColorUtil.opaque(591627));

         for (int y = top; y <= bottom; y++) {
            int rgb = 2432043;
            if (lit && y >= finalLitTop) {
               // Inverts rowY to find the nearest tier for this y, so the lit colour shifts by
               // tier. With 5 tiers, y = 0 gives tier 3 and y = 56 gives tier 2. The clamp keeps
               // the apex and bottom stub inside 1..tierCount.
               int tierAt = Math.round(Mth.m_14036_((this.tierCount + 1) / 2.0F - y / 56.0F, 1.0F, this.tierCount));
               int tierRgb = this.tierColor(tierAt);
               rgb = ColorUtil.mixRgb(tierRgb, 2759987, 0.35F);
               // Bright bands scroll along the lit spine every 16 pixels.
               float phase = ((y + now * 0.024F * 0.3F) % 16.0F + 16.0F) % 16.0F;
               // The first pixel of each band is drawn brightest, and the next 1.5 pixels get a
               // lighter tier tint.
               if (phase < 1.0F) {
                  rgb = 16770815;
               } else if (phase < 2.5F) {
                  rgb = ColorUtil.mixRgb(tierRgb, 16777215, 0.4F);
               }

               if (finalDrawing && Math.abs(y - finalLitTop) < 2.0F) {
                  rgb = 16773887;
               }
            }

            pixels.fill(0.0F, y, 1.0F, 1.0F, ColorUtil.opaque(rgb));
         }
      });
   }

   /**
    * Ledge pixels go in one batched pass. Socket glows are collected in a list and drawn after it,
    * because glows use a separate draw call.
    */
   private void drawLedges(PoseStack poseStack) {
      List<BoardDrawing.Glow> glows = new ArrayList<>();
      long time = BoardAnimations.now();
      BoardDrawing.drawPixels(poseStack, pixels -> {
         for (int tier = 1; tier <= this.tierCount; tier++) {
            List<PrestigeLadderElement.Slot> slots = this.layout().slotsByTier().getOrDefault(tier, List.of());
            int half = this.ledgeHalf(tier);
            int accent = this.tierColor(tier);
            float reveal = this.tierReveal(tier);
            // Owned powers count only once the tier's reveal has finished, so a ledge mid-reveal
            // looks empty and never full.
            int ownedHere = reveal >= 1.0F ? this.plan.countOwnedOnTier(tier) : 0;
            boolean full = !slots.isEmpty() && ownedHere == slots.size();
            int ledgeTop = this.rowY(tier) + 18;
            pixels.fill(-half - 1, ledgeTop - 1, half * 2 + 2, 8.0F, ColorUtil.opaque(394248));
            int topRgb = ownedHere > 0 ? ColorUtil.mixRgb(3812420, accent, 0.55F) : 2892595;
            pixels.fill(-half, ledgeTop, half * 2, 1.0F, ColorUtil.opaque(ColorUtil.mixRgb(topRgb, 16777215, 0.16F)));
            pixels.fill(-half, ledgeTop + 1, half * 2, 1.0F, ColorUtil.opaque(topRgb));

            for (int x = -half; x < half; x++) {
               // Seams fall every 9 pixels, and odd tiers shift them by 4 so bricks stagger
               // between rows. For tier 1, x = −half + 5 is a seam.
               boolean seam = (x + half + tier % 2 * 4) % 9 == 0;
               int brickRgb = seam ? 1051667 : ((x + tier) % 5 == 0 ? 1906210 : 1643293);
               pixels.fill(x, ledgeTop + 2, 1.0F, 4.0F, ColorUtil.opaque(brickRgb));
            }

            pixels.fill(-half, ledgeTop + 5, half * 2, 1.0F, ColorUtil.opaque(788751));
            // During reveal a highlight 10 pixels wide sweeps from left to right across the ledge
            // top. It starts and ends 10 pixels past each edge so it enters and leaves fully.
            if (reveal > 0.0F && reveal < 1.0F) {
               int sweep = 10;
               float head = Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(reveal), -half - sweep, half + sweep);

               for (int x = -half; x < half; x++) {
                  float distance = Math.abs(x - head);
                  if (distance < sweep) {
                     pixels.fill(x, ledgeTop, 1.0F, 1.0F, ColorUtil.opaque(ColorUtil.mixRgb(accent, 16777215, (1.0F - distance / sweep) * 0.9F)));
                     pixels.fill(x, ledgeTop + 1, 1.0F, 1.0F, ColorUtil.opaque(ColorUtil.mixRgb(accent, 16777215, (1.0F - distance / sweep) * 0.6F)));
                  }
               }
            }

            if (full) {
               this.drawLedgeGlint(pixels, tier, half, ledgeTop, accent, time);
            }

            if (tier > 1) {
               // Sockets stay closed while the tier is still revealing, so none show as open or
               // filled early.
               this.drawSockets(pixels, glows, tier, slots.size(), half, accent, reveal < 1.0F);
            }
         }
      });
      this.drawing.drawGlows(poseStack, glows);
   }

   /**
    * Glints repeat every 4700 ms and are visible for the first 1100 ms of each cycle. A per-tier
    * seeded offset keeps full ledges from glinting together, and floorMod keeps the phase
    * non-negative.
    */
   private void drawLedgeGlint(BoardDrawing.PixelSink pixels, int tier, int half, int ledgeTop, int accent, long time) {
      int period = 4700;
      long phase = Math.floorMod(time + (long)(BoardDrawing.seededFraction("ledge" + tier) * period), period);
      if (phase < 1100L) {
         int length = 8;
         float head = Mth.m_14179_(Easing.EASE_IN_OUT_QUAD.calc(phase / 1100.0F), -half - length, half + length);

         for (int x = -half; x < half; x++) {
            float distance = Math.abs(x - head);
            if (distance < length) {
               pixels.fill(x, ledgeTop + 1, 1.0F, 1.0F, ColorUtil.opaque(ColorUtil.mixRgb(accent, 16777215, (1.0F - distance / length) * 0.85F)));
            }
         }
      }
   }

   /**
    * Draws one socket per slot on the tier, starting 8 pixels past the ledge edge. Sockets below
    * used are filled, those below cap are open, and the rest are dim. For 2 slots, with 1 power
    * owned on the tier below and 1 on this tier, cap = 1 and used = 1, so socket 0 is filled and
    * socket 1 is dim.
    */
   private void drawSockets(BoardDrawing.PixelSink pixels, List<BoardDrawing.Glow> glows, int tier, int slotCount, int half, int accent, boolean closed) {
      int cap = closed ? 0 : this.socketCap(tier);
      int used = closed ? 0 : this.socketsUsed(tier);
      // When this tier owns more than the tier below, filled arms take the alternate colour
      // instead of the tier accent.
      boolean over = this.plan.countOwnedOnTier(tier) > this.plan.countOwnedOnTier(tier - 1);
      int baseX = half + 8;
      int y = this.rowY(tier);

      for (int i = 0; i < slotCount; i++) {
         int x = baseX + i * 7;
         float grow = this.animations.getPopGrow(socketKey(tier, i));
         boolean filled = i < used;
         boolean open = !filled && i < cap;
         pixels.fill(x - 2, y - 1, 5.0F, 3.0F, ColorUtil.opaque(394248));
         pixels.fill(x - 1, y - 2, 3.0F, 5.0F, ColorUtil.opaque(394248));
         int armRgb;
         int centreRgb;
         if (filled) {
            armRgb = over ? 16733559 : accent;
            centreRgb = ColorUtil.mixRgb(accent, 16777215, 0.7F);
            glows.add(new BoardDrawing.Glow(x + 0.5F, y + 0.5F, 5.0F + grow * 8.0F, accent, (0.3F + grow * 0.6F) * 0.8F, "pip"));
         } else if (open) {
            float breathe = BoardAnimations.breathe(1600, i);
            armRgb = ColorUtil.mixRgb(3813186, accent, 0.35F + 0.35F * breathe);
            centreRgb = 1183253;
         } else {
            armRgb = 2300712;
            centreRgb = 2300712;
         }

         pixels.fill(x - 1, y, 3.0F, 1.0F, ColorUtil.opaque(armRgb));
         pixels.fill(x, y - 1, 1.0F, 3.0F, ColorUtil.opaque(armRgb));
         pixels.fill(x, y, 1.0F, 1.0F, ColorUtil.opaque(centreRgb));
         // While a socket's pop is running, a white cross grows up to 3 pixels past each arm.
         if (grow > 0.05F) {
            int extent = Math.round(grow * 3.0F);
            pixels.fill(x - 1 - extent, y, 3 + extent * 2, 1.0F, ColorUtil.opaque(16777215));
            pixels.fill(x, y - 1 - extent, 1.0F, 3 + extent * 2, ColorUtil.opaque(16777215));
         }
      }
   }

   private void drawApex(PoseStack poseStack) {
      BoardAnimations.NodeLook look = this.animations.getNodeLook("@apex", false);
      // Maps the node look's scale so that a look scale of 1.3 gives 1 + 0.18 = 1.18, a gentler
      // swell for the larger apex. Hover growth is then added.
      float scale = look.isStill() ? 1.0F : 1.0F + (look.scale() - 1.0F) / 0.3F * 0.18F;
      scale += BoardDrawing.nodeHoverScale("@apex".equals(this.hoveredId), this.hoverStartMs) - 1.0F;
      float flash = this.animations.getCentreFlash(500.0F);
      float reveal = this.apexReveal();
      float apexY = this.apexY();
      long time = BoardAnimations.now();
      List<BoardDrawing.Glow> glows = new ArrayList<>();
      glows.add(new BoardDrawing.Glow(0.0F, apexY + 4.0F, 39.6F, 14703871, (0.35F + 0.1F * (float)Math.sin(time / 1100.0)) * 0.8F * reveal, "core"));
      glows.add(new BoardDrawing.Glow(0.0F, apexY + 4.0F, 61.6F, 16770815, flash * 0.7F, "learn_flash"));
      this.drawing.drawGlows(poseStack, glows);
      // Snapping keeps frame and icon edges on whole screen pixels at the current zoom.
      float drawSize = this.snapToScreenPixels(44.0F * scale);
      float iconSize = this.snapToScreenPixels(16.0F * scale);
      float crownTop = apexY - iconSize / 2.0F + 4.0F * scale;
      // The learned and locked frames, and then the two crown icons, cross-fade by the apex
      // reveal. Their alphas add to 1.
      this.drawFrame(poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.APEX, BoardNodeState.LEARNED, 14703871), 0.0F, apexY, drawSize, reveal);
      this.drawFrame(
         poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.APEX, BoardNodeState.LOCKED, 14703871), 0.0F, apexY, drawSize, 1.0F - reveal
      );
      this.drawIcon(poseStack, PrestigeLadderFrames.CROWN_ICON, -iconSize / 2.0F, crownTop, iconSize, reveal, false);
      this.drawIcon(poseStack, PrestigeLadderFrames.CROWN_ICON, -iconSize / 2.0F, crownTop, iconSize, 1.0F - reveal, true);
      // The flash redraws the learned frame with additive blending, and the blend function is
      // reset straight after.
      if (flash > 0.02F) {
         RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
         this.drawFrame(
            poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.APEX, BoardNodeState.LEARNED, 14703871), 0.0F, apexY, drawSize, flash * 0.5F
         );
         RenderSystem.m_69453_();
      }
   }

   private void drawPowers(PoseStack poseStack) {
      int free = this.plan.getFreeKnowledge();

      // The hovered node is drawn in a second pass so it sits on top of its neighbours.
      for (int pass = 0; pass < 2; pass++) {
         for (PrestigeLadderElement.Slot slot : this.layout().slots()) {
            boolean hovered = slot.id().equals(this.hoveredId);
            if (hovered == (pass == 1)) {
               float reveal = this.tierReveal(slot.tier());
               // Nodes whose tier has not started revealing are always drawn as locked, whatever
               // the plan says.
               BoardNodeState state = reveal > 0.0F ? this.plan.getState(slot.power()) : BoardNodeState.LOCKED;
               int accent = this.tierColor(slot.tier());
               BoardAnimations.NodeLook look = this.animations.getNodeLook(slot.id(), slot.tier() == this.tierCount);
               float scale = look.scale() + BoardDrawing.nodeHoverScale(hovered, this.hoverStartMs) - 1.0F;
               float x = slot.x() + look.offsetX();
               float y = slot.y();
               float glow = 0.8F * reveal;
               List<BoardDrawing.Glow> glows = new ArrayList<>();
               if (state == BoardNodeState.LEARNED) {
                  glows.add(new BoardDrawing.Glow(x, y, 27.3F, accent, 0.42F * glow, "major_learned"));
               }

               // The ready glow shows only for available powers whose next price the current free
               // Knowledge covers. Its breathing phase is offset by the node's index in the tier
               // so neighbours don't pulse together.
               if (state == BoardNodeState.AVAILABLE && free >= this.plan.getNextPrice(slot.power())) {
                  int order = this.layout().slotsByTier().get(slot.tier()).indexOf(slot);
                  float breathe = BoardAnimations.breathe(1600, order * 0.6);
                  glows.add(new BoardDrawing.Glow(x, y, 24.699999F, accent, (0.12F + 0.22F * breathe) * glow, "ready"));
               }

               if (state == BoardNodeState.PENDING) {
                  float breathe = BoardAnimations.breathe(700, 0.0);
                  glows.add(new BoardDrawing.Glow(x, y, 23.4F, 16762612, (0.25F + 0.25F * breathe) * glow, "planned"));
               }

               if (look.whiteFlash() > 0.0F) {
                  glows.add(new BoardDrawing.Glow(x, y, 41.600002F, 16770815, look.whiteFlash() * 0.9F, "learn_flash"));
               }

               this.drawing.drawGlows(poseStack, glows);
               float drawSize = this.snapToScreenPixels(26.0F * scale);
               float iconSize = this.snapToScreenPixels(16.0F * scale);
               ResourceLocation icon = this.iconOf(slot.id());
               this.drawFrame(poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.POWER, state, accent), x, y, drawSize, reveal);
               this.drawIcon(
                  poseStack,
                  icon,
                  x - iconSize / 2.0F,
                  y - iconSize / 2.0F,
                  iconSize,
                  reveal * (state == BoardNodeState.AVAILABLE ? 0.94F : 1.0F),
                  state == BoardNodeState.LOCKED
               );
               // While the tier reveals, the locked frame and muted icon fade out over the real
               // state.
               if (reveal < 1.0F) {
                  this.drawFrame(poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.POWER, BoardNodeState.LOCKED, accent), x, y, drawSize, 1.0F - reveal);
                  this.drawIcon(poseStack, icon, x - iconSize / 2.0F, y - iconSize / 2.0F, iconSize, 1.0F - reveal, true);
               }

               // A white flash redraws the frame additively on top, using the same additive blend
               // and reset as the apex.
               if (look.whiteFlash() > 0.02F) {
                  RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                  this.drawFrame(poseStack, new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.POWER, state, accent), x, y, drawSize, look.whiteFlash() * 0.55F);
                  RenderSystem.m_69453_();
               }

               if (look.redFlash() > 0.0F) {
                  this.drawing.drawGlows(poseStack, List.of(new BoardDrawing.Glow(x, y, 20.800001F, 16726618, look.redFlash() * 0.6F, "denied")));
               }

               if (hovered) {
                  BoardDrawing.drawPixels(poseStack, pixels -> pixels.outlineSquare(x, y, drawSize, -1929387521));
               }
            }
         }
      }
   }

   /**
    * A configured icon id becomes "textures/<path>.png" in the same namespace. Powers with no
    * style or no icon fall back to FALLBACK_ICON.
    */
   private ResourceLocation iconOf(String powerId) {
      SkillStyle style = ModConfigs.PRESTIGE_POWERS_GUI.getStyles().get(powerId);
      return style != null && style.icon != null
         ? ResourceLocation.fromNamespaceAndPath(style.icon.m_135827_(), "textures/" + style.icon.m_135815_() + ".png")
         : FALLBACK_ICON;
   }

   /**
    * Rounds to whole screen pixels and converts back. With zoom 1.5 and GUI scale 2 there are 3
    * screen pixels per ladder pixel, so 28.6 becomes 85.8, rounds to 86, and gives back about
    * 28.667.
    */
   private float snapToScreenPixels(float ladderPixels) {
      double screenPixelsPerLadderPixel = this.getZoom() * Minecraft.m_91087_().m_91268_().m_85449_();
      return (float)(Math.round(ladderPixels * screenPixelsPerLadderPixel) / screenPixelsPerLadderPixel);
   }

   private void drawFrame(PoseStack poseStack, PrestigeLadderFrames.FrameKey key, float centerX, float centerY, float drawSize, float alpha) {
      // Frames that are almost invisible are skipped. A key missing from the atlas draws nothing.
      if (!(alpha <= 0.002F)) {
         this.textures.getFrame(key).ifPresent(frame -> {
            RenderSystem.m_157427_(GameRenderer::m_172814_);
            RenderSystem.m_157456_(0, this.textures.getAtlas());
            Matrix4f pose = poseStack.m_85850_().m_85861_();
            float half = drawSize / 2.0F;
            ScreenDrawHelper.draw(
               VertexFormat.Mode.QUADS,
               DefaultVertexFormat.f_85818_,
               buffer -> ScreenDrawHelper.texturedQuad(
                  buffer,
                  pose,
                  centerX - half,
                  centerY - half,
                  0.0F,
                  drawSize,
                  drawSize,
                  frame.u0(),
                  frame.v0(),
                  frame.u1(),
                  frame.v1(),
                  ColorUtil.withAlpha(16777215, alpha)
               )
            );
         });
      }
   }

   /**
    * Muted icons use the grayscale shader at full grayscale and brightness 0.64, with alpha scaled
    * by 0.8. The shader colour is reset afterwards so later draws are not dimmed. Other icons
    * carry their alpha in the vertex colour instead.
    */
   private void drawIcon(PoseStack poseStack, ResourceLocation icon, float left, float top, float size, float alpha, boolean muted) {
      if (!(alpha <= 0.002F)) {
         Matrix4f pose = poseStack.m_85850_().m_85861_();
         RenderSystem.m_157456_(0, icon);
         if (muted) {
            ModShaders.getGrayscalePositionTexShader().withGrayscale(1.0F).withBrightness(0.64F).enable();
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha * 0.8F);
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
               buffer.m_85982_(pose, left, top + size, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
               buffer.m_85982_(pose, left + size, top + size, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
               buffer.m_85982_(pose, left + size, top, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
               buffer.m_85982_(pose, left, top, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
            });
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
         } else {
            RenderSystem.m_157427_(GameRenderer::m_172814_);
            ScreenDrawHelper.draw(
               VertexFormat.Mode.QUADS,
               DefaultVertexFormat.f_85818_,
               buffer -> ScreenDrawHelper.texturedQuad(
                  buffer, pose, left, top, 0.0F, size, size, 0.0F, 0.0F, 1.0F, 1.0F, ColorUtil.withAlpha(16777215, alpha)
               )
            );
         }
      }
   }

   /**
    * Drawn last, so pulses, shockwaves and sparks sit above nodes and ledges.
    */
   private void drawEffects(PoseStack poseStack) {
      BoardDrawing.drawPixels(poseStack, pixels -> {
         BoardDrawing.drawPulses(pixels, this.animations.getPulses(), 16770815, 16);
         this.drawing.drawShockwaves(pixels, this.animations.getShockwaves());
         BoardDrawing.drawSparks(pixels, this.animations.getSparks());
      });
   }

   /**
    * Drawn in screen space and pushed 20 above the element's z so the HUD covers content. The
    * toast is placed under whatever bottom edge the counter reports.
    */
   @Override
   protected void renderOverlay(IElementRenderer renderer, PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      Font font = Minecraft.m_91087_().f_91062_;
      poseStack.m_85836_();
      poseStack.m_85837_(0.0, 0.0, this.z() + 20);
      int sublineBottom = this.drawKnowledgeCounter(poseStack, font);
      this.drawLearned(poseStack, font);
      this.drawToast(poseStack, font, sublineBottom + 6);
      this.seal.drawPlaque(poseStack, font, this.x() + this.width() / 2.0F, this.y() + this.height() - 8, this.sealRequirements());
      poseStack.m_85849_();
   }

   /**
    * The level line shows the player's current vault level as a suffix only while it has not been
    * reached. The Herald line appears only if the ladder requires it.
    */
   private List<BoardSeal.Requirement> sealRequirements() {
      PrestigeLadder.UnlockProgress progress = PrestigeLadderPlan.unlockProgress();
      List<BoardSeal.Requirement> requirements = new ArrayList<>();
      boolean levelReached = progress.isLevelReached(PrestigeLadderPlan.ladder());
      requirements.add(
         new BoardSeal.Requirement(
            "Reach level " + PrestigeLadderPlan.ladder().getUnlockLevel(), levelReached ? "" : "  (you're " + progress.vaultLevel() + ")", levelReached
         )
      );
      if (PrestigeLadderPlan.ladder().isHeraldRequired()) {
         requirements.add(new BoardSeal.Requirement("Defeat the Herald", "", progress.heraldCompleted()));
      }

      return requirements;
   }

   /**
    * Returns the bottom y of the counter block: top + 16 when nothing is planned, otherwise the
    * bottom of the planned subline. The star steps through its 5-frame strip, and frame 2 samples
    * v from 0.4 to 0.6.
    */
   private int drawKnowledgeCounter(PoseStack poseStack, Font font) {
      int free = this.plan.getFreeKnowledge();
      float pop = this.animations.getCounterPop();
      String number = PrestigeLadder.formatKnowledge(free);
      // The width is doubled because the number is drawn at 2x scale. The label is placed after it
      // using this width.
      int numberWidth = font.m_92895_(number) * 2;
      int left = this.x() + 8;
      int top = this.y() + 8;
      int frame = (int)(BoardAnimations.now() / 500L % 5L);
      RenderSystem.m_157427_(GameRenderer::m_172814_);
      RenderSystem.m_157456_(0, KNOWLEDGE_STAR);
      RenderSystem.m_69478_();
      Matrix4f pose = poseStack.m_85850_().m_85861_();
      ScreenDrawHelper.draw(
         VertexFormat.Mode.QUADS,
         DefaultVertexFormat.f_85818_,
         buffer -> ScreenDrawHelper.texturedQuad(buffer, pose, left, top, 0.0F, 16.0F, 16.0F, 0.0F, frame / 5.0F, 1.0F, (frame + 1) / 5.0F, -1)
      );
      // The counter pop enlarges the 2x number by up to 30%, around its centre, because the text
      // is drawn centred on the translated origin.
      float scale = 2.0F * (1.0F + pop * 0.3F);
      poseStack.m_85836_();
      poseStack.m_85837_(left + 16 + 6 + numberWidth / 2.0F, top + 8.0F, 0.0);
      poseStack.m_85841_(scale, scale, 1.0F);
      font.m_92750_(
         poseStack,
         number,
         -font.m_92895_(number) / 2.0F,
         -3.5F,
         ColorUtil.opaque(free < 0 ? 16733559 : (free == 0 ? 9079434 : 4249521))
      );
      poseStack.m_85849_();
      font.m_92750_(poseStack, "Knowledge", left + 16 + 6 + numberWidth + 5, top + 4, ColorUtil.opaque(15129578));
      int planned = this.plan.getPending().size();
      if (planned == 0) {
         return top + 16;
      } else {
         int lineTop = top + 16 + 4;
         font.m_92750_(
            poseStack,
            planned + " planned: " + PrestigeLadder.formatKnowledge(this.plan.getPendingTotal()) + " Knowledge",
            left,
            lineTop,
            ColorUtil.opaque(16762612)
         );
         return lineTop + font.f_92710_;
      }
   }

   /**
    * Committing powers count as owned here, even before they show as learned.
    */
   private int ownedCount() {
      return this.plan.countShownLearned() + this.plan.getBoard().getCommitting().size();
   }

   private String learnedText() {
      return this.ownedCount() + " of " + this.layout().slots().size() + " prestiges learned";
   }

   private void drawLearned(PoseStack poseStack, Font font) {
      // The count and its hover hint are hidden while a plan is pending. Otherwise the hint is
      // placed over the text so onContentHoverTooltip can detect hovering on it.
      if (this.getPlannedCount() > 0) {
         this.learnedHint.hide();
      } else {
         String text = this.learnedText();
         int width = font.m_92895_(text);
         int left = this.x() + this.width() - 8 - width;
         int top = this.y() + this.height() - 8 - font.f_92710_;
         font.m_92750_(poseStack, text, left, top, ColorUtil.opaque(9075860));
         this.learnedHint.place(left, top, width, font.f_92710_);
      }
   }

   private BoardCard learnedCard(long openedAtMs) {
      BoardCard card = new BoardCard(openedAtMs);
      card.addTitle(this.learnedText(), 15129578);
      card.addWrapped(
         "Each prestige you own adds " + PrestigeLadderPlan.ladder().getStepPercentPerTierOwned() + "% of its tier price to the rest of that tier.", 9075860
      );
      return card;
   }

   /**
    * Alpha stays at 1 until 2200 ms, then falls linearly to 0 at 2600 ms; at 2400 ms it is 0.5.
    * The colour keeps only the alpha byte from fadedTextColor and takes its RGB from the fixed
    * text colour.
    */
   private void drawToast(PoseStack poseStack, Font font, int top) {
      if (this.toastMessage != null) {
         long age = BoardAnimations.now() - this.toastStartMs;
         if (age > 2600L) {
            this.toastMessage = null;
         } else {
            float alpha = age < 2200L ? 1.0F : (2600L - age) / 400.0F;
            font.m_92750_(poseStack, this.toastMessage, this.x() + 8, top, FontHelper.fadedTextColor(alpha) & -16777216 | 15129578);
         }
      }
   }

   @Override
   protected void onContentClicked(Vec2 content, int buttonIndex) {
      // Clicks are ignored while input is blocked. The apex only plays feedback, and bumps the
      // seal when it is closed.
      if (!this.inputBlocked.getAsBoolean()) {
         String clicked = this.findAt(content);
         if ("@apex".equals(clicked)) {
            this.animations.startNodeAnimation("@apex", BoardAnimations.NodeAnimationType.POP);
            this.animations.flashCentre();
            if (this.seal.isSealed()) {
               this.seal.bump();
            }
         } else {
            PrestigeLadderElement.Slot slot = clicked == null ? null : this.layout().slotsById().get(clicked);
            if (slot != null) {
               this.clickPower(slot);
            }
         }
      }
   }

   @Override
   protected boolean onContentHoverTooltip(ITooltipRenderer tooltipRenderer, PoseStack poseStack, int mouseX, int mouseY, Vec2 mouseInContent) {
      // The learned-count hint takes priority over nodes. The card anchors use the same frame
      // sizes as hit testing, and the lambda maps anchor points from content to screen.
      if (this.learnedHint.renderIfHovered(tooltipRenderer, poseStack, mouseX, mouseY, this::learnedCard)) {
         return true;
      } else if (this.hoveredId != null && !this.inputBlocked.getAsBoolean()) {
         if ("@apex".equals(this.hoveredId)) {
            PrestigePowerCard.ofApex(this.plan, this.layout().slots().size(), this.tierCount, this.hoverStartMs)
               .render(tooltipRenderer, poseStack, 0.0F, this.apexY(), 44.0F, point -> this.contentToScreen(point.f_82470_, point.f_82471_));
            return true;
         } else {
            PrestigeLadderElement.Slot slot = this.layout().slotsById().get(this.hoveredId);
            // A hovered id with no slot in the current layout shows no tooltip.
            if (slot == null) {
               return false;
            } else {
               PrestigePowerCard.of(this.plan, slot.power(), slot.tier(), this.tierCount, this.hoverStartMs, this.seal.isSealed())
                  .render(tooltipRenderer, poseStack, slot.x(), slot.y(), 26.0F, point -> this.contentToScreen(point.f_82470_, point.f_82471_));
               return true;
            }
         }
      } else {
         return false;
      }
   }

   // Rebuilt whenever the client's copy of the prestige tree changes revision.
   private PrestigeLadderElement.Layout layout() {
      // Slots are centred on x = 0, 40 apart: 3 powers land at −40, 0 and 40, and 2 at −20 and 20.
      // All three collections share the same Slot objects.
      int revision = ClientPrestigePowersData.getTreeRevision();
      if (this.layout == null || this.layoutRevision != revision) {
         this.layoutRevision = revision;
         List<PrestigeLadderElement.Slot> slots = new ArrayList<>();
         Map<Integer, List<PrestigeLadderElement.Slot>> byTier = new HashMap<>();
         Map<String, PrestigeLadderElement.Slot> byId = new HashMap<>();

         for (int tier = 1; tier <= this.tierCount; tier++) {
            List<TieredSkill> powers = PrestigeLadder.getPowersOnTier(PrestigeLadderPlan.tree(), tier);
            List<PrestigeLadderElement.Slot> tierSlots = new ArrayList<>();

            for (int index = 0; index < powers.size(); index++) {
               int x = Math.round((index - (powers.size() - 1) / 2.0F) * 40.0F);
               PrestigeLadderElement.Slot slot = new PrestigeLadderElement.Slot(powers.get(index), tier, x, this.rowY(tier));
               tierSlots.add(slot);
               slots.add(slot);
               byId.put(slot.id(), slot);
            }

            byTier.put(tier, tierSlots);
         }

         this.layout = new PrestigeLadderElement.Layout(slots, byTier, byId);
      }

      return this.layout;
   }

   /**
    * Centres the rows vertically around y = 0. With 5 tiers, tier 1 is at 112, tier 5 at −112, and
    * the apex at −172.
    */
   private int rowY(int tier) {
      return Math.round(((this.tierCount + 1) / 2.0F - tier) * 56.0F);
   }

   private int apexY() {
      return this.rowY(this.tierCount) - 60;
   }

   /**
    * Treats an empty tier as one slot wide, so a ledge is never shorter than 2 × 28. Two powers
    * give 2 × 40 / 2 + 8 = 48.
    */
   private int ledgeHalf(int tier) {
      return Math.max(1, this.layout().slotsByTier().getOrDefault(tier, List.of()).size()) * 40 / 2 + 8;
   }

   private int spineBottomY() {
      return this.rowY(1) + 26;
   }

   private int spineTopY() {
      return Math.round(this.apexY() + 13.200001F);
   }

   /**
    * Tier 0 returns the spine bottom, meaning nothing is lit. The top tier lights up into the
    * apex, and any other tier lights up to its row.
    */
   private int spineLitTopY(int tier) {
      if (tier <= 0) {
         return this.spineBottomY();
      } else {
         return tier >= this.tierCount ? this.spineTopY() : this.rowY(tier);
      }
   }

   private int tierColor(int tier) {
      return PrestigeLadderPalette.tierColor(tier, this.tierCount);
   }

   /**
    * Seal reveal groups are zero-based: tier 1 is group 0, and the apex is the group after the
    * last tier. onGroupWake maps groups back to tiers the same way.
    */
   private float tierReveal(int tier) {
      return this.seal.getReveal(tier - 1);
   }

   private float apexReveal() {
      return this.seal.getReveal(this.tierCount);
   }

   /**
    * Returns 0 when no tier owns anything.
    */
   private int highestTierOwned() {
      for (int tier = this.tierCount; tier >= 1; tier--) {
         if (this.plan.countOwnedOnTier(tier) > 0) {
            return tier;
         }
      }

      return 0;
   }

   // A tier opens one socket per power owned on the tier below, up to its slot count.
   private int socketCap(int tier) {
      // If the tier below owns 3 and this tier has 2 slots, the cap is 2.
      int slots = this.layout().slotsByTier().getOrDefault(tier, List.of()).size();
      return Math.min(this.plan.countOwnedOnTier(tier - 1), slots);
   }

   /**
    * Ownership past the cap fills no extra sockets. With a cap of 1 and 2 owned, used is 1.
    */
   private int socketsUsed(int tier) {
      return Math.min(this.plan.countOwnedOnTier(tier), this.socketCap(tier));
   }

   /**
    * detectTransitions and drawSockets both build this key, so their pop animations meet on the
    * same string.
    */
   private static String socketKey(int tier, int index) {
      return "socket:" + tier + ":" + index;
   }

   /**
    * x and y are the node centre in content coordinates. The id is the power's id.
    */
   private record Slot(TieredSkill power, int tier, int x, int y) {
      String id() {
         return this.power.getId();
      }
   }

   /**
    * Three views of the same slots: in layout order, grouped by tier, and keyed by power id.
    */
   private record Layout(List<PrestigeLadderElement.Slot> slots, Map<Integer, List<PrestigeLadderElement.Slot>> slotsByTier, Map<String, PrestigeLadderElement.Slot> slotsById) {
   }

   /**
    * Callbacks BoardSeal uses to play the unlock sequence on this element.
    */
   private final class UnlockShow implements BoardSeal.UnlockShow {
      /**
       * Sparks start just above the plaque, mapped from screen to content. A pulse runs up the
       * whole spine, with a timing value that grows by 170 per tier. If any tier is owned, the lit
       * spine draws up to it after 420 ms.
       */
      @Override
      public void onSealBreak() {
         PrestigeLadderElement element = PrestigeLadderElement.this;
         Vec2 plaque = element.screenToContent(
            element.x() + element.width() / 2.0F, element.y() + element.height() - 8 - 20
         );
         element.animations.spawnSparks(plaque.f_82470_, plaque.f_82471_, 26, new int[]{14703871, 16770815, 16777215}, 0.07F, 700.0F);
         element.animations.addPulse(List.of(new Vec2(0.0F, element.spineBottomY()), new Vec2(0.0F, element.spineTopY())), 14703871, 420L, element.tierCount * 170);
         int top = element.highestTierOwned();
         if (top > 0) {
            element.startSpineDraw(element.spineLitTopY(0), element.spineLitTopY(top), 420L);
         }

         PrestigeLadderElement.playUiSound(ModSounds.GREED_NODE_LEARN, 0.8F);
      }

      /**
       * Wakes every node of the tier for this group (group + 1) with a pend animation and sparks
       * in the tier's accent.
       */
      @Override
      public void onGroupWake(int group) {
         PrestigeLadderElement element = PrestigeLadderElement.this;
         int tier = group + 1;
         int accent = element.tierColor(tier);

         for (PrestigeLadderElement.Slot slot : element.layout().slotsByTier().getOrDefault(tier, List.of())) {
            element.animations.startNodeAnimation(slot.id(), BoardAnimations.NodeAnimationType.PEND);
            element.animations.spawnSparks(slot.x(), slot.y(), 5, new int[]{accent, 16770815}, 0.035F, 420.0F);
         }
      }

      /**
       * Plays when the seal's reveal reaches its end: the apex pops and flashes, then a large
       * shockwave, sparks and a screen shake follow.
       */
      @Override
      public void onFinale() {
         PrestigeLadderElement element = PrestigeLadderElement.this;
         float apexY = element.apexY();
         element.animations.startNodeAnimation("@apex", BoardAnimations.NodeAnimationType.POP);
         element.animations.flashCentre();
         element.animations.addShockwave(0.0F, apexY, 18.0F, 88.0F, 0L, 950.0F, 14703871, 2);
         element.animations.spawnSparks(0.0F, apexY, 34, new int[]{14703871, 16770815, 16777215}, 0.08F, 900.0F);
         element.animations.startShake();
         PrestigeLadderElement.playUiSound(ModSounds.GREED_NODE_ULTIMATE, 1.1F);
      }
   }
}
