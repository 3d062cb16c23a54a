/*
 * Draws one recipe tab of the crystal workbench screen: catalysts as buttons on fixed layout
 * spots, inscriptions as a grid seven slots wide, plus a large result slot and an info panel.
 * Recipes for the tab are loaded once into a field, and a display stack is cached per recipe id
 * and reused by icons, tooltips and the panel. Clicking a recipe stores its id string in
 * pickedKey, applies the pick to the client container and sends it to the server, and the result
 * slot then shows the container's craft-result stack. The panel, materials dock and tooltips each
 * describe the hovered recipe first and the picked one otherwise.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasButtonCount;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchCraft;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The CATALYSTS and INSCRIPTIONS tabs of the crystal workbench. Catalysts are shown as
 * buttons, inscriptions as a grid. Clicking a recipe PICKS it: the recipe's result
 * appears in the craft-result slot, and taking it from there crafts it.
 */
final class CrystalCraftTab implements CrystalWorkbenchCraftView {

	/**
	 * Hit id of the result slot, also used as the key for its shake and flash effects. Because it
	 * starts with BUTTON_PREFIX, hoveredRecipe strips it to "result" and searches for a recipe
	 * with that id string; with no match it returns null, and hoveredNeeds falls back to the pick.
	 */
	private static final String RESULT_ID = "craft:result";
	private static final String BUTTON_PREFIX = "craft:";
	/**
	 * roomRank and roomKind match inscription name colours exactly against these three values, and
	 * any other colour counts as unknown.
	 */
	private static final int RAW_ROOM_RGB = 0x2F96C8;
	private static final int CHALLENGE_ROOM_RGB = 0xF09E00;
	private static final int OMEGA_ROOM_RGB = 0x6AFF00;
	/**
	 * A picked grid slot gets a white 18x18 border, then a grey 16x16 fill inside it; the hover
	 * overlay reuses this white at half alpha.
	 */
	private static final int GRID_PICKED_RGB = 0xFFFFFF;
	private static final int GRID_PICKED_FILL_RGB = 0x8B8B8B;
	private static final float GRID_HOVER_ALPHA = 0.5F;
	/**
	 * Cut from the end of an inscription's name to get its room name, so "X Inscription" becomes
	 * "X".
	 */
	private static final String INSCRIPTION_SUFFIX = " Inscription";

	private final CrystalWorkbenchScreen screen;
	private final CrystalWorkbenchTab tab;
	private final OptionsCanvas canvas;
	private final OptionsInput input;
	private final OptionsWidgets widgets;

	/** Display stacks by recipe id, built once per recipe. */
	private final Map<ResourceLocation, ItemStack> displays = new HashMap<>();

	/** Loaded on first use and cached while non-empty. */
	private List<VaultForgeRecipe> recipes = List.of();

	/**
	 * The picked recipe's id string, compared with recipe.getId().toString(); it stays null until
	 * the player clicks a recipe, and is kept even when no loaded recipe matches it.
	 */
	@Nullable
	private String pickedKey;

	/**
	 * The widgets helper is built on the screen's own canvas and input, so its buttons share hover
	 * and hit testing with the grid and the result slot.
	 */
	CrystalCraftTab(CrystalWorkbenchScreen screen, CrystalWorkbenchTab tab) {
		this.screen = screen;
		this.tab = tab;
		this.canvas = screen.canvas();
		this.input = screen.input();
		this.widgets = new OptionsWidgets(canvas, input);
	}

	/**
	 * The inscriptions tab always uses the plain inscription item. The catalyst tab uses the first
	 * recipe's display stack, and the infused catalyst item while no recipes are loaded.
	 */
	ItemStack tabIcon() {
		if (this.tab == CrystalWorkbenchTab.INSCRIPTIONS) {
			return new ItemStack(ModItems.INSCRIPTION);
		}
		List<VaultForgeRecipe> shown = recipes();
		return shown.isEmpty() ? new ItemStack(ModItems.VAULT_CATALYST_INFUSED) : display(shown.get(0));
	}

	/**
	 * An empty list is never cached: each call retries clientRecipes until it returns something,
	 * and after that the list is never reloaded.
	 */
	private List<VaultForgeRecipe> recipes() {
		if (this.recipes.isEmpty()) {
			// Copied so that sorting does not touch the list clientRecipes returns. List.sort is
			// stable, so recipes keep their loaded order within each room group.
			List<VaultForgeRecipe> loaded = new ArrayList<>(CrystalWorkbenchCraft.clientRecipes(this.tab));
			if (this.tab == CrystalWorkbenchTab.INSCRIPTIONS) {
				// Group the inscriptions by room kind, read from the name colour.
				loaded.sort(Comparator.comparingInt(recipe -> roomRank(nameColour(display(recipe)))));
			}
			this.recipes = loaded;
		}
		return this.recipes;
	}

	/**
	 * Raw rooms rank 0, challenge rooms 1 and omega rooms 2, so the grid shows them in that order.
	 */
	private static int roomRank(int rgb) {
		if (rgb == RAW_ROOM_RGB) {
			return 0;
		}
		if (rgb == CHALLENGE_ROOM_RGB) {
			return 1;
		}
		if (rgb == OMEGA_ROOM_RGB) {
			return 2;
		}
		// Unknown colours sort last.
		return 3;
	}

	/**
	 * getDisplayOutput(0) runs once per recipe id, and the same stack is returned on every later
	 * call, so anything done to it shows wherever it is drawn.
	 */
	private ItemStack display(VaultForgeRecipe recipe) {
		return this.displays.computeIfAbsent(recipe.getId(), id -> {
			ItemStack display = recipe.getDisplayOutput(0);
			display.m_41749_("pool");
			return display;
		});
	}

	private CrystalWorkbenchContainer bench() {
		return this.screen.bench();
	}

	/**
	 * affordableTimes is clamped at 0, so a negative result reads as "none affordable"; callers
	 * test for a count above 0.
	 */
	private int affordable(VaultForgeRecipe recipe) {
		return Math.max(0, StationPayment.affordableTimes(bench().getPlayer(), bench(), recipe.getInputs()));
	}

	// ------------------------------------------------------------------ lifecycle

	@Override
	public void restartEnter() {
		// This does nothing without an earlier pick. select re-applies the pick to the client
		// container and sends it to the server again, which lets the result slot follow this tab
		// again.
		CrystalWorkbenchCraft craft = bench().getCraft();
		// Re-send the pick when the bench no longer has this tab selected but is showing it.
		if (this.pickedKey != null && craft.selectedTab() != this.tab && this.screen.bench().getTab() == this.tab) {
			this.select(this.pickedKey);
		}
	}

	// ------------------------------------------------------------------ materials dock

	@Override
	public List<ItemStack> dockInputs() {
		// On the inscriptions tab, only inscription pieces and coins are taken from every recipe,
		// plus all inputs of the shown recipe. On the catalyst tab, every input of every recipe is
		// taken. Duplicates are kept, so a stack appears once per recipe that uses it.
		List<ItemStack> inputs = new ArrayList<>();
		VaultForgeRecipe shown = this.shownRecipe();
		if (this.tab == CrystalWorkbenchTab.INSCRIPTIONS) {
			for (VaultForgeRecipe recipe : recipes()) {
				for (ItemStack input : recipe.getInputs()) {
					if (input.m_150930_(ModItems.INSCRIPTION_PIECE) || CrystalWorkbenchScreen.isCoin(input)) {
						inputs.add(input);
					}
				}
			}
			if (shown != null) {
				inputs.addAll(shown.getInputs());
			}
		} else {
			recipes().forEach(recipe -> inputs.addAll(recipe.getInputs()));
		}
		return inputs;
	}

	/**
	 * The needs of the hovered recipe, or of the picked one while the result slot is hovered.
	 */
	@Override
	public CanvasMaterialsDock.Needs hoveredNeeds() {
		// A hovered recipe button wins. Only when none is hovered and the result slot is, the
		// picked recipe is described instead.
		VaultForgeRecipe shown = this.hoveredRecipe();
		if (shown == null && RESULT_ID.equals(this.input.hoverId())) {
			shown = this.pickedRecipe();
		}
		return shown == null
				? CanvasMaterialsDock.Needs.NONE
				: CanvasMaterialsDock.Needs.of(display(shown).m_41786_().getString(), shown.getInputs());
	}

	@Nullable
	private VaultForgeRecipe hoveredRecipe() {
		// Recipe hit ids have the form "craft:<recipe id>". The prefix is removed and the recipes
		// are searched linearly by id string; any other hover id, or no hover, gives null.
		String hovered = this.input.hoverId();
		if (hovered == null || !hovered.startsWith(BUTTON_PREFIX)) {
			return null;
		}
		String key = hovered.substring(BUTTON_PREFIX.length());
		return recipes().stream().filter(recipe -> recipe.getId().toString().equals(key)).findFirst().orElse(null);
	}

	@Nullable
	private VaultForgeRecipe pickedRecipe() {
		if (this.pickedKey == null) {
			return null;
		}
		// This is a linear scan on every call, and it gives null when the stored key matches no
		// loaded recipe.
		return recipes().stream().filter(recipe -> recipe.getId().toString().equals(this.pickedKey)).findFirst().orElse(null);
	}

	/**
	 * The recipe the info box and the materials dock describe: the one under the mouse,
	 * otherwise the picked one.
	 */
	@Nullable
	private VaultForgeRecipe shownRecipe() {
		// Hovering another recipe temporarily replaces the pick in the panel and the dock; moving
		// the mouse away brings the pick back.
		VaultForgeRecipe hovered = this.hoveredRecipe();
		return hovered != null ? hovered : this.pickedRecipe();
	}

	// ------------------------------------------------------------------ draw

	@Override
	public void draw(long now) {
		// The recipe controls are drawn first, then the result slot, then the info panel.
		List<VaultForgeRecipe> shown = recipes();
		if (this.tab == CrystalWorkbenchTab.CATALYSTS) {
			// Catalysts sit on fixed spots from the layout; extra recipes are not drawn.
			for (int index = 0; index < shown.size() && index < CrystalWorkbenchLayout.CATALYST_SPOTS.length; index++) {
				int[] spot = CrystalWorkbenchLayout.CATALYST_SPOTS[index];
				// spot[0] is used directly as x, while spot[1] goes through
				// CrystalWorkbenchLayout.buttonY to get y.
				this.drawButton(shown.get(index), spot[0], CrystalWorkbenchLayout.buttonY(spot[1]), now);
			}
		} else {
			this.drawGrid(shown, now);
		}
		this.drawResult(now);
		this.drawPanel();
	}

	/** Each catalyst gets its own button with an affordable-count under it. */
	private void drawButton(VaultForgeRecipe recipe, float x, float y, long now) {
		// The same id serves as the button's hit id and shake key, and, with ":count" added, as
		// the id of the count label.
		String id = BUTTON_PREFIX + recipe.getId();
		int count = this.affordable(recipe);
		boolean picked = recipe.getId().toString().equals(this.pickedKey);
		// The shake offset moves the button only horizontally; y stays fixed.
		float shaken = x + this.screen.effects().shakeOffset(id, now);
		// The button is 20x20 and its icon is greyed when the count is 0. The tooltip supplier
		// captures the count computed in this frame.
		this.widgets.button(id, "", shaken, y, 20, 20)
				.selected(picked)
				.icon(this.display(recipe), IconLook.availableIf(count > 0))
				.onClick(() -> this.select(recipe.getId().toString()))
				.tooltip(() -> this.recipeTooltip(recipe, count))
				.draw();
		// x + 10 centres the count under the 20-wide button, and y + 21 puts it one pixel below
		// the button.
		CanvasButtonCount.draw(this.canvas, this.input, id + ":count", count, x + 10.0F, y + (float) 20 + 1.0F);
	}

	/**
	 * Inscriptions are many, so they are drawn as a grid of item slots, seven to a row.
	 */
	private void drawGrid(List<VaultForgeRecipe> shown, long now) {
		this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, 8.0F, 66.0F, 160.0F, 70.0F);
		for (int index = 0; index < shown.size(); index++) {
			VaultForgeRecipe recipe = shown.get(index);
			// Example: index 9 gives column 2 and row 1, so the slot sits at x = 11 + 2 * 22 = 55
			// and y = 69 + 1 * 22 = 91.
			int column = index % 7;
			int row = index / 7;
			float x = 11 + column * 22;
			float y = 69 + row * 22;
			String id = BUTTON_PREFIX + recipe.getId();
			int count = this.affordable(recipe);
			// The slot background starts one pixel up and left of the 16x16 item so that it frames
			// it.
			this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, x - 1.0F, y - 1.0F);
			if (recipe.getId().toString().equals(this.pickedKey)) {
				this.canvas.fill(x - 1.0F, y - 1.0F, 18.0F, 18.0F, GRID_PICKED_RGB);
				this.canvas.fill(x, y, 16.0F, 16.0F, GRID_PICKED_FILL_RGB);
			}
			this.canvas.item(this.display(recipe), x, y, 16.0F, IconLook.availableIf(count > 0));
			// The hover overlay is drawn after the item so that it tints the item instead of being
			// covered by it.
			if (this.input.isHovered(id)) {
				this.canvas.fill(x, y, 16.0F, 16.0F, GRID_PICKED_RGB, GRID_HOVER_ALPHA);
			}
			this.input.hit(this.canvas, id, x, y, 16.0F, 16.0F)
					.onClick(() -> this.select(recipe.getId().toString()))
					.tooltip(() -> this.recipeTooltip(recipe, count));
		}
	}

	// ------------------------------------------------------------------ recipe list

	private List<Component> recipeTooltip(VaultForgeRecipe recipe, int count) {
		// The tooltip is built in this order: name, modifier bullets for catalysts, size, a blank
		// line, cost lines, then the not-enough and click hints.
		List<Component> lines = new ArrayList<>();
		ItemStack shown = this.display(recipe);
		lines.add(shown.m_41786_().m_6881_());
		if (this.tab == CrystalWorkbenchTab.CATALYSTS) {
			for (VaultModifier<?> modifier : catalystModifiers(shown)) {
				lines.add(CrystalWorkbenchScreen.colored(" \u2022 ", 0xAAAAAA)
						.m_7220_(CrystalWorkbenchScreen.colored(modifier.getDisplayName(),
								modifier.getDisplayTextColor().m_131265_())));
			}
		}
		lines.add(CrystalWorkbenchScreen.colored("Size ", 0xAAAAAA)
				.m_7220_(CrystalWorkbenchScreen.colored(String.valueOf(sizeOf(shown)), 0xFFFFFF)));
		lines.add(TextComponent.f_131282_);
		// Each cost line is coloured by whether a single unit of that one input is affordable,
		// which is separate from the whole-recipe count.
		lines.addAll(StationCostLines.forInputs(recipe.getInputs(),
				input -> StationPayment.affordableTimes(this.bench().getPlayer(), this.bench(), List.of(input)) >= 1));
		if (count <= 0) {
			lines.add(CrystalWorkbenchScreen.colored("Not enough materials", 0xFF5555));
		}
		if (!recipe.getId().toString().equals(this.pickedKey)) {
			lines.add(CrystalWorkbenchScreen.colored("Click to pick", 0xAAAAAA));
		}
		return lines;
	}

	private static int sizeOf(ItemStack shown) {
		if (shown.m_41720_() instanceof InfusedCatalystItem) {
			// A catalyst with no stored size shows 10, and any other item also shows 10.
			return InfusedCatalystItem.getSize(shown).orElse(10);
		}
		return 10;
	}

	private static List<VaultModifier<?>> catalystModifiers(ItemStack shown) {
		List<VaultModifier<?>> modifiers = new ArrayList<>();
		// Modifier ids that the registry does not know are skipped without a line.
		InfusedCatalystItem.getModifiers(shown).forEach(id -> VaultModifierRegistry.getOpt(id).ifPresent(modifiers::add));
		return modifiers;
	}

	// ------------------------------------------------------------------ recipe selection

	private void select(String key) {
		// The pick is stored locally, applied to the client container, and sent to the server.
		// After that, the result slot's forge effect is started.
		this.pickedKey = key;
		this.bench().getCraft().select(this.bench().getPlayer(), this.tab, key);
		ModNetwork.sendToServer(ServerboundCrystalWorkbenchActionMessage.selectRecipe(this.tab, key));
		CanvasBigSlot.forge(this.input, RESULT_ID, true);
	}

	// ------------------------------------------------------------------ result

	/**
	 * Shows the bench's craft-result stack when this tab's pick is affordable; otherwise the
	 * slot is empty and shows a greyed icon of the pick, or a placeholder when nothing is picked.
	 */
	private void drawResult(long now) {
		CrystalWorkbenchContainer bench = this.bench();
		VaultForgeRecipe picked = this.pickedRecipe();
		// The result stack is used only when the container's craft belongs to this tab and a pick
		// exists, so a result picked on another tab is not shown here.
		boolean mine = bench.getCraft().selectedTab() == this.tab && picked != null;
		ItemStack ready = mine ? bench.getCraftResultSlot().m_7993_() : ItemStack.f_41583_;
		boolean affordable = picked != null && this.affordable(picked) > 0;
		// A result is shown only when the pick is affordable; otherwise the slot stays empty and
		// draws a greyscale icon of the pick.
		ItemStack shown = affordable ? ready : ItemStack.f_41583_;
		float shake = this.screen.effects().shakeOffset(RESULT_ID, now);
		CanvasBigSlot.EmptyIcon empty = picked == null
				? this.ghost()
				: (canvas, x, y, size, time) -> canvas.item(this.display(picked), x, y, size, IconLook.GREYSCALE);
		CanvasBigSlot.draw(this.canvas, this.input, RESULT_ID, 70.0F, 21.0F,
				shake, shown, picked != null, empty)
				.onClick(() -> this.take(Screen.m_96638_(), affordable));
	}

	private CanvasBigSlot.EmptyIcon ghost() {
		return CanvasBigSlot.atlasIcon(this.tab == CrystalWorkbenchTab.INSCRIPTIONS
				? ScreenTextures.INSCRIPTION_NO_ITEM
				: ScreenTextures.CATALYST_NO_ITEM);
	}

	/**
	 * Taking the result goes through the vanilla slot click, so the container does the crafting;
	 * without a pick or without the materials the slot shakes instead.
	 */
	private void take(boolean shift, boolean affordable) {
		// Both refusals shake the slot, but only a pick without enough materials also shows the
		// refusal popup.
		long now = this.input.now();
		if (this.pickedRecipe() == null) {
			this.screen.effects().shake(RESULT_ID, now);
			return;
		}
		if (!affordable) {
			this.screen.effects().shake(RESULT_ID, now);
			this.screen.refusePop("Not enough materials", 88.0F, 17.0F);
			return;
		}
		// The slot is clicked as in vanilla with the shift flag, and the slot flashes afterwards.
		this.screen.clickSlotLikeVanilla(this.bench().getCraftResultSlot(), shift);
		this.screen.effects().flash(RESULT_ID, now);
	}

	// ------------------------------------------------------------------ panel

	private void drawPanel() {
		VaultForgeRecipe recipe = this.shownRecipe();
		List<CrystalInfoBox.Line> lines = new ArrayList<>();
		// With nothing hovered or picked, the panel shows only a tab title and a hint.
		if (recipe == null) {
			boolean catalysts = this.tab == CrystalWorkbenchTab.CATALYSTS;
			lines.add(new CrystalInfoBox.Text(catalysts ? "Catalysts" : "Inscriptions", 0xFFFFFF));
			lines.add(new CrystalInfoBox.Text(catalysts
					? "Hover or pick one to see what it puts on a crystal"
					: "Each one adds rooms to a crystal. Hover or pick one", 0xAAAAAA));
			CrystalInfoBox.draw(this.canvas, this.input, lines, null);
			return;
		}
		ItemStack shown = this.display(recipe);
		// Name in the colour the item name carries.
		int nameRgb = nameColour(shown);
		lines.add(new CrystalInfoBox.Text(shown.m_41786_().getString(), nameRgb));
		lines.add(new CrystalInfoBox.Text("Size " + sizeOf(shown) + " of a crystal's capacity", 0xAAAAAA));
		lines.add(new CrystalInfoBox.Gap());
		if (this.tab == CrystalWorkbenchTab.CATALYSTS) {
			for (VaultModifier<?> modifier : catalystModifiers(shown)) {
				TextureAtlasRegion icon = modifier.getIcon()
						.map(loc -> TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, loc))
						.orElse(null);
				lines.add(new CrystalInfoBox.Text(modifier.getDisplayName(), modifier.getDisplayTextColor().m_131265_(), 11, icon));
				lines.add(new CrystalInfoBox.Text(modifier.getDisplayDescription(), 0xAAAAAA, 11, null));
			}
			lines.add(new CrystalInfoBox.Gap());
			lines.add(new CrystalInfoBox.Text("Found catalysts can be smaller. Greedy ones from Mr Greedy are 1 to 5 and have no Challenge Stack", 0x555555));
		} else {
			// The room name is the display name, minus a trailing " Inscription" when present.
			String room = shown.m_41786_().getString();
			if (room.endsWith(INSCRIPTION_SUFFIX)) {
				room = room.substring(0, room.length() - INSCRIPTION_SUFFIX.length());
			}
			lines.add(new CrystalInfoBox.Text("+1 " + room + " Room", nameRgb));
			lines.add(new CrystalInfoBox.Gap());
			// An unknown colour makes roomKind return "", so this row stays blank.
			lines.add(new CrystalInfoBox.Text(roomKind(nameRgb), 0x555555));
		}
		CrystalInfoBox.draw(this.canvas, this.input, lines, null);
	}

	/** A short description of the room kind, picked by the inscription's name colour. */
	private static String roomKind(int rgb) {
		if (rgb == RAW_ROOM_RGB) {
			return "A raw room: a big open cave";
		}
		if (rgb == CHALLENGE_ROOM_RGB) {
			return "A challenge room: a fight or puzzle with its own reward";
		}
		if (rgb == OMEGA_ROOM_RGB) {
			return "An omega room: rare and full of loot";
		}
		return "";
	}

	/** The colour of the item's name, white when it has none. */
	private static int nameColour(ItemStack stack) {
		TextColor colour = stack.m_41786_().m_7383_().m_131135_();
		// A name style with no colour counts as white, which ranks as unknown in roomRank.
		return colour == null ? 0xFFFFFF : colour.m_131265_();
	}

	// ------------------------------------------------------------------ tooltip

	@Override
	public boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY) {
		// This returns false unless the result slot is hovered, so other elements keep their own
		// tooltips.
		if (!RESULT_ID.equals(this.input.hoverId())) {
			return false;
		}
		VaultForgeRecipe picked = this.pickedRecipe();
		if (picked == null) {
			this.screen.renderComponentTooltipLines(poseStack, List.of(
					new TextComponent("Result"),
					CrystalWorkbenchScreen.colored(this.tab == CrystalWorkbenchTab.CATALYSTS
							? "Pick a catalyst on either side, then take it from here"
							: "Pick an inscription below, then take it from here", 0xAAAAAA)
			), mouseX, mouseY);
			return true;
		}
		List<Component> extra = new ArrayList<>();
		extra.add(TextComponent.f_131282_);
		// The hint shown follows the current affordable count, not the flag captured when the slot
		// was drawn.
		if (this.affordable(picked) > 0) {
			extra.add(CrystalWorkbenchScreen.colored("Take it to craft. Shift-click: into your inventory", 0xFFFF55));
		} else {
			extra.add(CrystalWorkbenchScreen.colored("Not enough materials", 0xFF5555));
		}
		// When the craft belongs to another tab, or the result slot is empty, the tooltip falls
		// back to the pick's display stack.
		ItemStack ready = this.bench().getCraft().selectedTab() == this.tab
				? this.bench().getCraftResultSlot().m_7993_()
				: ItemStack.f_41583_;
		this.screen.renderItemTooltip(poseStack, ready.m_41619_() ? this.display(picked) : ready, extra, mouseX, mouseY);
		return true;
	}
}
