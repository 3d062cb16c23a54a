/*
 * Draws the crystal workbench's Modify tab onto the shared canvas each frame, and turns clicks on
 * it into workbench actions. `draw` reads the container's report, crystal and result. It first
 * compares them against remembered copies so placements, new results and curse changes fire their
 * pulses, then draws the socket ring, the result slot, the modifier dock and the right-hand panel.
 * `drawOverSlots` runs after the vanilla slots for marks that must sit on top. Each list action
 * changes the local container at once and then sends the matching serverbound message.
 * `refusesClick` and `renderTooltip` let the screen hand slot vetoes and tooltips to this tab
 * first.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasCapacityBar;
import selnenor.vault.client.gui.screen.canvas.CanvasModifierDock;
import selnenor.vault.client.gui.screen.canvas.CanvasPlanList;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Modify tab: the ring of sockets around the crystal, the result slot, the active modifier
 * dock, the compact summary, and the vertical add list with its capacity bar. Everything drawn or
 * clicked here runs on the canvas model.
 */
final class CrystalModifyTab {

	/**
	 * Ids and pulse keys shared with the input layer. RESULT_ID names the result slot's hit
	 * region, its shake, its flash and its forge call. A bar segment's hover id is SEGMENT_PREFIX
	 * followed by its row index, which `CanvasPlanList.rowOf` reads back.
	 */
	private static final String RESULT_ID = "crystal:result";
	private static final String GOD_SOCKET_ID = "socket:god";
	private static final String BAR_ID = "crystal:capacity";
	private static final String HEADER_ID = "crystal:planheader";
	private static final String SEGMENT_PREFIX = "seg:";
	private static final String SKULL_KEY = "crystal:skull";
	private static final String CRYSTAL_POP_KEY = "socket:crystal";

	/** Tooltip text for an empty socket. */
	private static final Map<CrystalWorkbenchWorkspace.Socket, String> EMPTY_SOCKET_TEXT =
			new EnumMap<>(Map.of(
					CrystalWorkbenchWorkspace.Socket.SEAL, "Insert a seal here to pick the objective, or leave it empty for a random objective",
					CrystalWorkbenchWorkspace.Socket.AUGMENT, "Insert an augment here to pick the theme (mobs, perk and biomes), or leave it empty for a random theme",
					CrystalWorkbenchWorkspace.Socket.OBJECTIVE_MODIFIER, "Insert an objective modifier here to change the sealed objective. Only one per crystal",
					CrystalWorkbenchWorkspace.Socket.CAPSTONE, "Insert a capstone here to add a unique modifier to the vault",
					CrystalWorkbenchWorkspace.Socket.SIGIL, "Insert a sigil here to scale the difficulty of the vault objective"
			));

	private static final int EMPTY_GLOW_RGB = 0xF2B53A;
	private static final int GOD_SOCKET_FILL_RGB = 0x5A5A5A;
	private static final int GOD_SOCKET_MARK_RGB = 0x3F3F3F;
	private static final int REFUSED_RGB = 0xFF5555;
	private static final int CAPACITY_TEXT_RGB = 0xFFB359;
	private static final int LIST_TITLE_RGB = 0x3F3F3F;
	private static final int OBJECTIVE_MODIFIER_RGB = 0xA996CA;
	private static final int CAPSTONE_RGB = 0xFFBA00;
	/**
	 * Alphas for the locked sixth socket's slate and "?" mark, and for the red tint drawn over a
	 * refused socket item.
	 */
	private static final float GOD_SOCKET_FILL_ALPHA = 0.55f;
	private static final float GOD_SOCKET_MARK_ALPHA = 0.35f;
	private static final float REFUSED_ALPHA = 0.35f;
	private static final int POP_RING_RGB = 0xFFFFFF;
	private static final float POP_RING_ALPHA = 0.8f;
	private static final float POP_FLASH_ALPHA = 0.45f;
	/**
	 * Radius handed to the single glow drawn behind the result slot.
	 */
	private static final float RESULT_GLOW_RADIUS = 20f;
	/**
	 * The curse tint over the capacity bar swings around the base by the swing amount, so its
	 * alpha stays between 0.04 and 0.20.
	 */
	private static final float CURSE_GLOW_BASE = 0.12f;
	private static final float CURSE_GLOW_SWING = 0.08f;

	/**
	 * Source of the canvas, input, effects, container and tooltip helpers this tab draws through.
	 */
	private final CrystalWorkbenchScreen screen;
	private final OptionsCanvas canvas;
	private final OptionsInput input;
	private final CanvasModifierDock dock;
	private final CanvasPlanList list;
	private final CrystalSummaryBox summary;
	/** The result slot's glow. */
	private final BoardTextures glowTextures = new BoardTextures("crystal_workbench", List.of());
	/**
	 * Draws the result glow with `glowTextures`; `close()` releases those textures.
	 */
	private final BoardDrawing glows = new BoardDrawing(glowTextures);

	/**
	 * Last frame's copy of each watched slot, keyed by container slot index: 36 for the crystal,
	 * 37 plus the socket ordinal for each socket.
	 */
	private final Map<Integer, ItemStack> seenSlotItems = new HashMap<>();
	/**
	 * Count of each list row from the previous frame, keyed by `rowKey`. `rowAddedAt` holds the
	 * frame time a key first appeared after the opening frame.
	 */
	private final Map<String, Integer> seenRowCounts = new HashMap<>();
	private final Map<String, Long> rowAddedAt = new HashMap<>();
	/**
	 * Copy of the last result seen. It also supplies the burst colour, which is why `trackChanges`
	 * updates it before bursting.
	 */
	private ItemStack seenResult = ItemStack.f_41583_;
	/**
	 * Copy of the stack the dock was last filled from. It is null until the first draw, which
	 * forces the first `setStacks`.
	 */
	@Nullable
	private ItemStack dockBuiltFrom;
	/**
	 * Last `cursesAdded` from the report; any change pulses the skull tally.
	 */
	private int seenCurses;
	/**
	 * True only during the first `draw`. It stops items already present when the screen opens from
	 * popping, bursting or animating in as newly added rows.
	 */
	private boolean firstFrame = true;
	/** When the crystal slot went empty, or -1 while it holds a crystal. */
	private long emptySinceMs = -1L;

	/**
	 * Builds the dock, add list and summary on the screen's canvas and input. The list gets the
	 * screen's effects and its own "crystal:list" id.
	 */
	CrystalModifyTab(CrystalWorkbenchScreen screen) {
		this.screen = screen;
		this.canvas = screen.canvas();
		this.input = screen.input();
		this.dock = new CanvasModifierDock(this.canvas, this.input, List.of());
		this.list = new CanvasPlanList(this.canvas, this.input, screen.effects(), "crystal:list");
		this.summary = new CrystalSummaryBox(this.canvas, this.input);
	}

	/**
	 * Frees the glow textures; the tab is not drawn again after this.
	 */
	void close() {
		this.glowTextures.close();
	}

	private CrystalWorkbenchContainer bench() {
		return this.screen.bench();
	}

	// ---------------------------------------------------------------------------------------------
	// Drawing

	void draw(long now) {
		// The report, crystal and result are read once so every part of the frame draws from the
		// same state.
		CrystalWorkbenchContainer bench = this.bench();
		CrystalWorkbenchPreview.Report report = bench.getReport();
		ItemStack crystal = bench.getCrystal();
		ItemStack result = bench.getModifyResult();
		// Change tracking runs before any drawing, so pulses fired this frame already show in this
		// frame's pops and connectors.
		this.trackChanges(crystal, result, report, now);

		this.drawRing(report, crystal, result, now);
		// The socket ring draws first, so the arrow sprite lands on top of it.
		this.canvas.sprite(ScreenTextures.PROGRESS_ARROW_BACKGROUND, 82f, 47f);
		// Drawn after the ring and arrow, then the dock and the panel follow.
		this.drawResult(crystal, result, now);
		this.drawModifierDock(crystal, result, now);
		this.drawPanel(report, crystal, result, now);
		// Cleared only after the whole first frame, so every tracker saw the opening state as
		// already present.
		this.firstFrame = false;
	}

	/** Detects placements so they get their pop, and keeps the per-slot memory current. */
	private void trackChanges(ItemStack crystal, ItemStack result, CrystalWorkbenchPreview.Report report, long now) {
		// The crystal slot has a pop but no connector line.
		this.trackSlot(36, crystal, CRYSTAL_POP_KEY, null);
		for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
			ItemStack item = this.bench().getSocketItem(socket);
			// Socket slots sit at 37 plus the ordinal, the same mapping `refusesClick` and
			// `renderTooltip` use to go from slot index back to socket.
			this.trackSlot(37 + socket.ordinal(), item, socketKey(socket), connectorKey(socket));
		}

		// Comparing whole stacks means any change to the result, count or tags included, lands
		// here.
		if (!ItemStack.m_41728_(result, this.seenResult)) {
			if (!result.m_41619_()) {
				// The forge call is told whether the result slot was empty just before this result
				// appeared.
				CanvasBigSlot.forge(this.input, RESULT_ID, this.seenResult.m_41619_());
				// The burst only fires when a result appears from nothing after the first frame.
				// `seenResult` is set first because `burst` takes its colour from it.
				if (this.seenResult.m_41619_() && !this.firstFrame) {
					this.seenResult = result.m_41777_();
					this.burst(10, 35f);
				}
			}
			this.seenResult = result.m_41777_();
		}

		if (report.cursesAdded() != this.seenCurses) {
			this.seenCurses = report.cursesAdded();
			this.input.pulse(SKULL_KEY);
		}

		// Records the frame time the crystal slot was first seen empty, and clears it as soon as
		// it holds a crystal again.
		if (crystal.m_41619_() && this.emptySinceMs < 0L) this.emptySinceMs = now;
		else if (!crystal.m_41619_()) this.emptySinceMs = -1L;
	}

	/**
	 * For a slot never seen before, only a non-empty stack counts as changed. Otherwise a change
	 * is a different item or tags, or a change between empty and filled. Count alone does not
	 * count, so adding one more of the same item to a socket does not pop. Only non-empty arrivals
	 * after the first frame pulse. For example, a sigil dropped into an empty sigil socket pulses
	 * both "socket:SIGIL" and "connector:SIGIL", while taking it out pulses nothing.
	 */
	private void trackSlot(int slotIndex, ItemStack now, String popKey, @Nullable String connectorKey) {
		ItemStack seen = this.seenSlotItems.get(slotIndex);
		boolean changed = seen == null
				? !now.m_41619_()
				: !ItemStack.m_150942_(seen, now) || seen.m_41619_() != now.m_41619_();
		if (changed && !now.m_41619_() && !this.firstFrame) {
			this.input.pulse(popKey);
			// The socket's connector lights up too.
			if (connectorKey != null) this.input.pulse(connectorKey);
		}
		// A copy is stored so later changes to the live slot stack still compare as changes.
		this.seenSlotItems.put(slotIndex, now.m_41777_());
	}

	/**
	 * The same key drives the socket's pop pulse and its refusal shake.
	 */
	private static String socketKey(CrystalWorkbenchWorkspace.Socket socket) {
		return "socket:" + socket.name();
	}

	private static String connectorKey(CrystalWorkbenchWorkspace.Socket socket) {
		return "connector:" + socket.name();
	}

	/** The white outline bloom where something just landed, on top of the frame. */
	private void drawSlotPops() {
		// The crystal slot sits at 33,47; each socket's position comes from the container's table.
		this.drawSlotPop(CRYSTAL_POP_KEY, 33f, 47f);
		for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
			int[] position = CrystalWorkbenchContainer.SOCKET_POSITIONS.get(socket);
			this.drawSlotPop(socketKey(socket), position[0], position[1]);
		}
	}

	private void drawSlotPop(String key, float x, float y) {
		// A negative progress means the 260 ms pop is not running, so nothing is drawn.
		float pop = this.input.pulseProgress(key, 260L);
		if (pop < 0f) return;
		float grow = Easing.EASE_OUT_CUBIC.calc(pop);
		// Eased growth lerps the inset from -3 to 1. At the start the outline is 24 px wide, from
		// x-4; at the end it is 16 px, from x, exactly over the slot. Both the outline and the
		// flash fade as 1 - pop.
		float inset = Mth.m_14179_(grow, -3f, 1f); // grows 3 px past the slot, then settles one inside
		this.canvas.outline(x - 1f + inset, y - 1f + inset, 18f - inset * 2f, 18f - inset * 2f, POP_RING_RGB, POP_RING_ALPHA * (1f - pop));
		this.canvas.fill(x, y, 16f, 16f, POP_RING_RGB, POP_FLASH_ALPHA * (1f - pop));
	}

	/** The connector lines from each socket to the crystal, the lit one recoloured, plus the slots. */
	private void drawRing(CrystalWorkbenchPreview.Report report, ItemStack crystal, ItemStack result, long now) {
		// The whole connector sprite is drawn unlit first; lit connectors are tinted copies of it
		// drawn on top.
		this.canvas.sprite(ScreenTextures.CRYSTAL_WORKBENCH_CONNECTORS, 12f, 28f);
		// The lines run from each socket to the crystal slot's centre.
		float centreX = 41f;
		// The crystal slot's top-left 33,47 plus half of a 16 px slot.
		float centreY = 55f;
		CrystalData shownData = shownData(crystal, result);

		for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
			ItemStack item = this.bench().getSocketItem(socket);
			// With no item in the socket its connector keeps the unlit base sprite.
			if (item.m_41619_()) continue; // empty sockets stay dark, the ring lights up as you fill it
			int[] position = CrystalWorkbenchContainer.SOCKET_POSITIONS.get(socket);
			CrystalWorkbenchPreview.SocketState state = report.socket(socket);
			// A socket only counts as refused while a crystal is present and the report marks the
			// socket filled but not applying; it then lights red.
			boolean refused = !crystal.m_41619_() && state.filled() && !state.applies();
			// Socket positions are top-left corners, so +8 gives the centre the connector runs
			// from.
			this.drawConnectorLight(socket, position[0] + 8f, position[1] + 8f, centreX, centreY,
					refused ? REFUSED_RGB : socketColour(socket, item, shownData));
		}

		// Each slot's holder takes its own shake offset.
		this.drawCrystalChrome(33f, 47f, crystal, now);
		for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
			int[] position = CrystalWorkbenchContainer.SOCKET_POSITIONS.get(socket);
			this.drawSlotBackground(position[0], position[1], this.screen.effects().shakeOffset(socketKey(socket), now));
		}
		// Drawn last, with no shake offset, at a fixed spot outside the socket position table.
		this.drawGodSocket();
	}

	/** The plain inset holder whose recess IS the slot, a shake applied onto this plate alone. */
	private void drawSlotBackground(float x, float y, int shake) {
		// The 18 px holder sits one pixel out from the 16 px slot on each side; the shake moves it
		// sideways only.
		this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, x - 1f + shake, y - 1f);
	}

	/** One filled socket's connector, lit in {@code rgb} and flaring while its pulse runs. */
	private void drawConnectorLight(CrystalWorkbenchWorkspace.Socket socket, float fromX, float fromY, float toX, float toY, int rgb) {
		// Without a running 320 ms pulse, grow is 1 and flare 0, so opacity is 1. At the pulse
		// start grow is 0 and flare 1, giving 0.85. Halfway through, grow is about 0.875 and flare
		// 0.5, which clamps to 1.
		float pulse = this.input.pulseProgress(connectorKey(socket), 320L);
		float grow = pulse >= 0f ? Easing.EASE_OUT_CUBIC.calc(pulse) : 1f;
		float flare = pulse >= 0f ? 1f - pulse : 0f;
		// The tinted sprite is clipped to an 18 px box around the midpoint between socket and
		// crystal centre. Only this socket's stretch of line is recoloured, not the other
		// connectors in the same sprite.
		float midX = Mth.m_14179_(0.5f, fromX, toX);
		float midY = Mth.m_14179_(0.5f, fromY, toY);
		int box = 9;
		this.canvas.pushClip(Math.round(midX - box), Math.round(midY - box), box * 2, box * 2);
		this.canvas.pushOpacity(Mth.m_14036_(0.55f + 0.45f * grow + 0.3f * flare, 0f, 1f));
		this.canvas.spriteTinted(ScreenTextures.CRYSTAL_WORKBENCH_CONNECTORS, 12f, 28f, rgb);
		// Opacity and clip are popped in reverse order of their pushes, keeping the canvas stacks
		// balanced.
		this.canvas.popOpacity();
		this.canvas.popClip();
	}

	/** The crystal slot's holder, with a breathing halo while it is empty. */
	private void drawCrystalChrome(float x, float y, ItemStack crystal, long now) {
		this.drawSlotBackground(x, y, this.screen.effects().shakeOffset("slot:crystal", now));
		// The halo only shows while the slot waits for a crystal.
		if (!crystal.m_41619_()) return;
		// A 1.6 s sine from 0 to 1. The inner ring's alpha runs 0.25 to 0.70 and the outer ring's
		// 0.08 to 0.25.
		float breathe = (float) (0.5 + 0.5 * Math.sin((now / 1600.0) * Math.PI * 2.0));
		this.canvas.outline(x - 2f, y - 2f, 20f, 20f, EMPTY_GLOW_RGB, 0.25f + 0.45f * breathe);
		this.canvas.outline(x - 3f, y - 3f, 22f, 22f, EMPTY_GLOW_RGB, 0.08f + 0.17f * breathe);
	}

	/**
	 * The future socket: a locked slate with a hollow "?", not yet part of the ring.
	 */
	private void drawGodSocket() {
		// Fixed position with no container slot behind it. Its hit region only supplies a tooltip.
		float x = 8f;
		float y = 33f;
		this.drawSlotBackground(x, y, 0);
		this.canvas.fill(x, y, 16f, 16f, GOD_SOCKET_FILL_RGB, GOD_SOCKET_FILL_ALPHA);
		this.canvas.pushOpacity(GOD_SOCKET_MARK_ALPHA);
		this.canvas.textCentered("?", x + 8f, y + 4f, GOD_SOCKET_MARK_RGB, false);
		this.canvas.popOpacity();
		this.input.hit(this.canvas, GOD_SOCKET_ID, x, y, 16f, 16f).tooltip(() -> List.of(
				new TextComponent("Sixth socket"),
				CrystalWorkbenchScreen.colored("Reserved for something new", 0xAAAAAA)
		));
	}

	/** Slot pops and refused marks land ON TOP of the slots, after vanilla. */
	void drawOverSlots(long now) {
		// Pops are drawn even without a crystal, so placing items into sockets of an empty bench
		// still flashes.
		this.drawSlotPops();
		CrystalWorkbenchPreview.Report report = this.bench().getReport();
		if (this.bench().getCrystal().m_41619_()) return; // without a crystal no socket is refused

		for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
			CrystalWorkbenchPreview.SocketState state = report.socket(socket);
			// The same refused test as the connector colour in `drawRing`, so a red line and a red
			// mark always go together.
			if (state.filled() && !state.applies() && !this.bench().getSocketItem(socket).m_41619_()) {
				int[] position = CrystalWorkbenchContainer.SOCKET_POSITIONS.get(socket);
				// A tint keeps the item readable under the mark.
				this.canvas.fill(position[0], position[1], 16f, 16f, REFUSED_RGB, REFUSED_ALPHA);
				// The cross is offset toward the slot's lower right, over the tint.
				this.canvas.text("\u274C", position[0] + 10, position[1] + 8, REFUSED_RGB, true);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The result slot

	/** The result's data when there is a result, else the crystal's, else null. */
	@Nullable
	private static CrystalData shownData(ItemStack crystal, ItemStack result) {
		// The result wins so the ring and summary describe what taking the result would give.
		if (!result.m_41619_()) return CrystalData.read(result);
		if (!crystal.m_41619_()) return CrystalData.read(crystal);
		return null;
	}

	/** The colour a filled socket's connector lights up in. */
	private static int socketColour(CrystalWorkbenchWorkspace.Socket socket, ItemStack item, @Nullable CrystalData shown) {
		// SEAL uses the shown crystal's objective colour, falling back to orange. AUGMENT uses the
		// colour of the theme series the crystal resolves to, else the item name's colour.
		// OBJECTIVE_MODIFIER always uses its fixed lavender. SIGIL uses its name colour.
		int named = nameColour(item);
		return switch (socket) {
			case SEAL -> shown == null
					? 0xFFAA00
					: shown.getObjective().getColor(0f).orElse(0xFFAA00);
			case AUGMENT -> shown == null
					? named
					: ThemeSeries.ofCrystal(shown).map(ThemeSeries::color).orElse(named);
			case OBJECTIVE_MODIFIER -> OBJECTIVE_MODIFIER_RGB;
			case CAPSTONE -> named == 0xFFFFFF ? CAPSTONE_RGB : named; // a plain white name gets an accent instead
			case SIGIL -> named;
		};
	}

	/** The colour of the item's name, from its style or its first coloured sibling, else white. */
	private static int nameColour(ItemStack item) {
		// The display name's own style colour wins. Only its direct siblings are searched after
		// that, and the first coloured one is used.
		TextColor colour = item.m_41786_().m_7383_().m_131135_();
		if (colour != null) return colour.m_131265_();
		// The colour can sit on a sibling instead.
		for (Component sibling : item.m_41786_().m_7360_()) {
			TextColor siblingColour = sibling.m_7383_().m_131135_();
			if (siblingColour != null) return siblingColour.m_131265_();
		}
		return 0xFFFFFF;
	}

	private void drawResult(ItemStack crystal, ItemStack result, long now) {
		// The result slot's shake feeds the big slot's draw offset.
		float shake = this.screen.effects().shakeOffset(RESULT_ID, now);
		CanvasBigSlot.EmptyIcon ghost = CanvasBigSlot.atlasIcon(ScreenTextures.CRYSTAL_NO_ITEM);
		// With no result the glow is white; otherwise it follows `resultColour`.
		int glowRgb = result.m_41619_() ? 0xFFFFFF : resultColour(result);
		// The shift state at the moment of the click decides between a plain take and a
		// shift-take.
		CanvasBigSlot.draw(this.canvas, this.input, RESULT_ID, 112f, 37f, shake, result, !crystal.m_41619_(), ghost,
				(centerX, centerY) -> this.drawResultGlow(centerX, centerY, glowRgb, now)
		).onClick(() -> this.take(Screen.m_96638_()));
	}

	private void drawResultGlow(float centerX, float centerY, int rgb, long now) {
		// A sine with a period of about 4.4 s. The glow's alpha runs 0.18 to 0.30 and is scaled by
		// the canvas opacity, so it fades with the canvas.
		float pulse = (float) (0.5 + 0.5 * Math.sin(now / 700.0));
		PoseStack pose = this.canvas.pose();
		this.glows.drawGlows(pose, List.of(
				new BoardDrawing.Glow(centerX, centerY, RESULT_GLOW_RADIUS, rgb, (0.18f + 0.12f * pulse) * this.canvas.opacity(), "result")
		));
	}

	/** The objective's colour, else the theme's, else white. */
	private static int resultColour(ItemStack result) {
		CrystalData data = CrystalData.read(result);
		// An objective without a colour falls back to the theme's colour, then to white.
		return data.getObjective().getColor(0f).or(() -> data.getTheme().getColor()).orElse(0xFFFFFF);
	}

	/** Takes the result with an empty cursor or with shift; clicking an empty result shakes it. */
	private void take(boolean shift) {
		CrystalWorkbenchContainer bench = this.bench();
		ItemStack result = bench.getModifyResult();
		// With something on the cursor and no shift, clicking a non-empty result does nothing.
		// With shift, or an empty cursor, the click goes through the vanilla slot path, then
		// bursts and flashes.
		if (!result.m_41619_() && (shift || bench.m_142621_().m_41619_())) {
			this.screen.clickSlotLikeVanilla(bench.getModifyResultSlot(), shift);
			this.burst(16, 55f);
			this.screen.effects().flash(RESULT_ID, this.input.now());
		} else if (result.m_41619_()) {
			this.screen.effects().shake(RESULT_ID, this.input.now());
		}
	}

	/** A particle burst from the result slot in the result's colours. */
	private void burst(int count, float speed) {
		// Fixed burst origin on the result slot area. Its colour comes from `seenResult`, the
		// result tracked at the last frame.
		float centerX = 130f;
		float centerY = 55f;
		int colour = this.seenResult.m_41619_() ? 0xFFFFFF : resultColour(this.seenResult);
		// Three particle colours: the result's colour, white, and a half mix of the two.
		this.screen.effects().burst(centerX, centerY, count, new int[]{colour, 0xFFFFFF, ColorUtil.mixRgb(colour, 0xFFFFFF, 0.5f)}, speed, 450L, 60f, false);
	}

	// ---------------------------------------------------------------------------------------------
	// The modifier dock

	private void drawModifierDock(ItemStack crystal, ItemStack result, long now) {
		// The dock shows the result's modifiers when there is a result, else the crystal's.
		ItemStack shown = result.m_41619_() ? crystal : result;
		// The dock is rebuilt only when the shown stack differs from the stored copy, so its tiles
		// keep their state across frames.
		if (this.dockBuiltFrom == null || !ItemStack.m_41728_(this.dockBuiltFrom, shown)) {
			this.dockBuiltFrom = shown.m_41777_();
			// The crystal is passed as the "before" stack, so gains are counted against the
			// unmodified crystal.
			this.dock.setStacks(modifierStacks(crystal, shown));
		}
		// The empty text tells apart no crystal and a crystal with nothing on it.
		this.dock.draw(8f, 99f, 160f, now,
				crystal.m_41619_() ? "No crystal yet" : "No modifiers yet");
	}

	/** The shown crystal's modifiers, each with how many it gained over {@code before}. */
	private static List<CanvasModifierDock.Stack> modifierStacks(ItemStack before, ItemStack shown) {
		// An empty shown stack means no crystal and no result, so the dock is empty.
		if (shown.m_41619_()) return List.of();
		// The same modifier can appear in several stacks; they merge into one total.
		Map<String, Integer> beforeCounts = countModifiers(before);
		// Linked maps keep modifiers in the order they first appear on the crystal.
		Map<String, VaultModifier<?>> modifiers = new LinkedHashMap<>();
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (VaultModifierStack stack : CrystalData.read(shown).getModifiers()) {
			String id = stack.getModifier().getId().toString();
			modifiers.putIfAbsent(id, stack.getModifier());
			// Example: a result holding X in stacks of 2 and 1 shows one tile of 3. If the crystal
			// had 2 of X, its added count is 1.
			counts.merge(id, stack.getSize(), Integer::sum);
		}
		List<CanvasModifierDock.Stack> stacks = new ArrayList<>();
		counts.forEach((modifierId, count) -> {
			VaultModifier<?> modifier = modifiers.get(modifierId);
			// Modifiers without an icon get no tile.
			if (modifier.getIcon().isEmpty()) return;
			// Clamped at 0, so a modifier the result has fewer of than the crystal never shows a
			// negative gain.
			int added = Math.max(0, count - beforeCounts.getOrDefault(modifierId, 0));
			// When there is no result the shown stack is the crystal itself, so nothing is marked
			// as gained.
			stacks.add(CanvasModifierDock.Stack.of(modifier, count, before == shown ? 0 : added));
		});
		return stacks;
	}

	/**
	 * Counts per modifier id string, summing repeated stacks. An empty crystal gives an empty map,
	 * so every shown modifier counts as fully added.
	 */
	private static Map<String, Integer> countModifiers(ItemStack crystal) {
		Map<String, Integer> counts = new HashMap<>();
		if (crystal.m_41619_()) return counts;
		for (VaultModifierStack stack : CrystalData.read(crystal).getModifiers()) {
			counts.merge(stack.getModifier().getId().toString(), stack.getSize(), Integer::sum);
		}
		return counts;
	}

	// ---------------------------------------------------------------------------------------------
	// The panel

	/**
	 * Summary box, list label, capacity bar, then the add list. Everything under the summary
	 * springs to follow its height.
	 */
	private void drawPanel(CrystalWorkbenchPreview.Report report, ItemStack crystal, ItemStack result, long now) {
		CrystalData shown = shownData(crystal, result);
		// The summary returns its bottom edge, and the panel below is laid out from that.
		float summaryBottom = this.summary.draw(187f, 8f, 146f, shown, report.cursesAdded(), now);

		// Eased into place under the summary.
		float labelY = Math.round(this.input.spring("crystal:labelY", summaryBottom + 6f, 16f));
		float barY = labelY + 10f;
		float splitY = barY + 9f + 3f;
		float splitBottom = 232f;

		List<ItemStack> rows = this.bench().getListRows();
		this.drawHeader(report, crystal, labelY, now);
		// The highlighted row is the one hovered in the list or on the bar, and both share it.
		// While a row is being dragged it is -1, so nothing is highlighted.
		int linked = this.list.isDragging() ? -1
				: Math.max(CanvasPlanList.rowOf(this.input.hoverId(), "row:"),
						CanvasPlanList.rowOf(this.input.hoverId(), SEGMENT_PREFIX));
		this.drawCapacityBar(report, crystal, rows, barY, linked, now);
		this.list.draw(188f, splitY, 144f, splitBottom - splitY,
				this.planRows(report, rows, now), linked,
				"Shift-click or drop catalysts and inscriptions here", this.listActions(), now);
	}

	/** The list label, and the curse tally on the right while curses are being added. */
	private void drawHeader(CrystalWorkbenchPreview.Report report, ItemStack crystal, float y, long now) {
		// The header reads as a count once anything is queued, else it names what the list takes.
		int count = this.bench().getWorkspace().itemsInList();
		float x = 188f;
		this.canvas.text(count > 0 ? count + " to add" : "Catalysts, Inscriptions", x, y, LIST_TITLE_RGB, false);

		int curses = report.cursesAdded();
		if (curses > 0) {
			// The tally pops whenever the curse count changes.
			String label = "\u2620 " + curses + "  -" + CrystalSummaryBox.clock(curses * 150);
			float width = this.canvas.textWidth(label);
			float pulse = this.input.pulseProgress(SKULL_KEY, 360L);
			// Each curse change starts the skull pulse. The label scales from 1.8 down to 1 with
			// ease-out-back, so it overshoots slightly before settling.
			float scale = pulse >= 0f ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pulse), 1.8f, 1f) : 1f;
			PoseStack pose = this.canvas.pose();
			pose.m_85836_();
			// The pose moves to the label's centre, right-aligned to the panel's edge, so scaling
			// grows it around its middle. Push and pop keep the scale off later drawing.
			pose.m_85837_(x + 144f - width / 2f, y + 4f, 0);
			pose.m_85841_(scale, scale, 1f);
			this.canvas.text(label, -width / 2f, -4f, 0x7A4A1E, false);
			pose.m_85849_();

			// The header only gets a hit region while curses are being added, sharing the bar's
			// capacity tooltip.
			this.input.hit(this.canvas, HEADER_ID, x, y - 1f, 144f, 10f)
					.tooltip(() -> capacityTooltip(report, crystal));
		}
	}

	private void drawCapacityBar(CrystalWorkbenchPreview.Report report, ItemStack crystal, List<ItemStack> rows, float y, int linked, long now) {
		float x = 188f;
		float width = 144f;
		float height = 9f;
		boolean over = report.cursesAdded() > 0;
		// One shared track look for every capacity bar, tinted while curses are being added.
		CanvasCapacityBar.track(this.canvas, x, y, width, height, over ? 0x9C6E3B : 0);
		// The hit region is registered before the early return, so the bar's tooltip also explains
		// a missing crystal or missing capacity.
		this.input.hit(this.canvas, BAR_ID, x, y, width, height).tooltip(() -> capacityTooltip(report, crystal));

		// The array holds the crystal's volume first, then the capacity already used.
		Optional<int[]> capacity = capacityOf(crystal);
		if (crystal.m_41619_() || capacity.isEmpty()) {
			if (!crystal.m_41619_()) this.canvas.textCentered("No capacity", x + width / 2f, y + 1f, 0xAAAAAA, false);
			return;
		}

		int volume = capacity.get()[0];
		int usedBefore = capacity.get()[1];
		float innerX = x + 1f;
		float innerY = y + 1f;
		float innerWidth = width - 2f;
		float innerHeight = height - 2f;

		// Grey for what the crystal already holds, then one segment per applied row; both ends spring.
		if (usedBefore > 0) {
			// Used capacity is clamped to the volume so the grey part never overruns the bar.
			CanvasCapacityBar.segment(this.canvas, 0x8B8B8B, innerX,
					CanvasCapacityBar.edge(Math.min(usedBefore, volume), volume, innerX, innerWidth),
					innerY, innerHeight, false, false, x);
		}
		// The cursor walks through capacity in list order; rows applying nothing are skipped and
		// move it nowhere. Example: volume 20 with 5 used; row 0 applying 3 of size 2 spans 5 to
		// 11, and row 1 applying 4 of size 3 spans 11 to 23, clamped at 20.
		int cursor = usedBefore;
		for (int index = 0; index < rows.size(); index++) {
			CrystalWorkbenchPreview.RowState state = report.row(index, rows.get(index).m_41613_(), 0);
			if (state.applied() <= 0) continue;
			int size = state.sizeEach() * state.applied();
			float targetFrom = CanvasCapacityBar.edge(Math.min(cursor, volume), volume, innerX, innerWidth);
			float targetTo = CanvasCapacityBar.edge(Math.min(cursor + size, volume), volume, innerX, innerWidth);
			cursor += size;

			// Springs are keyed by the row's item and tags rather than its index, so reordering
			// the list slides segments to their new places.
			String key = rowKey(rows.get(index));
			// Rounded to whole pixels so the colour segments and the white guidelines agree EXACTLY
			// while the spring settles: a fractional boundary would flash a 1px seam for a frame.
			float from = Math.round(this.input.spring("seg:from:" + key, targetFrom, 14f));
			float to = Math.round(this.input.spring("seg:to:" + key, targetTo, 14f));
			// A segment that lies wholly past the volume collapses to nothing and gets no drawing
			// or hit region.
			if (to <= from) continue;
			boolean lit = index == linked;
			CanvasCapacityBar.segment(this.canvas, rowColour(rows.get(index)), from, to, innerY, innerHeight, lit, true, x);
			// The linked segment gets white lines above and below.
			if (lit) {
				this.canvas.fill(from, y - 1f, to - from, 1f, 0xFFFFFF);
				this.canvas.fill(from, y + height, to - from, 1f, 0xFFFFFF);
			}
			int row = index;
			// Clicking a segment jumps the list to its row; right-clicking takes from that row,
			// the whole stack with shift.
			this.input.hit(this.canvas, SEGMENT_PREFIX + index, from, y, to - from, height)
					.onClick(() -> this.list.find(row))
					.onRightClick(() -> this.takeOut(row, Screen.m_96638_()));
		}

		if (over) {
			// The curse glow swings with a period of about 3.1 s over the whole inner bar, on top
			// of the segments.
			float glow = CURSE_GLOW_BASE + CURSE_GLOW_SWING * (float) Math.sin(now / 500.0);
			this.canvas.fill(innerX, innerY, innerWidth, innerHeight, 0x9C6E3B, glow);
		}
	}

	/**
	 * Empty when there is no crystal, when its properties are not capacity properties, or when it
	 * has no volume. Otherwise returns volume and used size.
	 */
	private static Optional<int[]> capacityOf(ItemStack crystal) {
		if (crystal.m_41619_()) return Optional.empty();
		CrystalData data = CrystalData.read(crystal);
		if (!(data.getProperties() instanceof CapacityCrystalProperties capacity) || capacity.getVolume().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new int[]{capacity.getVolume().get(), capacity.getSize()});
	}

	private List<Component> capacityTooltip(CrystalWorkbenchPreview.Report report, ItemStack crystal) {
		List<Component> lines = new ArrayList<>();
		Optional<int[]> capacity = capacityOf(crystal);
		if (crystal.m_41619_() || capacity.isEmpty()) {
			lines.add(new TextComponent("Capacity"));
			lines.add(CrystalWorkbenchScreen.colored(crystal.m_41619_() ? "Insert a crystal" : "This crystal has no capacity", 0xAAAAAA));
			return lines;
		}
		int volume = capacity.get()[0];
		int usedBefore = capacity.get()[1];
		List<ItemStack> rows = this.bench().getListRows();
		// Only what each row actually applies counts toward "after".
		int adding = 0;
		for (int index = 0; index < rows.size(); index++) {
			CrystalWorkbenchPreview.RowState state = report.row(index, rows.get(index).m_41613_(), 0);
			adding += state.applied() * state.sizeEach();
		}
		int usedAfter = usedBefore + adding;
		lines.add(new TextComponent("Capacity: ")
				.m_7220_(CrystalWorkbenchScreen.colored(usedAfter + " / " + volume, usedAfter > volume ? 0xFF5555 : CAPACITY_TEXT_RGB)));
		if (usedBefore > 0) {
			lines.add(CrystalWorkbenchScreen.colored("Grey: " + usedBefore + " already on the crystal", 0xAAAAAA));
		}
		// Free space is clamped at 0 once the list overruns the volume.
		lines.add(CrystalWorkbenchScreen.colored(Math.max(0, volume - usedAfter) + " free once these go on", 0xAAAAAA));

		int curses = report.cursesAdded();
		if (curses > 0) {
			// Spell out the curse penalty.
			lines.add(TextComponent.f_131282_);
			lines.add(CrystalWorkbenchScreen.colored("Full: each catalyst or inscription past capacity adds a curse", 0xC08A4E));
			lines.add(CrystalWorkbenchScreen.colored("\u2620 " + curses + (curses == 1 ? " curse" : " curses")
					+ ", -2:30 vault time each", 0xC08A4E));
			lines.add(CrystalWorkbenchScreen.colored("10% Rotten chance per curse", 0xC08A4E));
		}
		return lines;
	}

	// ---------------------------------------------------------------------------------------------
	// The add list

	private List<CanvasPlanList.Row> planRows(CrystalWorkbenchPreview.Report report, List<ItemStack> rows, long now) {
		boolean hasCrystal = !this.bench().getCrystal().m_41619_();
		List<CanvasPlanList.Row> shown = new ArrayList<>(rows.size());
		Map<String, Integer> counts = new HashMap<>();
		for (int index = 0; index < rows.size(); index++) {
			ItemStack stack = rows.get(index);
			String key = rowKey(stack);
			counts.put(key, stack.m_41613_());

			// A row key not seen last frame, after the first frame, is stamped as newly added. A
			// known key whose count changed pulses its count instead.
			Integer seenCount = this.seenRowCounts.get(key);
			if (seenCount == null && !this.firstFrame) this.rowAddedAt.put(key, now);
			else if (seenCount != null && seenCount != stack.m_41613_()) this.input.pulse("plancount:" + key);

			int sizeEach = CrystalWorkbenchPreview.sizeOf(stack);
			// Each row's state comes from the report by index, count and per-item size.
			CrystalWorkbenchPreview.RowState state = report.row(index, stack.m_41613_(), sizeEach);
			// Both states need a crystal. A row is blocked when fewer apply than it holds, and
			// cursed when any of it goes past capacity.
			boolean blocked = hasCrystal && state.applied() < stack.m_41613_();
			boolean cursed = hasCrystal && state.cursed() > 0;
			int colour = rowColour(stack);
			// The count reads "applied/total" once a row stops short, so a cut-off stack is
			// legible WITHOUT hovering; fully applied it's just "Nx".
			String countText = (blocked ? state.applied() + "/" + stack.m_41613_() : String.valueOf(stack.m_41613_())) + "x";
			int sizeRgb = blocked ? 0xFF5555 : (cursed ? 0xC08A4E : CAPACITY_TEXT_RGB);
			// One curse shows a bare skull; two or more add the number, as in "☠2".
			String mark = cursed ? "\u2620" + (state.cursed() > 1 ? state.cursed() : "") : "";
			// An amber underline on rows costing curses, a red one once any stays in the station.
			int underline = blocked ? 0xFF5555 : cursed ? 0x9C6E3B : -1;
			shown.add(new CanvasPlanList.Row(
					stack, colour,
					rowTitle(stack), colour,
					mark, 0xC08A4E,
					countText, blocked ? 0xFF5555 : 0xAAAAAA,
					String.valueOf(sizeEach * stack.m_41613_()), sizeRgb,
					underline,
					this.rowAddedAt.getOrDefault(key, -1L), "plancount:" + key
			));
		}
		// The map is swapped wholesale, so a removed row forgets its count and counts as new if it
		// comes back.
		this.seenRowCounts.clear();
		this.seenRowCounts.putAll(counts);
		return shown;
	}

	private static String rowKey(ItemStack stack) {
		// Registry name plus the tag text. Two list stacks of the same item and tags share a key,
		// and an untagged stack ends in "null".
		return Objects.toString(stack.m_41720_().getRegistryName()) + Objects.toString(stack.m_41783_());
	}

	private static String rowTitle(ItemStack stack) {
		// Catalysts are titled by their modifiers' names, inscriptions by their rooms' names.
		// Either falls back to the item name when the list comes up empty.
		if (stack.m_41720_() instanceof InfusedCatalystItem) {
			List<String> names = new ArrayList<>();
			for (ResourceLocationName modifier : catalystModifiers(stack)) names.add(modifier.name());
			if (!names.isEmpty()) return String.join(", ", names);
		}
		if (stack.m_41720_() instanceof InscriptionItem) {
			InscriptionData data = InscriptionData.from(stack);
			List<String> rooms = new ArrayList<>();
			data.getEntries().forEach(entry -> rooms.add(entry.toRoomEntry().getName().getString()));
			if (!rooms.isEmpty()) return String.join(", ", rooms);
		}
		return stack.m_41786_().getString();
	}

	/**
	 * A modifier's display name and text colour, as read by `catalystModifiers`.
	 */
	private record ResourceLocationName(String name, int colour) {}

	private static List<ResourceLocationName> catalystModifiers(ItemStack stack) {
		List<ResourceLocationName> names = new ArrayList<>();
		// Ids the registry doesn't know are skipped, and the "the_vault:challenge_stack" modifier
		// is left out of names and colours.
		InfusedCatalystItem.getModifiers(stack).forEach(id -> VaultModifierRegistry.getOpt(id)
				.filter(modifier -> !"the_vault:challenge_stack".equals(modifier.getId().toString()))
				.ifPresent(modifier -> names.add(new ResourceLocationName(modifier.getDisplayName(), modifier.getDisplayTextColor().m_131265_()))));
		return names;
	}

	/**
	 * A catalyst takes its first listed modifier's colour, an inscription its own colour.
	 */
	private static int rowColour(ItemStack stack) {
		if (stack.m_41720_() instanceof InfusedCatalystItem) {
			List<ResourceLocationName> modifiers = catalystModifiers(stack);
			if (!modifiers.isEmpty()) return modifiers.get(0).colour();
		}
		if (stack.m_41720_() instanceof InscriptionItem) {
			return InscriptionItem.getColor(stack);
		}
		// Anything else takes its name's colour.
		return nameColour(stack);
	}

	private CanvasPlanList.Actions listActions() {
		// Every action that changes the list is applied to the local container first and then sent
		// with the same arguments. The screen shows the change without waiting for the server.
		return new CanvasPlanList.Actions() {
			@Override
			public void click(int row) {
				CrystalWorkbenchContainer bench = CrystalModifyTab.this.bench();
				// With something on the cursor a click drops it into the list; with shift it takes
				// the whole row; otherwise it picks the row up.
				if (!bench.m_142621_().m_41619_()) {
					this.dropCarried();
				} else if (Screen.m_96638_()) {
					CrystalModifyTab.this.takeOut(row, true);
				} else {
					// Applied locally at once, then sent to the server.
					bench.pickUpFromList(row);
					ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.pickUpFromList(row));
				}
			}

			@Override
			public void rightClick(int row) {
				CrystalModifyTab.this.takeOut(row, Screen.m_96638_());
			}

			@Override
			public void move(int from, int to) {
				// Moves the row from one index to the other, locally and then on the server.
				CrystalModifyTab.this.bench().moveListRow(from, to);
				ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.moveListRow(from, to));
			}

			@Override
			public void dropCarried() {
				CrystalWorkbenchContainer bench = CrystalModifyTab.this.bench();
				ItemStack carried = bench.m_142621_();
				// Nothing is sent unless the cursor holds something the list accepts. A refusal
				// shakes the list and shows its message.
				if (carried.m_41619_() || !CrystalModifyTab.this.acceptIntoList(carried)) return;
				bench.dropCarriedIntoList();
				ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.dropCarriedIntoList());
			}

			@Override
			public boolean holdingSomething() {
				return !CrystalModifyTab.this.bench().m_142621_().m_41619_();
			}
		};
	}

	/** Takes from the list into an empty cursor; does nothing while the cursor holds something. */
	private void takeOut(int row, boolean wholeStack) {
		// With a non-empty cursor nothing happens and nothing is sent. Otherwise the container
		// takes from the row, the whole stack or one, then the server is told.
		CrystalWorkbenchContainer bench = this.bench();
		if (!bench.m_142621_().m_41619_()) return;
		bench.takeOutOfList(row, wholeStack);
		ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.takeOutOfList(row, wholeStack));
	}

	/** False, with a shake and a message, when the list refuses the item. */
	private boolean acceptIntoList(ItemStack stack) {
		// An empty refusal means the list accepts the stack.
		Optional<CrystalWorkbenchWorkspace.ListRefusal> refusal = this.bench().getWorkspace().listRefusal(stack);
		if (refusal.isEmpty()) return true;
		// The same pop-and-message vocabulary the socket refusals use, anchored where the add list starts.
		this.list.shake();
		// The message pops at a fixed x, just below the top of the list.
		this.screen.refusePop(refusalText(refusal.get()), 260f, this.list.listY() + 8f);
		return false;
	}

	private static String refusalText(CrystalWorkbenchWorkspace.ListRefusal refusal) {
		return switch (refusal) {
			case NOT_A_LIST_ITEM -> "Catalysts and inscriptions go here";
			case SUPER_CATALYST -> "Super catalysts go on your Personal Vault";
			case SUPER_INSCRIPTION -> "Super inscriptions go on your Personal Vault";
			case LIST_FULL -> "The list holds 100 at most";
		};
	}

	// ---------------------------------------------------------------------------------------------
	// Slot clicks

	/**
	 * Vetoes clicks the slot would refuse, with a shake and a message.
	 */
	boolean refusesClick(Slot slot, ClickType type) {
		CrystalWorkbenchContainer bench = this.bench();
		ItemStack carried = bench.m_142621_();
		long now = this.input.now();

		// Socket slots run from 37 up to the first list slot. Only placing a carried item is
		// checked; shift-clicks out of a socket pass.
		if (slot.f_40219_ >= 37
				&& slot.f_40219_ < CrystalWorkbenchContainer.FIRST_LIST_SLOT_INDEX
				&& !carried.m_41619_() && type != ClickType.QUICK_MOVE) {
			// The socket is found from the slot index, the inverse of the 37-plus-ordinal mapping.
			CrystalWorkbenchWorkspace.Socket socket = CrystalWorkbenchWorkspace.Socket.values()[slot.f_40219_ - 37];
			if (!socket.accepts(carried)) {
				// Shake the socket that refused.
				this.screen.effects().shake(socketKey(socket), now);
				// The message pops centred over the slot, 4 px above it.
				this.screen.refusePop(socket.displayName() + " only", slot.f_40220_ + 8, slot.f_40221_ - 4);
				return true;
			}
		} else if (slot.f_40219_ == 36
				&& !carried.m_41619_() && type != ClickType.QUICK_MOVE) {
			String reason = crystalRefusal(carried);
			if (reason != null) {
				this.screen.effects().shake("slot:crystal", now);
				this.screen.refusePop(reason, slot.f_40220_ + 8, slot.f_40221_ - 4);
				return true;
			}
		} else if (slot.f_40219_ < 36
				&& type == ClickType.QUICK_MOVE && slot.m_6657_()) {
			ItemStack moving = slot.m_7993_();
			if (CrystalWorkbenchWorkspace.isCrystal(moving)) {
				String reason = crystalRefusal(moving);
				if (reason != null) {
					this.screen.refusePop(reason, slot.f_40220_ + 8, slot.f_40221_ - 4);
					return true;
				}
			}
			if (CrystalWorkbenchWorkspace.isListItem(moving)) return !this.acceptIntoList(moving);
		}
		return false;
	}

	@Nullable
	private static String crystalRefusal(ItemStack stack) {
		// Anything that isn't a crystal is refused first; a crystal the container won't modify
		// gets its own message.
		if (!CrystalWorkbenchWorkspace.isCrystal(stack)) return "Vault Crystals only";
		if (!CrystalWorkbenchContainer.isModifiableCrystal(stack)) return "This crystal can't be changed";
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Tooltips

	/** Returns true when this tab took care of the tooltip. */
	boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY) {
		// While a row is dragged, returning true without drawing suppresses every tooltip.
		if (this.list.isDragging()) return true;
		String hoverId = this.input.hoverId();
		CrystalWorkbenchContainer bench = this.bench();

		if (RESULT_ID.equals(hoverId)) {
			this.renderResultTooltip(poseStack, mouseX, mouseY);
			return true;
		}
		// A hovered list row and a hovered bar segment give the same row tooltip, with a different
		// last hint.
		int row = Math.max(CanvasPlanList.rowOf(hoverId, "row:"), CanvasPlanList.rowOf(hoverId, SEGMENT_PREFIX));
		List<ItemStack> rows = bench.getListRows();
		if (row >= 0 && row < rows.size()) {
			this.screen.renderItemTooltip(poseStack, rows.get(row), this.rowTooltipLines(row, rows.get(row), hoverId.startsWith(SEGMENT_PREFIX)), mouseX, mouseY);
			return true;
		}
		Slot slot = this.screen.hovered();
		if (slot != null && slot.m_6659_()) {
			if (slot.f_40219_ == 36) {
				if (slot.m_6657_()) {
					this.screen.renderItemTooltip(poseStack, slot.m_7993_(), List.of(
							TextComponent.f_131282_,
							CrystalWorkbenchScreen.colored("The crystal you are changing", 0x555555)
					), mouseX, mouseY);
				} else {
					this.screen.renderComponentTooltipLines(poseStack, this.wrapped(List.of(
							new TextComponent("Vault Crystal"),
							CrystalWorkbenchScreen.colored("Insert the crystal you want to change", 0xAAAAAA)
					)), mouseX, mouseY);
				}
			} else if (slot.f_40219_ >= 37 && slot.f_40219_ < CrystalWorkbenchContainer.FIRST_LIST_SLOT_INDEX) {
				CrystalWorkbenchWorkspace.Socket socket = CrystalWorkbenchWorkspace.Socket.values()[slot.f_40219_ - 37];
				if (!slot.m_6657_()) {
					this.screen.renderComponentTooltipLines(poseStack, this.wrapped(List.of(
							new TextComponent(socket.displayName()),
							CrystalWorkbenchScreen.colored(EMPTY_SOCKET_TEXT.get(socket), 0xAAAAAA)
					)), mouseX, mouseY);
				} else {
					this.screen.renderItemTooltip(poseStack, slot.m_7993_(), this.socketLines(socket, slot.m_7993_()), mouseX, mouseY);
				}
			} else {
				// Any other slot returns false, leaving its tooltip to the screen.
				return false;
			}
			return true;
		}
		return false;
	}

	/** Wraps each line to 190 px, keeping its colour. */
	private List<Component> wrapped(List<Component> lines) {
		List<Component> wrapped = new ArrayList<>();
		for (Component line : lines) {
			// The colour comes from the line's own style only, since the line is flattened to
			// plain text before wrapping.
			int rgb = line.m_7383_().m_131135_() == null ? 0xFFFFFF : line.m_7383_().m_131135_().m_131265_();
			for (String part : this.canvas.wrap(line.getString(), 190)) wrapped.add(CrystalWorkbenchScreen.colored(part, rgb));
		}
		return wrapped;
	}

	// The lines added under a filled socket's item tooltip.
	private List<Component> socketLines(CrystalWorkbenchWorkspace.Socket socket, ItemStack item) {
		List<Component> lines = new ArrayList<>();
		lines.add(TextComponent.f_131282_);
		// A refused socket shows the report's reason in red, wrapped. Otherwise it says the item
		// goes on when the crystal is taken.
		CrystalWorkbenchPreview.SocketState state = this.bench().getReport().socket(socket);
		if (!this.bench().getCrystal().m_41619_() && state.filled() && !state.applies()) {
			lines.addAll(this.wrapped(List.of(CrystalWorkbenchScreen.colored(state.reason(), 0xFF5555))));
			lines.add(CrystalWorkbenchScreen.colored("It stays in the socket", 0x555555));
		} else {
			lines.add(CrystalWorkbenchScreen.colored("Goes on when you take the crystal", 0xAAAAAA));
		}
		// A stacked socket item only uses one per crystal, so larger stacks say so.
		if (item.m_41613_() > 1) {
			lines.add(CrystalWorkbenchScreen.colored(item.m_41613_() + " here, one goes on each crystal", 0xAAAAAA));
		}
		lines.add(CrystalWorkbenchScreen.colored("Shift-click: back to your inventory", 0x555555));
		return lines;
	}

	private List<Component> rowTooltipLines(int row, ItemStack stack, boolean segment) {
		List<Component> lines = new ArrayList<>();
		// The row's state is read with its count and per-item size, the same inputs `planRows`
		// uses.
		CrystalWorkbenchPreview.RowState state = this.bench().getReport().row(row, stack.m_41613_(), CrystalWorkbenchPreview.sizeOf(stack));
		lines.add(TextComponent.f_131282_);
		lines.add(CrystalWorkbenchScreen.colored(stack.m_41613_() + "x", 0xFFFFFF)
				.m_7220_(CrystalWorkbenchScreen.colored(" on the list, ", 0xAAAAAA))
				.m_7220_(CrystalWorkbenchScreen.colored(CrystalWorkbenchPreview.sizeOf(stack) * stack.m_41613_() + " capacity", CAPACITY_TEXT_RGB)));
		boolean hasCrystal = !this.bench().getCrystal().m_41619_();
		if (hasCrystal && state.cursed() > 0) {
			lines.add(CrystalWorkbenchScreen.colored("\u2620 " + state.cursed() + " of them go past capacity: +"
					+ state.cursed() + (state.cursed() == 1 ? " curse" : " curses") + ", -"
					+ CrystalSummaryBox.clock(state.cursed() * 150), 0xC08A4E));
		}
		if (hasCrystal && state.applied() < stack.m_41613_()) {
			// When the report gives no reason, the line counts the items left over, for example "2
			// won't go on" for 3 applied of 5.
			String reason = state.reason().isEmpty() ? (stack.m_41613_() - state.applied()) + " won't go on" : state.reason();
			lines.add(CrystalWorkbenchScreen.colored(reason + ", they stay here", 0xFF5555));
		}
		lines.add(CrystalWorkbenchScreen.colored(segment ? "Click: find it in the list" : "Drag to change the order", 0x555555));
		lines.add(CrystalWorkbenchScreen.colored("Right-click: one back, Shift: all back", 0x555555));
		return lines;
	}

	private void renderResultTooltip(PoseStack poseStack, int mouseX, int mouseY) {
		CrystalWorkbenchContainer bench = this.bench();
		ItemStack result = bench.getModifyResult();
		// Three cases: no crystal, a crystal with nothing to change, and a real result with its
		// penalties listed.
		if (bench.getCrystal().m_41619_()) {
			this.screen.renderComponentTooltipLines(poseStack, List.of(new TextComponent("Result"), CrystalWorkbenchScreen.colored("Insert a Vault Crystal first", 0xAAAAAA)), mouseX, mouseY);
			return;
		}
		if (result.m_41619_()) {
			this.screen.renderComponentTooltipLines(poseStack, this.wrapped(List.of(
					new TextComponent("Nothing changes yet"),
					CrystalWorkbenchScreen.colored("Add a seal, augment, capstone, catalysts or inscriptions", 0xAAAAAA)
			)), mouseX, mouseY);
			return;
		}
		CrystalWorkbenchPreview.Report report = bench.getReport();
		List<Component> lines = new ArrayList<>();
		lines.add(TextComponent.f_131282_);
		lines.add(CrystalWorkbenchScreen.colored("Take it out to apply everything", 0xFFFF55));
		int curses = report.cursesAdded();
		if (curses > 0) {
			// The whole penalty is visible the moment you're about to take the crystal out.
			lines.add(CrystalWorkbenchScreen.colored("\u2620 " + curses + " over capacity: " + curses + (curses == 1 ? " curse" : " curses")
					+ ", -" + CrystalSummaryBox.clock(curses * 150), 0xC08A4E));
		}
		// Counts the list items the report says won't be applied, which stay behind in the
		// station.
		int stays = report.notApplied(bench.getListRows());
		if (stays > 0) lines.add(CrystalWorkbenchScreen.colored(stays + " won't go on and stay in the station", 0xAAAAAA));
		lines.add(CrystalWorkbenchScreen.colored("Shift-click: straight into your inventory", 0x555555));
		this.screen.renderItemTooltip(poseStack, result, lines, mouseX, mouseY);
	}
}
