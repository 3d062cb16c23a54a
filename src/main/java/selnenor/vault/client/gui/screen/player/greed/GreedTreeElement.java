/*
 * Draws the greed skill tree as a pannable, zoomable board and turns clicks on its nodes into
 * planned purchases held by GreedTreePlan. Each frame, renderContent first runs update, which
 * advances the seal, takes in server refusals and scheduled learn or unlearn changes, and then
 * compares link, pip and point state against the last frame to start animations. It then draws the
 * floor, orbits, links, pips, nodes, labels and effects, back to front. Until the seal opens,
 * nodes are hidden by unlock group, which is their distance ring from the origin, and the core
 * group comes last. With a SkillTreePreview attached, the board never seals, clicks go to the
 * preview and the points counter is hidden.
 */
package selnenor.vault.client.gui.screen.player.greed;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.framework.element.PanZoomClipElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations.NodeAnimationType;
import selnenor.vault.client.gui.screen.player.board.BoardCard;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardHoverChime;
import selnenor.vault.client.gui.screen.player.board.BoardHudHint;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardPlan;
import selnenor.vault.client.gui.screen.player.board.BoardSeal;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.greed.tree.GreedTreeNodeKind;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModShaders;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ServerboundBoardUnlockSeenMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec2;

public class GreedTreeElement extends PanZoomClipElement<GreedTreeElement> implements AutoCloseable {
   private static final int MAX_SCREEN_PIXELS_PER_TREE_PIXEL = 12;
   private static final int FIT_PADDING_SIDES = 20;
   private static final int FIT_PADDING_TOP = 20;
   private static final int FIT_PADDING_BOTTOM = 34;
   private static final int START_ZOOM_STEPS_IN = 1;
   private static final int HUD_MARGIN = 8;
   private static final int POINTS_FACE_SIZE = 16;
   private static final int TOAST_GAP = 6;
   private static final int LINK_END_GAP = 3;
   private static final int PIP_RING_GAP = 4;
   private static final int LABEL_GAP = 14;
   private static final float CORE_GLOW_RADIUS = 170.0F;
   private static final int TOAST_MS = 2600;
   private static final int TOAST_FADE_MS = 400;
   private static final float LOCKED_ICON_ALPHA = 0.75F;
   private static final float AVAILABLE_ICON_ALPHA = 0.92F;
   private static final float LOCKED_ICON_BRIGHTNESS = 0.4F;
   private static final int PLAQUE_BOTTOM_MARGIN = 8;
   private static final int UNLOCK_GROUP_DISTANCE = 60;
   private static final int UNLOCK_WAKE_SPARKS = 4;
   private static final String GLOW_FOLDER = "textures/gui/greed-nodes/glows";
   private static final String PREVIEW_CAMERA_KEY = "greed_tree_preview";
   /**
    * Every node, link, accent colour and cluster rule drawn here comes from this config, which the
    * constructor takes from ModConfigs.
    */
   private final GreedTreeConfig config;
   private final GreedTreePlan plan;
   private final BoardAnimations animations = new BoardAnimations(GreedTreeMotion.BOARD);
   private final BoardTextures textures;
   private final BoardDrawing drawing;
   private final BoardSeal seal;
   private final BooleanSupplier inputBlocked;
   @Nullable
   private final SkillTreePreview preview;
   /**
    * Pixel lists for each link, keyed by the directed "from>to" id pair, so each orientation a
    * link can take gets its own entry.
    */
   private final Map<String, List<int[]>> linePixelsCache = new HashMap<>();
   /**
    * Outline pixels for lit links, using the same directed key as linePixelsCache; each entry is
    * built from the forward line points.
    */
   private final Map<String, List<int[]>> litOutlineCache = new HashMap<>();
   /**
    * Link states from the previous update; detectTransitions compares against them to find links
    * whose lighting has just changed.
    */
   private final Map<String, GreedTreeElement.LinkState> previousLinkStates = new HashMap<>();
   /**
    * Owned member count per cluster centre at the last update; a rise starts pop animations on the
    * newly lit pips.
    */
   private final Map<String, Integer> previousOwnedMembers = new HashMap<>();
   /**
    * Unlock group per node id, filled once by assignUnlockGroups; BoardSeal reveals groups in
    * order.
    */
   private final Map<String, Integer> unlockGroups = new HashMap<>();
   private final int unlockGroupCount;
   /**
    * Recomputed on every update and read by drawLinks, so links are always drawn from the state of
    * the current frame.
    */
   private Map<String, GreedTreeElement.LinkState> linkStates;
   private int previousFreePoints;
   private String hoveredNodeId;
   /**
    * Time the hovered node last changed, including a change to nothing; the hover scale and the
    * node card both animate from it.
    */
   private long hoverStartMs;
   private final BoardHudHint pointsHint = new BoardHudHint();
   /**
    * Null while no toast is showing; drawToast clears it once the toast has expired.
    */
   private String toastMessage;
   private long toastStartMs;

   /**
    * Player board: reads live client tree data, can seal, and blocks hover and clicks whenever the
    * supplier returns true.
    */
   public GreedTreeElement(ISpatial spatial, BooleanSupplier inputBlocked) {
      this(spatial, inputBlocked, GreedTreeSource.PLAYER, null);
   }

   /**
    * Preview board: input is never blocked and clicks are handed to the preview.
    */
   public GreedTreeElement(ISpatial spatial, GreedTreeSource source, SkillTreePreview preview) {
      this(spatial, () -> false, source, preview);
   }

   /**
    * Order matters here: textures must exist before BoardDrawing wraps them, and unlock groups
    * must be assigned before the seal is built from their count. The previous link states, owned
    * member counts and free points are seeded from the current state, so the first update finds no
    * change and does not animate every lit link, pip and counter at once.
    */
   private GreedTreeElement(ISpatial spatial, BooleanSupplier inputBlocked, GreedTreeSource source, @Nullable SkillTreePreview preview) {
      super(spatial, 12);
      this.config = ModConfigs.GREED_TREE;
      this.plan = new GreedTreePlan(this.config, source);
      this.inputBlocked = inputBlocked;
      this.preview = preview;
      this.textures = new BoardTextures("greed_tree", List.of("textures/gui/greed-nodes/glows"));
      this.textures.buildFrameAtlas(framePixels());
      this.textures.buildFloor(GreedTreePalette.STONE);
      this.drawing = new BoardDrawing(this.textures);
      this.unlockGroupCount = this.assignUnlockGroups();
      this.seal = new BoardSeal(GreedTreePalette.SEAL, this.unlockGroupCount, new GreedTreeElement.UnlockShow());
      this.linkStates = this.computeLinkStates();
      this.previousLinkStates.putAll(this.linkStates);
      this.config.getNodes().stream().filter(node -> node.getKind().isClusterCentre()).forEach(centre -> this.previousOwnedMembers.put(centre.getId(), this.countOwnedMembers(centre)));
      this.previousFreePoints = this.plan.getFreePoints();
   }

   /**
    * Builds one frame image for each distinct (kind, state, accent) triple used by the config,
    * with no duplicates. The core gets only LEARNED and LOCKED frames, so drawFrames finds no
    * frame for any other core state and draws none. The grayscale base is computed once per node
    * kind and reused for every accent and state of that kind.
    */
   private Map<GreedTreeFrames.FrameKey, int[]> framePixels() {
      Map<GreedTreeFrames.FrameKey, int[]> frames = new LinkedHashMap<>();
      Map<GreedTreeNodeKind, Optional<int[]>> grayscales = new EnumMap<>(GreedTreeNodeKind.class);

      for (GreedTreeConfig.Node node : this.config.getNodes()) {
         int accent = this.config.getAccentColor(node);
         Optional<int[]> grayscale = grayscales.computeIfAbsent(node.getKind(), GreedTreeFrames::grayscaleFrame);
         List<BoardNodeState> states = node.getKind() == GreedTreeNodeKind.CORE
            ? List.of(BoardNodeState.LEARNED, BoardNodeState.LOCKED)
            : List.of(BoardNodeState.values());

         for (BoardNodeState state : states) {
            frames.computeIfAbsent(new GreedTreeFrames.FrameKey(node.getKind(), state, accent), key -> GreedTreeFrames.framePixels(key, grayscale));
         }
      }

      return frames;
   }

   // Nodes wake in rings by distance from the centre; the core comes last.
   private int assignUnlockGroups() {
      // Example: a node at (90, 120) is 150 units from the origin, and 150 / 60 = 2.5 truncates to
      // group 2. The "core" id is skipped in the loop and always put one past the highest ring,
      // which also makes it the group count.
      int highest = 0;

      for (GreedTreeConfig.Node node : this.config.getNodes()) {
         if (node.getKind() != GreedTreeNodeKind.CORE) {
            int group = (int)(Math.hypot(node.getX(), node.getY()) / 60.0);
            this.unlockGroups.put(node.getId(), group);
            highest = Math.max(highest, group);
         }
      }

      this.unlockGroups.put("core", highest + 1);
      return highest + 1;
   }

   /**
    * Ids without a group fall back to the group count, which is the core's group, so such nodes
    * are revealed last along with the core.
    */
   private float getReveal(GreedTreeConfig.Node node) {
      return this.seal.getReveal(this.unlockGroups.getOrDefault(node.getId(), this.unlockGroupCount));
   }

   public int getPlannedCount() {
      return this.plan.getPending().size();
   }

   public boolean isBusy() {
      return this.plan.isBusy();
   }

   public void close() {
      this.textures.close();
   }

   /**
    * Hands the pending plan to GreedTreePlan; update later applies the learned result through
    * applyDueChanges.
    */
   public void confirmPlan() {
      this.plan.confirmPending();
   }

   /**
    * Each cancelled node plays the unlearn animation, so it visibly drops back out of the plan.
    */
   public void cancelPlan() {
      for (String nodeId : this.plan.cancelPending()) {
         this.animations.startNodeAnimation(nodeId, NodeAnimationType.UNLEARN);
      }
   }

   /**
    * drawToast shows the message for a fixed time, and a new call restarts that time.
    */
   void showToast(String message) {
      this.toastMessage = message;
      this.toastStartMs = BoardAnimations.now();
   }

   @Override
   protected Object getCameraKey() {
      // A preview uses a fixed key of its own, so panning or zooming it does not change the camera
      // of the player's board.
      return this.preview == null ? super.getCameraKey() : "greed_tree_preview";
   }

   public Optional<Vec2> getNodeScreenCenter(String nodeId) {
      return this.config.getNode(nodeId).map(node -> this.contentToScreen(node.getX(), node.getY()));
   }

   /**
    * Returns 0 for an unknown id; otherwise the frame size grows with the hover animation and is
    * converted into screen units by the zoom.
    */
   public float getNodeScreenSize(String nodeId) {
      return this.config.getNode(nodeId).map(
            node -> node.getKind().getFrameSize() * BoardDrawing.nodeHoverScale(node.getId().equals(this.hoveredNodeId), this.hoverStartMs) * this.getZoom()
         )
         .orElse(0.0F);
   }

   /**
    * Three cases: a preview always pops the node and forwards the click; a player board that is
    * unsealed, with the node fully revealed, edits the plan; anything else, such as a sealed board
    * or a node still fading in, is denied and bumps the seal.
    */
   private void clickNode(GreedTreeConfig.Node node) {
      if (this.preview != null) {
         this.animations.startNodeAnimation(node.getId(), NodeAnimationType.POP);
         this.preview.onNodeClicked(node.getId());
      } else if (!this.seal.isSealed() && !(this.getReveal(node) < 1.0F)) {
         // The core cannot be planned, so clicking it only plays a flash and a pop.
         if (node.getKind() == GreedTreeNodeKind.CORE) {
            this.animations.flashCentre();
            this.animations.startNodeAnimation(node.getId(), NodeAnimationType.POP);
         } else {
            String nodeId = node.getId();
            // A node whose purchase is already on its way to the server ignores clicks, so it
            // cannot be unplanned partway through.
            if (!this.plan.isCommitting(nodeId)) {
               // Clicking a node that is already planned removes it. Example: if two planned nodes
               // depended on it, unplan returns 2 and the toast reads "Removed 2 planned nodes
               // that needed it."
               if (this.plan.getPending().contains(nodeId)) {
                  int dropped = this.plan.unplan(nodeId);
                  this.animations.startNodeAnimation(nodeId, NodeAnimationType.DENY);
                  playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
                  if (dropped > 0) {
                     this.showToast("Removed " + dropped + " planned node" + (dropped > 1 ? "s" : "") + " that needed it.");
                  }
               } else if (!this.plan.isShownLearned(nodeId) && this.plan.canPlan(node)) {
                  this.plan.plan(nodeId);
                  this.animations.startNodeAnimation(nodeId, NodeAnimationType.PEND);
                  this.animations.spawnSparks(node.getX(), node.getY(), 5, new int[]{16774084, 16757806}, 0.035F, 320.0F);
                  playUiSound(ModSounds.GREED_NODE_PLAN, 1.0F);
               } else {
                  this.animations.startNodeAnimation(nodeId, NodeAnimationType.DENY);
                  playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
               }
            }
         }
      } else {
         this.animations.startNodeAnimation(node.getId(), NodeAnimationType.DENY);
         this.seal.bump();
         playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
      }
   }

   /**
    * Plays a sound through the client sound manager at the given pitch; it is not tied to any
    * place in the world.
    */
   private static void playUiSound(SoundEvent sound, float pitch) {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
   }

   /**
    * Called at the start of every renderContent, so all state changes and animation triggers
    * happen once per drawn frame before anything is drawn.
    */
   private void update() {
      if (this.preview != null) {
         // A preview reports the board as unlocked and already seen, so the seal never plays its
         // unlock sequence there.
         this.seal.update(true, true, () -> {});
      } else {
         this.seal
            .update(
               ClientGreedTreeData.getGreedTier() > 0,
               ClientGreedTreeData.getTree().isUnlockSeen(),
               () -> {
                  ClientGreedTreeData.getTree().setUnlockSeen(true);
                  ServerboundBoardUnlockSeenMessage.send(ServerboundBoardUnlockSeenMessage.Board.GREED_TREE);
               }
            );
      }

      // Nodes the server refused are returned once; each gets a deny animation, but only one deny
      // sound plays however many were refused.
      List<String> refused = this.plan.catchUpWithServer();

      for (String refusedId : refused) {
         this.animations.startNodeAnimation(refusedId, NodeAnimationType.DENY);
      }

      if (!refused.isEmpty()) {
         playUiSound(ModSounds.GREED_NODE_DENIED, 1.0F);
      }

      boolean removedAny = false;

      // Changes are applied only when they come due. An id missing from the config is skipped. The
      // respec sound plays once for the first removal in a batch, not once per unlearned node.
      for (BoardPlan.ScheduledChange change : this.plan.applyDueChanges()) {
         Optional<GreedTreeConfig.Node> node = this.config.getNode(change.nodeId());
         if (!node.isEmpty()) {
            if (change.adds()) {
               this.onNodeLearned(node.get());
            } else {
               if (!removedAny) {
                  playUiSound(ModSounds.GREED_TREE_RESPEC, 1.0F);
               }

               removedAny = true;
               this.onNodeUnlearned(node.get());
            }
         }
      }

      // Must run after the changes above, so that links, pips and the counter are compared against
      // the updated ownership.
      this.detectTransitions();
      // A pulse that reaches the end of its path makes the core pop; these pulses are started by
      // onNodeLearned for ultimate nodes.
      if (!this.animations.collectArrivedPulses().isEmpty()) {
         this.animations.startNodeAnimation("core", NodeAnimationType.POP);
      }
   }

   /**
    * Effects grow with the node kind: a minor gets sparks, a major adds a shockwave, and an
    * ultimate adds two shockwaves, a shake and a pulse running along owned nodes to the core. The
    * core kind matches no case, so it gets only the pop.
    */
   private void onNodeLearned(GreedTreeConfig.Node node) {
      int accent = this.config.getAccentColor(node);
      float x = node.getX();
      float y = node.getY();
      this.animations.startNodeAnimation(node.getId(), NodeAnimationType.POP);
      int[] colors = new int[]{16757806, accent, 16774084};
      switch (node.getKind()) {
         case MINOR:
            this.animations.spawnSparks(x, y, 10, colors, 0.05F, 520.0F);
            playUiSound(ModSounds.GREED_NODE_LEARN, 1.25F);
            break;
         case MAJOR:
            this.animations.addShockwave(x, y, 15.0F, 49.0F, 0L, 560.0F, accent, 1);
            this.animations.spawnSparks(x, y, 22, colors, 0.07F, 700.0F);
            playUiSound(ModSounds.GREED_NODE_LEARN, 0.9F);
            break;
         case ULTIMATE:
            this.animations.addShockwave(x, y, 20.0F, 90.0F, 0L, 950.0F, 16757806, 2);
            this.animations.addShockwave(x, y, 20.0F, 64.0F, 120L, 760.0F, accent, 1);
            this.animations.spawnSparks(x, y, 44, new int[]{16757806, accent, 16774084, 16777215}, 0.1F, 950.0F);
            this.animations.startShake();
            List<Vec2> path = this.pathToCore(node.getId());
            // A path of size 1 or less means there is no owned route to the core, or the node is
            // the core, so no pulse is sent.
            if (path.size() > 1) {
               this.animations.addPulse(path, accent, 160L, 720.0F);
            }

            playUiSound(ModSounds.GREED_NODE_ULTIMATE, 1.0F);
      }
   }

   private void onNodeUnlearned(GreedTreeConfig.Node node) {
      this.animations.startNodeAnimation(node.getId(), NodeAnimationType.UNLEARN);
      this.animations.spawnSparks(node.getX(), node.getY(), 6, new int[]{9406070, 6248524}, 0.03F, 420.0F);
   }

   /**
    * Compares the current state with the last update and starts the matching animations, then
    * stores the current state for the next comparison.
    */
   private void detectTransitions() {
      this.linkStates = this.computeLinkStates();
      this.linkStates
         .forEach(
            (key, state) -> {
               GreedTreeElement.LinkState before = this.previousLinkStates.get(key);
               // A link animates only when its lighting changes to LIT or OPEN. The draw starts
               // from the link's current fromNodeId, so it grows out of the owned end. Links going
               // dark, and keys with no earlier state, do not animate.
               if (before != null && before.lighting() != state.lighting() && state.lighting() != GreedTreeElement.Lighting.DARK) {
                  this.animations.startLinkDraw(key, state.fromNodeId());
               }
            }
         );
      this.previousLinkStates.clear();
      this.previousLinkStates.putAll(this.linkStates);

      for (GreedTreeConfig.Node centre : this.config.getNodes()) {
         if (centre.getKind().isClusterCentre()) {
            int owned = this.countOwnedMembers(centre);
            Integer before = this.previousOwnedMembers.put(centre.getId(), owned);
            if (before != null && owned > before) {
               // New pips pop one after another, 60 ms apart. Example: going from 1 to 3 owned
               // members pops pip 1 at once and pip 2 after 60 ms.
               for (int index = before; index < owned; index++) {
                  this.animations.startPop(pipKey(centre.getId(), index), (index - before) * 60L);
               }
            }
         }
      }

      // Any change in free points, up or down, pops the counter once.
      int freePoints = this.plan.getFreePoints();
      if (freePoints != this.previousFreePoints) {
         this.animations.popCounter();
         this.previousFreePoints = freePoints;
      }
   }

   /**
    * Example: pip 2 of centre "vault" gets the key "vault#2", which drawPips reads back through
    * getPopGrow.
    */
   private static String pipKey(String centreId, int pipIndex) {
      return centreId + "#" + pipIndex;
   }

   private int countOwnedMembers(GreedTreeConfig.Node centre) {
      return GreedTreeRules.countOwnedClusterMembers(this.config, this.plan.getOwned(), centre.getId());
   }

   // Breadth-first search over owned nodes; returns the path from the start node to the core.
   private List<Vec2> pathToCore(String startId) {
      // The start node is always entered, even when it is not owned; every later step must go to
      // an owned neighbour. The core is reached only if GreedTreeRules.isOwned accepts its id.
      Map<String, String> previous = new HashMap<>();
      previous.put(startId, null);
      Deque<String> queue = new ArrayDeque<>(List.of(startId));
      Set<String> owned = this.plan.getOwned();

      while (!queue.isEmpty()) {
         String nodeId = queue.poll();
         if ("core".equals(nodeId)) {
            break;
         }

         for (String next : this.config.getNeighbours(nodeId)) {
            if (!previous.containsKey(next) && GreedTreeRules.isOwned(owned, next)) {
               previous.put(next, nodeId);
               queue.add(next);
            }
         }
      }

      // No owned route: an empty list, which onNodeLearned treats as no pulse.
      if (!previous.containsKey("core")) {
         return List.of();
      } else {
         List<Vec2> fromCore = new ArrayList<>();

         // Following predecessor links from the core ends at the start node, whose predecessor is
         // null. Reversing that list puts the start node first and the core last. orElseThrow
         // fails if a visited id has no config node.
         for (String nodeId = "core"; nodeId != null; nodeId = previous.get(nodeId)) {
            GreedTreeConfig.Node node = this.config.getNode(nodeId).orElseThrow();
            fromCore.add(new Vec2(node.getX(), node.getY()));
         }

         Collections.reverse(fromCore);
         return fromCore;
      }
   }

   /**
    * LIT links join two owned nodes, OPEN links lead from an owned node to one it can reach, and
    * DARK covers every other link.
    */
   static enum Lighting {
      LIT,
      OPEN,
      DARK;
   }

   /**
    * fromNodeId is the owned end of an OPEN link. For LIT and DARK links it is the first id in the
    * config.
    */
   record LinkState(GreedTreeElement.Lighting lighting, String fromNodeId, String toNodeId) {
   }

   /**
    * The key does not depend on argument order: linkKey("b", "a") and linkKey("a", "b") both give
    * "a>b", so links and their draw animations match whichever way they are listed.
    */
   static String linkKey(String first, String second) {
      return first.compareTo(second) < 0 ? first + ">" + second : second + ">" + first;
   }

   /**
    * Each config link is taken to have at least two ids, and only the first two are read. When
    * both ends could be the owned end, the first end wins because it is checked first. Two links
    * with the same pair of ids share one key, and the later one replaces the earlier.
    */
   private Map<String, GreedTreeElement.LinkState> computeLinkStates() {
      Map<String, GreedTreeElement.LinkState> states = new HashMap<>();
      Set<String> owned = this.plan.getOwned();

      for (List<String> link : this.config.getLinks()) {
         String first = link.get(0);
         String second = link.get(1);
         boolean firstOwned = GreedTreeRules.isOwned(owned, first);
         boolean secondOwned = GreedTreeRules.isOwned(owned, second);
         GreedTreeElement.LinkState state;
         if (firstOwned && secondOwned) {
            state = new GreedTreeElement.LinkState(GreedTreeElement.Lighting.LIT, first, second);
         } else if (firstOwned && this.isReachable(second, owned)) {
            state = new GreedTreeElement.LinkState(GreedTreeElement.Lighting.OPEN, first, second);
         } else if (secondOwned && this.isReachable(first, owned)) {
            state = new GreedTreeElement.LinkState(GreedTreeElement.Lighting.OPEN, second, first);
         } else {
            state = new GreedTreeElement.LinkState(GreedTreeElement.Lighting.DARK, first, second);
         }

         states.put(linkKey(first, second), state);
      }

      return states;
   }

   /**
    * Unknown ids are never reachable, and the core always is. A cluster member depends on whether
    * its centre's cluster is open, and a cluster centre on whether its own cluster is open. Any
    * other node follows the general availability rule.
    */
   private boolean isReachable(String nodeId, Set<String> owned) {
      GreedTreeConfig.Node node = this.config.getNode(nodeId).orElse(null);
      if (node == null) {
         return false;
      } else if (node.getKind() == GreedTreeNodeKind.CORE) {
         return true;
      } else if (node.getCentreId() != null) {
         return GreedTreeRules.isClusterOpen(this.config, owned, node.getCentreId());
      } else if (node.getKind().isClusterCentre()) {
         return GreedTreeRules.isClusterOpen(this.config, owned, nodeId);
      } else {
         return GreedTreeRules.getAvailability(this.config, owned, nodeId).isAvailable();
      }
   }

   /**
    * Mean member distance for the orbit ring, or the largest one for placing the label. Example:
    * members 20 and 30 units away give 25 and 30. A centre with no members gives 0.
    */
   private int ringRadius(GreedTreeConfig.Node centre, boolean outermost) {
      List<GreedTreeConfig.Node> members = this.config.getClusterMembers(centre.getId());
      if (members.isEmpty()) {
         return 0;
      } else {
         double total = 0.0;
         double largest = 0.0;

         for (GreedTreeConfig.Node member : members) {
            double distance = Math.hypot(member.getX() - centre.getX(), member.getY() - centre.getY());
            total += distance;
            largest = Math.max(largest, distance);
         }

         return (int)Math.round(outermost ? largest : total / members.size());
      }
   }

   /**
    * The box extends a full frame size around each node centre, adds 14 below each node for its
    * label, and then pads 20 on the sides and top and 34 at the bottom. A config with no nodes
    * leaves min above max, and a fixed 200-unit square around the origin is used instead.
    */
   protected Bounds getContentBounds() {
      float minX = Float.MAX_VALUE;
      float minY = Float.MAX_VALUE;
      float maxX = -Float.MAX_VALUE;
      float maxY = -Float.MAX_VALUE;

      for (GreedTreeConfig.Node node : this.config.getNodes()) {
         int size = node.getKind().getFrameSize();
         minX = Math.min(minX, node.getX() - size);
         maxX = Math.max(maxX, node.getX() + size);
         minY = Math.min(minY, node.getY() - size);
         maxY = Math.max(maxY, node.getY() + size + 14);
      }

      if (minX > maxX) {
         return new Bounds(-100.0F, -100.0F, 100.0F, 100.0F);
      } else {
         return new Bounds(minX - 20.0F, minY - 20.0F, maxX + 20.0F, maxY + 34.0F);
      }
   }

   protected int getStartZoomStepsIn() {
      return 1;
   }

   /**
    * The view opens centred on the core, not on the middle of the content bounds.
    */
   protected Vec2 getStartCenter(Bounds contentBounds) {
      GreedTreeConfig.Node core = this.config.getCore();
      return new Vec2(core.getX(), core.getY());
   }

   /**
    * The shake offset is in tree units; scaling by zoom and rounding moves the view by whole
    * screen pixels.
    */
   protected Vec2 getShakeOffset() {
      Vec2 shake = this.animations.getShakeOffset();
      float zoom = this.getZoom();
      return new Vec2(Math.round(shake.f_82470_ * zoom), Math.round(shake.f_82471_ * zoom));
   }

   /**
    * Layers are drawn in back-to-front order. The shader colour is reset to opaque white at the
    * end, so later drawing is not left tinted by any icon pass.
    */
   protected void renderContent(IElementRenderer renderer, PoseStack poseStack, int mouseX, int mouseY, Vec2 mouseInContent, float partialTick) {
      this.update();
      this.updateHover(mouseX, mouseY, mouseInContent);
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      this.drawBackground(poseStack);
      this.drawOrbits(poseStack);
      this.drawLinks(poseStack);
      this.drawPips(poseStack);
      this.drawNodes(poseStack);
      this.drawClusterLabels(poseStack);
      this.drawEffects(poseStack);
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.m_69453_();
   }

   /**
    * Hover is cleared whenever input is blocked or the mouse is outside the element. hoverStartMs
    * is reset on every change, including a change to nothing, but the chime plays only when a node
    * becomes hovered.
    */
   private void updateHover(int mouseX, int mouseY, Vec2 mouseInContent) {
      String hovered = !this.inputBlocked.getAsBoolean() && this.contains(mouseX, mouseY)
         ? this.findNodeAt(mouseInContent).map(GreedTreeConfig.Node::getId).orElse(null)
         : null;
      if (!Objects.equals(hovered, this.hoveredNodeId)) {
         this.hoveredNodeId = hovered;
         this.hoverStartMs = BoardAnimations.now();
         if (hovered != null) {
            BoardHoverChime.onNodeHovered(hovered);
         }
      }
   }

   /**
    * A point hits a node within half its hover-scaled frame size plus one unit, and where hit
    * areas overlap the nearest centre wins. Example: a 24-unit frame at scale 1 can be hit up to
    * 13 units away.
    */
   private Optional<GreedTreeConfig.Node> findNodeAt(Vec2 point) {
      GreedTreeConfig.Node best = null;
      double bestDistance = Double.MAX_VALUE;

      for (GreedTreeConfig.Node node : this.config.getNodes()) {
         double distance = Math.hypot(node.getX() - point.f_82470_, node.getY() - point.f_82471_);
         if (distance
                  <= node.getKind().getFrameSize() * BoardDrawing.nodeHoverScale(node.getId().equals(this.hoveredNodeId), this.hoverStartMs) / 2.0 + 1.0
               && distance < bestDistance) {
            best = node;
            bestDistance = distance;
         }
      }

      return Optional.ofNullable(best);
   }

   private void drawBackground(PoseStack poseStack) {
      Vec2 topLeft = this.screenToContent(this.x(), this.y());
      Vec2 bottomRight = this.screenToContent(this.x() + this.width(), this.y() + this.height());
      long time = BoardAnimations.now();
      // The core floor glow breathes between 0.07 and 0.11 alpha, gains up to 0.12 more during a
      // centre flash, and is scaled by the reveal of the last group, so it appears only as the
      // core is revealed.
      float coreAlpha = (0.09F + 0.02F * (float)Math.sin(time / 1500.0) + this.animations.getCentreFlash() * 0.12F)
         * this.seal
            .getReveal(this.unlockGroupCount);
      this.drawing
         .drawFloor(
            poseStack,
            topLeft,
            bottomRight,
            List.of(new BoardDrawing.Glow(0.0F, 0.0F, 170.0F, 16757806, coreAlpha, "core_floor")),
            this.animations.getMotes(),
            16761946
         );
   }

   /**
    * Only cluster centres that have members get an orbit ring.
    */
   private void drawOrbits(PoseStack poseStack) {
      List<BoardDrawing.Glow> glows = new ArrayList<>();
      Set<String> owned = this.plan.getOwned();
      BoardDrawing.drawPixels(poseStack, pixels -> {
         for (GreedTreeConfig.Node centre : this.config.getNodes()) {
            if (centre.getKind().isClusterCentre() && !this.config.getClusterMembers(centre.getId()).isEmpty()) {
               int radius = this.ringRadius(centre, false);
               boolean open = GreedTreeRules.isClusterOpen(this.config, owned, centre.getId()) || GreedTreeRules.isOwned(owned, centre.getId());
               boolean learned = this.plan.isShownLearned(centre.getId());
               int accent = this.config.getAccentColor(centre);
               // Learned clusters get a solid ring with a glow; open ones get a dotted ring tinted
               // a little toward the accent; closed ones get a plain dotted ring.
               int rgb = learned ? ColorUtil.mixRgb(2760726, accent, 0.55F) : (open ? ColorUtil.mixRgb(2235156, accent, 0.28F) : 1775121);
               List<BoardDrawing.RingPixel> ring = this.drawing.circlePixels(radius);

               for (int index = 0; index < ring.size(); index++) {
                  // Unlearned rings draw every third ring pixel, which makes them dotted.
                  if (learned || index % 3 == 0) {
                     pixels.fill(centre.getX() + ring.get(index).x(), centre.getY() + ring.get(index).y(), 1.0F, 1.0F, ColorUtil.opaque(rgb));
                  }
               }

               if (learned) {
                  glows.add(new BoardDrawing.Glow(centre.getX(), centre.getY(), radius + 10, accent, 0.056F, "ring_learned"));
               }
            }
         }
      });
      // The glows list is filled inside the pixel callback above and drawn only after it.
      this.drawing.drawGlows(poseStack, glows);
   }

   /**
    * Returns start x, start y, end x, end y, each end pulled in from the node centre by half its
    * frame size plus 3 along the link. Example: from (0, 0) with size 20 to (100, 0) with size 30
    * runs from x 13 to x 82. Setting a zero length to 1 avoids dividing by zero when two nodes
    * share a position.
    */
   private float[] linkEnds(GreedTreeConfig.Node from, GreedTreeConfig.Node to) {
      float deltaX = to.getX() - from.getX();
      float deltaY = to.getY() - from.getY();
      float length = (float)Math.hypot(deltaX, deltaY);
      if (length == 0.0F) {
         length = 1.0F;
      }

      float startOffset = from.getKind().getFrameSize() / 2.0F + 3.0F;
      float endOffset = to.getKind().getFrameSize() / 2.0F + 3.0F;
      return new float[]{
         from.getX() + deltaX / length * startOffset,
         from.getY() + deltaY / length * startOffset,
         to.getX() - deltaX / length * endOffset,
         to.getY() - deltaY / length * endOffset
      };
   }

   private void drawLinks(PoseStack poseStack) {
      long time = BoardAnimations.now();
      List<GreedTreeElement.LinkPixels> links = new ArrayList<>();

      for (Map.Entry<String, GreedTreeElement.LinkState> entry : this.linkStates.entrySet()) {
         GreedTreeElement.LinkState state = entry.getValue();
         GreedTreeConfig.Node from = this.config.getNode(state.fromNodeId).orElseThrow();
         GreedTreeConfig.Node to = this.config.getNode(state.toNodeId).orElseThrow();
         float[] ends = this.linkEnds(from, to);
         // The cache key follows the link's current orientation, so a link whose owned end changes
         // gets its own pixel list and does not reuse pixels drawn the other way.
         String pixelsKey = from.getId() + ">" + to.getId();
         List<int[]> forwardPoints = this.linePixelsCache.computeIfAbsent(pixelsKey, key -> BoardDrawing.linePixels(ends[0], ends[1], ends[2], ends[3]));
         List<int[]> points = forwardPoints;
         Optional<BoardAnimations.LinkDrawProgress> draw = this.animations.getLinkDraw(entry.getKey());
         int litUntil = points.size();
         boolean drawnBackwards = false;
         // A draw animation started from the other end uses the points reversed, so it grows from
         // that end. litUntil counts lit points; example: 40 points at progress 0.25 light the
         // first 10.
         if (draw.isPresent()) {
            drawnBackwards = !draw.get().fromNodeId().equals(state.fromNodeId);
            points = drawnBackwards ? reversed(forwardPoints) : forwardPoints;
            litUntil = Math.round(draw.get().progress() * points.size());
         }

         // Only LIT links get an outline, and it is always built from the forward points; the
         // reveal mapping below turns its indices around when needed.
         List<int[]> outline = state.lighting == GreedTreeElement.Lighting.LIT
            ? this.litOutlineCache.computeIfAbsent(pixelsKey, key -> outlinePixels(forwardPoints))
            : List.of();
         links.add(new GreedTreeElement.LinkPixels(state.lighting, points, litUntil, draw.isPresent(), outline, drawnBackwards));
      }

      // Three passes, so later passes sit on top: a dark 3x3 backing under each point, then the
      // outline of lit links, then the line pixels.
      BoardDrawing.drawPixels(poseStack, pixels -> {
         for (GreedTreeElement.LinkPixels link : links) {
            for (int[] point : link.points) {
               pixels.fill(point[0] - 1, point[1] - 1, 3.0F, 3.0F, ColorUtil.opaque(657414));
            }
         }

         int outlineArgb = ColorUtil.withAlpha(16757806, 0.5F);

         for (GreedTreeElement.LinkPixels link : links) {
            int pointCount = link.points.size();

            for (int[] pixel : link.outline) {
               // Outline indices refer to the forward points, so for a reversed draw they are
               // mirrored. Example: with 40 points, forward index 5 becomes reveal index 34.
               int revealIndex = link.drawnBackwards ? pointCount - 1 - pixel[2] : pixel[2];
               if (revealIndex < link.litUntil) {
                  pixels.fill(pixel[0], pixel[1], 1.0F, 1.0F, outlineArgb);
               }
            }
         }

         for (GreedTreeElement.LinkPixels link : links) {
            for (int index = 0; index < link.points.size(); index++) {
               int[] point = link.points.get(index);
               int rgb = 2761499;
               if (link.lighting != GreedTreeElement.Lighting.DARK && index < link.litUntil) {
                  rgb = link.lighting == GreedTreeElement.Lighting.LIT ? 15311660 : 8021056;
               }

               if (link.lighting == GreedTreeElement.Lighting.LIT) {
                  // A bright band moves along lit links at 0.024 points per ms and repeats every
                  // 14 points; the band is 1 point at the brightest colour followed by 1.5 points
                  // at the softer one.
                  float phase = ((index - time * 0.024F * 1.0F) % 14.0F + 14.0F) % 14.0F;
                  if (phase < 1.0F) {
                     rgb = 16774084;
                  } else if (phase < 2.5F) {
                     rgb = 16764778;
                  }
               }

               // While a link is being drawn, the points within 2 of its growing end are
               // highlighted, over any shimmer.
               if (link.drawing && Math.abs(index - link.litUntil) < 2) {
                  rgb = 16775128;
               }

               pixels.fill(point[0], point[1], 1.0F, 1.0F, ColorUtil.opaque(rgb));
            }
         }

         BoardDrawing.drawPulses(pixels, this.animations.getPulses(), 16774084, 16);
      });
   }

   /**
    * Works on a copy, so the cached forward list keeps its order.
    */
   private static List<int[]> reversed(List<int[]> points) {
      List<int[]> copy = new ArrayList<>(points);
      Collections.reverse(copy);
      return copy;
   }

   // Pixels bordering the line on its four sides; the third value is the index of the line point they belong to.
   private static List<int[]> outlinePixels(List<int[]> linePoints) {
      Set<Long> line = new HashSet<>();

      for (int[] point : linePoints) {
         line.add(pixelKey(point[0], point[1]));
      }

      Set<Long> taken = new HashSet<>();
      List<int[]> outline = new ArrayList<>();
      int[][] sides = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

      for (int index = 0; index < linePoints.size(); index++) {
         int[] point = linePoints.get(index);

         for (int[] side : sides) {
            int x = point[0] + side[0];
            int y = point[1] + side[1];
            long key = pixelKey(x, y);
            // Pixels on the line itself are skipped, and each outline pixel is kept once, with the
            // index of the first line point that reached it.
            if (!line.contains(key) && taken.add(key)) {
               outline.add(new int[]{x, y, index});
            }
         }
      }

      return outline;
   }

   // Packs x into the high and y into the low 32 bits.
   private static long pixelKey(int x, int y) {
      // The mask keeps a negative y from sign-extending into the x half. Without it, y = -1 would
      // set all 64 bits.
      return (long)x << 32 | y & 4294967295L;
   }

   /**
    * Pips sit on a ring outside each cluster centre's frame, one per member the cluster needs, and
    * those up to the owned count are lit.
    */
   private void drawPips(PoseStack poseStack) {
      List<BoardDrawing.Glow> glows = new ArrayList<>();
      long time = BoardAnimations.now();
      BoardDrawing.drawPixels(poseStack, pixels -> {
         for (GreedTreeConfig.Node centre : this.config.getNodes()) {
            if (centre.getKind().isClusterCentre() && !this.config.getClusterMembers(centre.getId()).isEmpty()) {
               int need = this.config.getNeed(centre);
               // Owned members beyond the needed count are ignored, so at most need pips are lit.
               int have = Math.min(this.countOwnedMembers(centre), need);
               int accent = this.config.getAccentColor(centre);
               int radius = centre.getKind().getFrameSize() / 2 + 4;
               boolean learned = this.plan.isShownLearned(centre.getId());

               for (int index = 0; index < need; index++) {
                  // Pips start at the top and go round evenly, clockwise on screen because y grows
                  // downward. Example: need 4 puts pips at the top, right, bottom and left.
                  double angle = -1.5707963267948966 + (double)index / need * 3.141592653589793 * 2.0;
                  int pipX = centre.getX() + (int)Math.round(Math.cos(angle) * radius);
                  int pipY = centre.getY() + (int)Math.round(Math.sin(angle) * radius);
                  boolean lit = index < have;
                  float grow = this.animations.getPopGrow(pipKey(centre.getId(), index));
                  int armRgb = lit ? (learned ? 16766842 : accent) : 3813414;
                  int coreRgb = lit ? ColorUtil.mixRgb(accent, 16777215, 0.65F) : 1775121;
                  // Each pip is a plus shape: a dark 5x5 cross, coloured 3-pixel arms inside it
                  // and a lighter centre pixel.
                  pixels.fill(pipX - 2, pipY - 1, 5.0F, 3.0F, ColorUtil.opaque(657414));
                  pixels.fill(pipX - 1, pipY - 2, 3.0F, 5.0F, ColorUtil.opaque(657414));
                  pixels.fill(pipX - 1, pipY, 3.0F, 1.0F, ColorUtil.opaque(armRgb));
                  pixels.fill(pipX, pipY - 1, 1.0F, 3.0F, ColorUtil.opaque(armRgb));
                  pixels.fill(pipX, pipY, 1.0F, 1.0F, ColorUtil.opaque(coreRgb));
                  if (lit) {
                     glows.add(
                        new BoardDrawing.Glow(pipX + 0.5F, pipY + 0.5F, 6.0F + grow * 10.0F, accent, (0.35F + grow * 0.6F) * 0.8F, "pip")
                     );
                  }

                  // While a pip pops, white arms reach out up to 3 extra pixels each way,
                  // shrinking as the grow value falls.
                  if (grow > 0.05F) {
                     int extent = Math.round(grow * 3.0F);
                     pixels.fill(pipX - 1 - extent, pipY, 3 + extent * 2, 1.0F, ColorUtil.opaque(16777215));
                     pixels.fill(pipX, pipY - 1 - extent, 1.0F, 3 + extent * 2, ColorUtil.opaque(16777215));
                  }
               }

               // A complete cluster, or one that needs no members, gets the glint that runs around
               // its pip ring.
               if (need == 0 || have >= need) {
                  this.drawRingGlint(pixels, centre, radius, accent, time);
               }
            }
         }
      });
      this.drawing.drawGlows(poseStack, glows);
   }

   private void drawRingGlint(BoardDrawing.PixelSink pixels, GreedTreeConfig.Node centre, int radius, int accent, long time) {
      int period = 4500;
      // Each centre repeats every 4500 ms, offset by a fraction seeded from its id, so centres
      // glint at different times. The glint runs only during the first 1100 ms of each period.
      long phase = Math.floorMod(time + (long)(BoardDrawing.seededFraction(centre.getId()) * period), (long)period);
      if (!(phase >= 1100L)) {
         List<BoardDrawing.RingPixel> ring = this.drawing.circlePixels(radius);
         // The eased head goes from 6 before the first ring pixel to 6 past the last, so the glint
         // enters and leaves the ring smoothly. Example: halfway through the run, the eased value
         // is 0.5 and the head is at (ring.size() + 12) / 2 - 6.
         float head = Easing.EASE_IN_OUT_QUAD.calc(phase / 1100.0F) * (ring.size() + 12) - 6.0F;

         for (int index = 0; index < ring.size(); index++) {
            float distance = Math.abs(index - head);
            // Pixels within 6 of the head blend toward white, by up to 0.85 at the head itself.
            if (distance < 6.0F) {
               int rgb = ColorUtil.mixRgb(accent, 16777215, (1.0F - distance / 6.0F) * 0.85F);
               pixels.fill(centre.getX() + ring.get(index).x(), centre.getY() + ring.get(index).y(), 1.0F, 1.0F, ColorUtil.opaque(rgb));
            }
         }
      }
   }

   /**
    * Draws nodes in three batches: minors first, then all other kinds, then the hovered node last,
    * so it sits on top.
    */
   private void drawNodes(PoseStack poseStack) {
      List<GreedTreeElement.NodeDraw> minors = new ArrayList<>();
      List<GreedTreeElement.NodeDraw> others = new ArrayList<>();
      List<GreedTreeElement.NodeDraw> focused = new ArrayList<>(1);

      for (GreedTreeConfig.Node node : this.config.getNodes()) {
         BoardAnimations.NodeLook look = this.animations.getNodeLook(node.getId(), node.getKind() == GreedTreeNodeKind.ULTIMATE);
         boolean hovered = node.getId().equals(this.hoveredNodeId);
         // The hover growth is added to the animation scale, not multiplied by it. Example: an
         // animation scale of 1.1 with a hover scale of 1.15 gives 1.25.
         float scale = look.scale() + BoardDrawing.nodeHoverScale(hovered, this.hoverStartMs) - 1.0F;
         float drawSize = this.snapToScreenPixels(node.getKind().getFrameSize() * scale);
         GreedTreeElement.NodeDraw draw = new GreedTreeElement.NodeDraw(
            node,
            this.plan.getState(node),
            this.config.getAccentColor(node),
            node.getX() + look.offsetX(),
            node.getY(),
            drawSize,
            look,
            hovered,
            this.getReveal(node)
         );
         (hovered ? focused : (node.getKind() == GreedTreeNodeKind.MINOR ? minors : others)).add(draw);
      }

      this.drawNodeLayer(poseStack, minors);
      this.drawNodeLayer(poseStack, others);
      if (!focused.isEmpty()) {
         this.drawNodeLayer(poseStack, focused);
      }
   }

   /**
    * Rounds a size in tree units to whole screen pixels, using zoom times the client window's
    * scale factor. Example: 6 screen pixels per tree unit turns 25.68 into 154 pixels, which is
    * about 25.67 tree units.
    */
   private float snapToScreenPixels(float treePixels) {
      double screenPixelsPerTreePixel = this.getZoom() * Minecraft.m_91087_().m_91268_().m_85449_();
      return (float)(Math.round(treePixels * screenPixelsPerTreePixel) / screenPixelsPerTreePixel);
   }

   /**
    * Returns the tag given to BoardDrawing.Glow for a learned node of each kind; the switch covers
    * every kind.
    */
   private static String learnedGlowUse(GreedTreeNodeKind kind) {
      return switch (kind) {
         case MINOR -> "minor_learned";
         case MAJOR -> "major_learned";
         case ULTIMATE -> "ultimate_learned";
         case CORE -> "core";
      };
   }

   /**
    * Draws one batch: glows under the frames, the real frame faded in by reveal with the sealed
    * locked frame fading out against it, the icons, an additive white flash, and finally the red
    * deny glows on top.
    */
   private void drawNodeLayer(PoseStack poseStack, List<GreedTreeElement.NodeDraw> draws) {
      List<BoardDrawing.Glow> glows = new ArrayList<>();

      for (GreedTreeElement.NodeDraw draw : draws) {
         float size = draw.node().getKind().getFrameSize();
         boolean ultimate = draw.node().getKind() == GreedTreeNodeKind.ULTIMATE;
         // Every glow in this loop is scaled by reveal, so nodes still hidden by the seal give no
         // light.
         float glow = 0.8F * draw.reveal();
         if (draw.state() == BoardNodeState.LEARNED) {
            glows.add(
               new BoardDrawing.Glow(
                  draw.x(),
                  draw.y(),
                  size * (ultimate ? 1.25F : 0.95F),
                  draw.accent(),
                  (draw.node().getKind() == GreedTreeNodeKind.MINOR ? 0.32F : 0.5F) * glow,
                  learnedGlowUse(draw.node().getKind())
               )
            );
         }

         if (draw.node().getKind() == GreedTreeNodeKind.CORE) {
            glows.add(new BoardDrawing.Glow(draw.x(), draw.y(), size * 1.1F, 16757806, 0.45F * glow, "core"));
         }

         if (draw.state() == BoardNodeState.AVAILABLE && draw.node().getKind().isClusterCentre()) {
            float breathe = BoardAnimations.breathe(1600, 0.0);
            glows.add(new BoardDrawing.Glow(draw.x(), draw.y(), size * 1.05F, draw.accent(), (0.25F + 0.35F * breathe) * glow, "ready"));
         }

         if (draw.state() == BoardNodeState.PENDING) {
            float breathe = BoardAnimations.breathe(700, 0.0);
            glows.add(new BoardDrawing.Glow(draw.x(), draw.y(), size * 0.9F, 16769162, (0.25F + 0.25F * breathe) * glow, "planned"));
         }

         if (draw.look().whiteFlash() > 0.0F) {
            glows.add(new BoardDrawing.Glow(draw.x(), draw.y(), size * 1.6F, 16774084, draw.look().whiteFlash() * 0.9F, "learn_flash"));
         }
      }

      this.drawing.drawGlows(poseStack, glows);
      this.drawFrames(poseStack, draws, GreedTreeElement.FrameLayer.REAL);
      this.drawFrames(poseStack, draws, GreedTreeElement.FrameLayer.SEALED);
      this.drawIcons(poseStack, draws);
      List<GreedTreeElement.NodeDraw> flashing = draws.stream().filter(nodeDraw -> nodeDraw.look().whiteFlash() > 0.02F).toList();
      if (!flashing.isEmpty()) {
         // The flash pass blends additively and then switches blending back, so the icons and
         // later layers blend normally.
         RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
         this.drawFrames(poseStack, flashing, GreedTreeElement.FrameLayer.FLASH);
         RenderSystem.m_69453_();
      }

      List<BoardDrawing.Glow> afterGlows = new ArrayList<>();

      for (GreedTreeElement.NodeDraw draw : draws) {
         if (draw.look().redFlash() > 0.0F) {
            afterGlows.add(
               new BoardDrawing.Glow(draw.x(), draw.y(), draw.node().getKind().getFrameSize() * 0.8F, 16730682, draw.look().redFlash() * 0.6F, "denied")
            );
         }
      }

      this.drawing.drawGlows(poseStack, afterGlows);
   }

   /**
    * Frames come from the atlas built in framePixels. A key with no frame, such as a core in any
    * state other than LEARNED or LOCKED, draws nothing. Alphas at or below 0.002 are skipped.
    */
   private void drawFrames(PoseStack poseStack, List<GreedTreeElement.NodeDraw> draws, GreedTreeElement.FrameLayer layer) {
      RenderSystem.m_157427_(GameRenderer::m_172814_);
      RenderSystem.m_157456_(0, this.textures.getAtlas());
      Matrix4f pose = poseStack.m_85850_().m_85861_();
      ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buffer -> {
         for (GreedTreeElement.NodeDraw draw : draws) {
            float alpha = switch (layer) {
               case REAL -> draw.reveal();
               case SEALED -> 1.0F - draw.reveal();
               case FLASH -> draw.look().whiteFlash() * 0.55F;
            };
            if (!(alpha <= 0.002F)) {
               // The sealed layer always uses the locked frame, whatever the node's real state.
               BoardNodeState state = layer == GreedTreeElement.FrameLayer.SEALED ? BoardNodeState.LOCKED : draw.state();
               this.textures
                  .getFrame(new GreedTreeFrames.FrameKey(draw.node().getKind(), state, draw.accent()))
                  .ifPresent(
                     frame -> {
                        float half = draw.drawSize() / 2.0F;
                        ScreenDrawHelper.texturedQuad(
                           buffer,
                           pose,
                           draw.x() - half,
                           draw.y() - half,
                           0.0F,
                           draw.drawSize(),
                           draw.drawSize(),
                           frame.u0(),
                           frame.v0(),
                           frame.u1(),
                           frame.v1(),
                           ColorUtil.withAlpha(16777215, alpha)
                        );
                     }
                  );
            }
         }
      });
   }

   /**
    * Icons are grouped by texture so each texture is bound once per group. A partly revealed node
    * falls into both lists: its coloured icon fades in as its grey icon fades out.
    */
   private void drawIcons(PoseStack poseStack, List<GreedTreeElement.NodeDraw> draws) {
      Map<ResourceLocation, List<GreedTreeElement.NodeDraw>> byIcon = new LinkedHashMap<>();
      draws.forEach(draw -> byIcon.computeIfAbsent(draw.node().getIconTexture(), icon -> new ArrayList<>()).add(draw));
      Matrix4f pose = poseStack.m_85850_().m_85861_();
      byIcon.forEach((icon, iconDraws) -> {
         RenderSystem.m_157456_(0, icon);
         List<GreedTreeElement.NodeDraw> lit = iconDraws.stream()
            .filter(nodeDraw -> nodeDraw.state() != BoardNodeState.LOCKED && nodeDraw.reveal() > 0.002F)
            .toList();
         List<GreedTreeElement.NodeDraw> muted = iconDraws.stream()
            .filter(nodeDraw -> nodeDraw.state() == BoardNodeState.LOCKED || nodeDraw.reveal() < 1.0F)
            .toList();
         if (!lit.isEmpty()) {
            RenderSystem.m_157427_(GameRenderer::m_172814_);
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buffer -> {
               for (GreedTreeElement.NodeDraw nodeDraw : lit) {
                  // Example: an AVAILABLE node at reveal 0.4 draws its coloured icon at 0.92 × 0.4
                  // = 0.368 alpha, and the grey pass below draws it at 0.75 × 0.6 = 0.45.
                  float litAlpha = (nodeDraw.state() == BoardNodeState.AVAILABLE ? 0.92F : 1.0F) * nodeDraw.reveal();
                  this.iconQuad(buffer, pose, nodeDraw, ColorUtil.withAlpha(16777215, litAlpha), true);
               }
            });
         }

         // Grey icons take their alpha from the shader colour, which is set once per draw, so
         // nodes are grouped by alpha and each group is drawn separately.
         Map<Float, List<GreedTreeElement.NodeDraw>> mutedByAlpha = new LinkedHashMap<>();

         for (GreedTreeElement.NodeDraw draw : muted) {
            float alpha = 0.75F * (draw.state() == BoardNodeState.LOCKED ? 1.0F : 1.0F - draw.reveal());
            mutedByAlpha.computeIfAbsent(alpha, key -> new ArrayList<>()).add(draw);
         }

         mutedByAlpha.forEach((mutedAlpha, alphaDraws) -> {
            ModShaders.getGrayscalePositionTexShader().withGrayscale(1.0F).withBrightness(0.4F).enable();
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, mutedAlpha);
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
               for (GreedTreeElement.NodeDraw nodeDraw : alphaDraws) {
                  this.iconQuad(buffer, pose, nodeDraw, 0, false);
               }
            });
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
         });
      });
   }

   private void iconQuad(BufferBuilder buffer, Matrix4f pose, GreedTreeElement.NodeDraw draw, int argb, boolean withColor) {
      GreedTreeNodeKind kind = draw.node().getKind();
      // Icons are 16 units, doubled for ultimate and core nodes, and scaled by the frame's current
      // draw size, so they follow the hover and pop animations.
      float iconScale = kind != GreedTreeNodeKind.ULTIMATE && kind != GreedTreeNodeKind.CORE ? 1.0F : 2.0F;
      float frameScale = draw.drawSize() / kind.getFrameSize();
      float size = this.snapToScreenPixels(16.0F * iconScale * frameScale);
      float left = draw.x() - size / 2.0F;
      float top = draw.y() - size / 2.0F;
      if (withColor) {
         ScreenDrawHelper.texturedQuad(buffer, pose, left, top, 0.0F, size, size, 0.0F, 0.0F, 1.0F, 1.0F, argb);
      } else {
         buffer.m_85982_(pose, left, top + size, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
         buffer.m_85982_(pose, left + size, top + size, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
         buffer.m_85982_(pose, left + size, top, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
         buffer.m_85982_(pose, left, top, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
      }
   }

   private void drawClusterLabels(PoseStack poseStack) {
      Font font = Minecraft.m_91087_().f_91062_;

      for (GreedTreeConfig.Node centre : this.config.getNodes()) {
         if (centre.getKind().isClusterCentre()) {
            boolean learned = this.plan.isShownLearned(centre.getId());
            int accent = this.config.getAccentColor(centre);
            int rgb = centre.getKind() == GreedTreeNodeKind.ULTIMATE
               ? (learned ? 16766842 : 13212222)
               : (learned ? ColorUtil.mixRgb(accent, 16777215, 0.25F) : ColorUtil.mixRgb(accent, 7037272, 0.45F));
            // Labels sit 14 units below the outermost member, centred on the cluster centre.
            int labelY = centre.getY() + this.ringRadius(centre, true) + 14;
            font.m_92750_(poseStack, centre.getName(), centre.getX() - font.m_92895_(centre.getName()) / 2.0F, labelY, ColorUtil.opaque(rgb));
         }
      }
   }

   private void drawEffects(PoseStack poseStack) {
      BoardDrawing.drawPixels(poseStack, pixels -> {
         this.drawing.drawShockwaves(pixels, this.animations.getShockwaves());
         BoardDrawing.drawSparks(pixels, this.animations.getSparks());
      });
   }

   /**
    * The overlay is pushed 20 above the element's z, so the HUD draws over the board content. In a
    * preview the points hint is hidden, so its hover area gives no tooltip.
    */
   protected void renderOverlay(IElementRenderer renderer, PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      Font font = Minecraft.m_91087_().f_91062_;
      poseStack.m_85836_();
      poseStack.m_85837_(0.0, 0.0, this.z() + 20);
      if (this.preview == null) {
         this.drawPointsCounter(poseStack, font);
      } else {
         this.pointsHint.hide();
      }

      this.drawToast(poseStack, font);
      this.seal.drawPlaque(poseStack, font, this.x() + this.width() / 2.0F, this.y() + this.height() - 8, this.sealRequirements());
      poseStack.m_85849_();
   }

   /**
    * Each line of the seal plaque reads its done flag from the current client data.
    */
   private List<BoardSeal.Requirement> sealRequirements() {
      return List.of(
         new BoardSeal.Requirement("Defeat the Herald", "", ClientGreedData.isCompletedHerald()),
         new BoardSeal.Requirement("Take the Greed Trials", "", ClientGreedTreeData.getGreedTier() > 0)
      );
   }

   /**
    * Row layout from the top-left margin: a 16-pixel core icon, a 6-pixel gap, the number at
    * double size, 5 pixels, then the label. The hint's hover area covers the row from the icon to
    * the end of the label.
    */
   private void drawPointsCounter(PoseStack poseStack, Font font) {
      int free = this.plan.getFreePoints();
      float pop = this.animations.getCounterPop();
      String number = String.valueOf(free);
      String label = free == 1 ? "Greed Point" : "Greed Points";
      int numberWidth = font.m_92895_(number) * 2;
      int faceSize = 16;
      int left = this.x() + 8;
      int top = this.y() + 8;
      RenderSystem.m_157427_(GameRenderer::m_172814_);
      RenderSystem.m_157456_(0, this.config.getCore().getIconTexture());
      RenderSystem.m_69478_();
      Matrix4f pose = poseStack.m_85850_().m_85861_();
      ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buffer -> {
         ScreenDrawHelper.texturedQuad(buffer, pose, left, top, 0.0F, faceSize, faceSize, 0.0F, 0.0F, 1.0F, 1.0F, -1);
      });
      // The number is scaled about its own centre, so a counter pop of up to 1.35 times (scale
      // 2.7) grows evenly in place.
      float numberScale = 2.0F * (1.0F + pop * 0.35F);
      float numberCenterX = left + faceSize + 6 + numberWidth / 2.0F;
      poseStack.m_85836_();
      poseStack.m_85837_(numberCenterX, top + faceSize / 2.0F, 0.0);
      poseStack.m_85841_(numberScale, numberScale, 1.0F);
      font.m_92750_(
         poseStack, number, -font.m_92895_(number) / 2.0F, -3.5F, ColorUtil.opaque(free < 0 ? 16733525 : (free == 0 ? 9079434 : 16755200))
      );
      poseStack.m_85849_();
      int labelLeft = left + faceSize + 6 + numberWidth + 5;
      font.m_92750_(poseStack, label, labelLeft, top + 4, ColorUtil.opaque(14735040));
      this.pointsHint.place(left, top, labelLeft + font.m_92895_(label) - left, faceSize);
      // While anything is planned, its cost appears on a line below the icon.
      int planned = this.plan.getPlannedCost();
      if (planned > 0) {
         font.m_92750_(poseStack, planned + " planned", left, top + faceSize + 4, ColorUtil.opaque(9207920));
      }
   }

   /**
    * Tooltip card for the points counter, dated by when it was opened so it can animate from that
    * time.
    */
   private BoardCard pointsCard(long openedAtMs) {
      BoardCard card = new BoardCard(openedAtMs);
      card.addTitle("Greed Tier " + this.plan.getGreedTier(), 14735040);
      card.addLine(this.plan.getSpent() + " of " + this.plan.getBudget() + " Greed Points spent", 9207920);
      return card;
   }

   /**
    * The toast is shown at full alpha for 2200 ms and then fades linearly over 400 ms; example: at
    * 2400 ms the alpha is 0.5. The alpha comes from FontHelper and the RGB is fixed. It sits below
    * the row where the planned-cost text goes.
    */
   private void drawToast(PoseStack poseStack, Font font) {
      if (this.toastMessage != null) {
         long age = BoardAnimations.now() - this.toastStartMs;
         if (age > 2600L) {
            this.toastMessage = null;
         } else {
            float alpha = age < 2200L ? 1.0F : (2600L - age) / 400.0F;
            int color = FontHelper.fadedTextColor(alpha) & -16777216 | 14735040;
            int baseY = this.y() + 8 + 16 + 4;
            Objects.requireNonNull(font);
            int toastTop = baseY + 9 + 6;
            font.m_92750_(poseStack, this.toastMessage, this.x() + 8, toastTop, color);
         }
      }
   }

   /**
    * Any mouse button counts as a click, and clicks between nodes do nothing.
    */
   protected void onContentClicked(Vec2 content, int buttonIndex) {
      if (!this.inputBlocked.getAsBoolean()) {
         this.findNodeAt(content).ifPresent(this::clickNode);
      }
   }

   /**
    * The points hint takes priority. Otherwise the hovered node's card is drawn at the node's
    * place in the tree, and the mapping function lets it convert tree points to screen points.
    */
   protected boolean onContentHoverTooltip(ITooltipRenderer tooltipRenderer, PoseStack poseStack, int mouseX, int mouseY, Vec2 mouseInContent) {
      if (this.pointsHint.renderIfHovered(tooltipRenderer, poseStack, mouseX, mouseY, this::pointsCard)) {
         return true;
      } else if (this.hoveredNodeId != null && !this.inputBlocked.getAsBoolean()) {
         GreedTreeConfig.Node node = this.config.getNode(this.hoveredNodeId).orElse(null);
         if (node == null) {
            return false;
         } else {
            GreedNodeCard.of(this.plan, node, this.hoverStartMs, this.seal.isSealed(), this.preview)
               .render(tooltipRenderer, poseStack, node.getX(), node.getY(), node.getKind().getFrameSize(), point -> this.contentToScreen(point.f_82470_, point.f_82471_));
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * REAL uses the node's state faded in by reveal, SEALED uses the locked frame faded out against
    * it, and FLASH is the additive white overlay.
    */
   private static enum FrameLayer {
      REAL,
      SEALED,
      FLASH;
   }

   /**
    * Everything drawLinks needs for one link in a frame: the points in draw order, how many are
    * lit, whether a draw is growing, the outline pixels and whether the points were reversed.
    */
   private static record LinkPixels(
      GreedTreeElement.Lighting lighting, List<int[]> points, int litUntil, boolean drawing, List<int[]> outline, boolean drawnBackwards
   ) {
   }

   /**
    * A node's values for one frame: x includes the animation's sideways offset, and drawSize is
    * already snapped to screen pixels.
    */
   private record NodeDraw(
      GreedTreeConfig.Node node, BoardNodeState state, int accent, float x, float y, float drawSize, BoardAnimations.NodeLook look, boolean hovered, float reveal
   ) {
   }

   private final class UnlockShow implements BoardSeal.UnlockShow {
      @Override
      public void onSealBreak() {
         // Sparks burst 20 pixels above the plaque's baseline, converted from screen to tree
         // coordinates so they fall on the board under the current pan and zoom.
         Vec2 plaque = GreedTreeElement.this.screenToContent(
            GreedTreeElement.this.x() + GreedTreeElement.this.width() / 2.0F, GreedTreeElement.this.y() + GreedTreeElement.this.height() - 8 - 20
         );
         GreedTreeElement.this.animations
            .spawnSparks(plaque.f_82470_, plaque.f_82471_, 26, new int[]{16757806, 16774084, 16777215}, 0.07F, 700.0F);
         GreedTreeElement.playUiSound(ModSounds.GREED_NODE_LEARN, 0.8F);
      }

      @Override
      public void onGroupWake(int group) {
         // Wakes every node in the given group, the core included when its group comes up; ids
         // with no group never match.
         for (GreedTreeConfig.Node node : GreedTreeElement.this.config.getNodes()) {
            if (GreedTreeElement.this.unlockGroups.getOrDefault(node.getId(), -1) == group) {
               GreedTreeElement.this.animations.startNodeAnimation(node.getId(), NodeAnimationType.PEND);
               GreedTreeElement.this.animations
                  .spawnSparks(node.getX(), node.getY(), 4, new int[]{GreedTreeElement.this.config.getAccentColor(node), 16774084}, 0.035F, 420.0F);
            }
         }
      }

      @Override
      public void onFinale() {
         // When the seal opens fully, the core gets the same burst as a learned ultimate, plus a
         // centre flash.
         GreedTreeConfig.Node core = GreedTreeElement.this.config.getCore();
         BoardAnimations animations = GreedTreeElement.this.animations;
         animations.startNodeAnimation(core.getId(), NodeAnimationType.POP);
         animations.flashCentre();
         animations.addShockwave(core.getX(), core.getY(), 24.0F, 94.0F, 0L, 950.0F, 16757806, 2);
         animations.spawnSparks(core.getX(), core.getY(), 44, new int[]{16757806, 16774084, 16777215}, 0.1F, 950.0F);
         animations.startShake();
         GreedTreeElement.playUiSound(ModSounds.GREED_NODE_ULTIMATE, 1.0F);
      }
   }
}
