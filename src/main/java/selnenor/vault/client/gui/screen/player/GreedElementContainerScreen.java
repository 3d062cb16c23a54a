/*
 * Builds the Greed tab of the player skill screen: a tree view inset in a window background, a
 * centred Confirm/Cancel plan row, a respec button in the bottom-right corner, a Greed Tiers
 * button in the top-right corner, and a confirmation modal layered above everything. Every element
 * places itself through a layout callback that reads getTreeViewSpatial or the tab content area,
 * so all placement follows the tab's size. Each tick builds a signature from the button labels and
 * visibility and requests a new layout only when it changes. While the modal is open, it takes all
 * child input, and the key handler closes it.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ConfirmModalElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.greed.GreedTiersScreen;
import selnenor.vault.client.gui.screen.player.board.BoardHudButton;
import selnenor.vault.client.gui.screen.player.greed.GreedTreeElement;
import selnenor.vault.container.GreedContainer;
import selnenor.vault.greed.tree.GreedTreeEffects;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ServerboundGreedTreeRespecMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

public class GreedElementContainerScreen extends AbstractSkillTabElementContainerScreen<GreedContainer>
{
	/**
	 * Slot this screen reports through getTabIndex.
	 */
	private static final int TAB_INDEX = 6;

	/**
	 * WINDOW_PADDING and WINDOW_TITLE_HEIGHT carve the tree view out of the tab content: 7 px off
	 * the left, right and bottom, and 18 px off the top.
	 */
	private static final int WINDOW_PADDING = 7;
	private static final int WINDOW_TITLE_HEIGHT = 18;
	/**
	 * Added once between each pair of visible plan buttons, so a single visible button gets no
	 * gap.
	 */
	private static final int BUTTON_GAP = 6;
	/**
	 * Distance from the tree view's edges for the corner buttons and for the plan row's bottom
	 * edge.
	 */
	private static final int CORNER_BUTTON_INSET = 6;

	/**
	 * Stacking order: the background at 0, the tree at 1, the buttons at 50 above it, and the
	 * modal at 300 above all of them.
	 */
	private static final int TREE_Z = 1;
	private static final int BUTTON_Z = 50;
	private static final int MODAL_Z = 300;

	/**
	 * Used both for the label and for the width calculation, so the reserved width always matches
	 * the drawn text.
	 */
	private static final String GREED_TIERS_LABEL = "Greed Tiers";

	private final ConfirmModalElement<?> modal;
	private final GreedTreeElement tree;
	private final List<BoardHudButton> planButtons = new ArrayList<>();
	private final BoardHudButton respecButton;
	/**
	 * Last button signature that triggered a layout. The signature always contains '|' separators,
	 * so the first tick never matches this empty start value and always requests a layout.
	 */
	private String laidOutButtonLabels = "";

	public GreedElementContainerScreen(GreedContainer container, Inventory inventory, Component title)
	{
		super(container, inventory, title, ScreenRenderers.getImmediate());

		this.modal = new ConfirmModalElement<>(Spatials.positionXYZ(0, 0, MODAL_Z));
		// The tree receives the modal's isOpen check as a supplier, so it reads the current modal
		// state whenever it asks.
		this.tree = new GreedTreeElement(Spatials.zero(), this.modal::isOpen);

		// Below the tree. Both come before the buttons over the tree view, so a press on a button reaches it
		// before the tree's pan and zoom take it (the last added is asked first).
		this.addElement(new NineSliceElement(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
				.layout((screen, gui, parent, world) ->
						world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
							 .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
		// Fills exactly the tree view, at Z 1 above the background.
		this.addElement(tree.layout((screen, gui, parent, world) ->
		{
			ISpatial view = this.getTreeViewSpatial();
			world.positionXYZ(view.x(), view.y(), TREE_Z)
				 .size(view.width(), view.height());
		}));

		// The plan row is centered along the bottom of the tree view.
		List<BoardHudButton> buttons = this.planButtons;
		// Confirm shows the planned count in its label. Both plan buttons share the condition
		// plannedCount > 0, which makes the row appear and disappear together.
		buttons.add(this.addElement(new BoardHudButton(ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES,
				this::confirmPlan,
				() -> new TextComponent("Confirm (" + this.tree.getPlannedCount() + ")"),
				() -> this.tree.getPlannedCount() > 0)));
		buttons.add(this.addElement(new BoardHudButton(ScreenTextures.BUTTON_EMPTY_TEXTURES,
				this::cancelPlan,
				() -> new TextComponent("Cancel"),
				() -> this.tree.getPlannedCount() > 0)));
		// The planning row only exists while there is something to confirm.
		for (BoardHudButton button : buttons)
		{
			// Each button passes itself to layoutPlanButton, which finds that button's own slot
			// within the centred row.
			button.layout((screen, gui, parent, world) ->
					this.layoutPlanButton(button, world));
		}

		// Bottom-right corner of the tree view.
		this.respecButton = this.addElement(new BoardHudButton(ScreenTextures.BUTTON_EMPTY_TEXTURES,
				this::openRespec,
				this::respecLabel,
				() -> !ClientGreedTreeData.getLearnedNodes().isEmpty() && !this.tree.isBusy()));
		this.respecButton.tint(VaultButtonTint.DANGER);
		this.respecButton.layout((screen, gui, parent, world) ->
		{
			ISpatial view = this.getTreeViewSpatial();
			// Uses preferredWidth, so the button widens with the cost text and stays pinned to the
			// right edge. For example, with a view x of 10, width 300 and button width 90, x = 10
			// + 300 - 90 - 6 = 214.
			int width = this.respecButton.preferredWidth();
			world.positionXYZ(view.x() + view.width() - width - CORNER_BUTTON_INSET,
							  view.y() + view.height() - 20 - CORNER_BUTTON_INSET, BUTTON_Z)
				 .size(width, 20);
		});

		// Top-right corner of the tree view.
		this.addElement(new BoardHudButton(ScreenTextures.BUTTON_EMPTY_PURPLE_TEXTURES,
				this::openGreedTiers,
				() -> new TextComponent(GREED_TIERS_LABEL),
				() -> true)
				.newBadge(GreedTiersScreen::isTrialReady)
				.tint(VaultButtonTint.GREED)
				.layout((screen, gui, parent, world) ->
				{
					ISpatial view = this.getTreeViewSpatial();
					int width = BoardHudButton.widthFor(new TextComponent(GREED_TIERS_LABEL));
					world.positionXYZ(view.x() + view.width() - width - CORNER_BUTTON_INSET,
									  view.y() + CORNER_BUTTON_INSET, BUTTON_Z)
						 .size(width, 20);
				}));

		// Spans the whole screen, so while it is open it covers every other element.
		this.addElement(this.modal
				.layout((screen, gui, parent, world) ->
						world.positionXYZ(0, 0, MODAL_Z)
							 .size(screen.width(), screen.height())));
	}

	// While the modal is open it is the only child, so input cannot reach the widgets under it.
	@Override
	@Nonnull
	public List<? extends GuiEventListener> m_6702_()
	{
		return this.modal.isOpen() ? List.of(this.modal) : super.m_6702_();
	}

	/** Lays the screen out again, for labels and visibility that changed outside a tick. */
	public void update()
	{
		ScreenLayout.requestLayout();
	}

	@Override
	public int getTabIndex()
	{
		return TAB_INDEX;
	}

	@Override
	public MutableComponent getTabTitle()
	{
		return new TextComponent("Greed");
	}

	private ISpatial getTreeViewSpatial()
	{
		ISpatial content = this.getTabContentSpatial();
		// For example, tab content at (0,0) sized 400x250 gives a view at (7,18) sized 386x225.
		return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
					   .size(content.width() - 2 * WINDOW_PADDING, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
	}

	private void layoutPlanButton(BoardHudButton button, IMutableSpatial world)
	{
		ISpatial view = this.getTreeViewSpatial();
		// Only visible buttons take part, so hidden ones take no space and the rest re-centre.
		List<BoardHudButton> visible = this.planButtons.stream()
				.filter(NineSliceButtonElement::isVisible)
				.toList();

		// For example, Confirm 80 wide and Cancel 60 wide give 80 + 60 + 6 = 146. In a view at x 7
		// with width 386, left = 7 + (386 - 146) / 2 = 127.
		int totalWidth = visible.stream().mapToInt(BoardHudButton::preferredWidth).sum()
				+ BUTTON_GAP * Math.max(0, visible.size() - 1);
		int left = view.x() + (view.width() - totalWidth) / 2;
		// Moves past every visible button before this one. In the example above, Cancel starts at
		// 127 + 80 + 6 = 213.
		for (BoardHudButton other : visible)
		{
			if (other == button)
			{
				break;
			}
			left += other.preferredWidth() + BUTTON_GAP;
		}

		// Shares its bottom line with the respec button, because both use the same 20 px height
		// and inset.
		world.positionXYZ(left, view.y() + view.height() - 20 - CORNER_BUTTON_INSET, BUTTON_Z)
			 .size(button.preferredWidth(), 20);
	}

	// Requests a new layout whenever a button's visibility or label changes, since both
	// affect where the buttons are placed and how wide they are.
	@Override
	protected void m_181908_()
	{
		super.m_181908_();

		StringBuilder labels = new StringBuilder();
		for (BoardHudButton button : this.planButtons)
		{
			// A hidden button adds "-" in place of its label, so a visibility change alters the
			// signature even when the label text does not. A typical signature is "Confirm
			// (2)|Cancel|Respec (free)".
			labels.append(button.isVisible() ? button.currentLabel().getString() : "-").append('|');
		}
		labels.append(this.respecButton.currentLabel().getString());

		String signature = labels.toString();
		if (!signature.equals(this.laidOutButtonLabels))
		{
			this.laidOutButtonLabels = signature;
			ScreenLayout.requestLayout();
		}
	}

	private void confirmPlan()
	{
		this.tree.confirmPlan();
	}

	private void cancelPlan()
	{
		this.tree.cancelPlan();
	}

	// Shows the respec price on the button.
	private Component respecLabel()
	{
		// The price depends on how many respecs the player has already made this tier, so the
		// label changes as that count changes.
		int cost = GreedTreeRules.getRespecCost(ModConfigs.GREED_TREE, ClientGreedTreeData.getTree().getRespecsThisTier());
		return new TextComponent(cost > 0 ? "Respec (" + cost + " coins)" : "Respec (free)");
	}

	private void openRespec()
	{
		int cost = GreedTreeRules.getRespecCost(ModConfigs.GREED_TREE, ClientGreedTreeData.getTree().getRespecsThisTier());
		// Points refunded are computed from the learned nodes currently known on the client.
		int refunded = GreedTreeRules.getSpentPoints(ModConfigs.GREED_TREE, ClientGreedTreeData.getLearnedNodes());
		int skillPointsLost = GreedTreeEffects.getSkillPointsLostOnRespec(ClientGreedTreeData.getTree());

		List<Component> lines = new ArrayList<>();
		lines.add(new TextComponent("Every node you learned comes off and all " + refunded
				+ " Greed Point" + (refunded == 1 ? "" : "s") + " come back."));
		lines.add(cost > 0
				? new TextComponent("This respec costs " + cost + " Greed Coins. You have "
						+ ClientGreedTreeData.getGreedCoinCount() + ".").m_130940_(ChatFormatting.GOLD)
				: new TextComponent("This one is free: one free respec every greed tier.").m_130940_(ChatFormatting.GREEN));
		// The red warning line is added only when the respec actually removes skill points.
		if (skillPointsLost > 0)
		{
			lines.add(new TextComponent("You lose " + skillPointsLost + " skill point"
					+ (skillPointsLost == 1 ? "" : "s")
					+ " from the tree. If you already spent them, your next skill points pay them back.")
					.m_130940_(ChatFormatting.RED));
		}

		// Blocks the respec choice while the player cannot afford it.
		Supplier<Optional<Component>> blocked = () -> cost > ClientGreedTreeData.getGreedCoinCount()
				? Optional.of(new TextComponent("You need " + cost + " Greed Coins"))
				: Optional.empty();

		// Clears any planned nodes first, then sends the respec request.
		ConfirmModalElement.Choice respec = ConfirmModalElement.Choice.of(new TextComponent("Respec"), () ->
		{
			// Drop any unconfirmed planned nodes before respeccing.
			this.tree.cancelPlan();
			ServerboundGreedTreeRespecMessage.respec();
		}).tinted(VaultButtonTint.DANGER);

		// The content holds the title, the explanation lines, the Respec and Cancel choices, the
		// blocking check, and a null final argument.
		this.modal.open(new ConfirmModalElement.Content(
				new TextComponent("Respec the Greed Tree"),
				lines,
				List.of(
					respec,
					ConfirmModalElement.Choice.of(new TextComponent("Cancel"), () -> {})),
				blocked,
				null));
	}

	private void openGreedTiers()
	{
		// Hands a new GreedTiersScreen to the client in place of this one.
		Minecraft.m_91087_().m_91152_(new GreedTiersScreen());
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers)
	{
		// While the modal is open, escape or the close key dismisses only the modal and consumes
		// the key, so the screen stays open.
		if (this.modal.isOpen() && (keyCode == 256 /* GLFW_KEY_ESCAPE */ || this.isCloseKey(keyCode, scanCode)))
		{
			this.modal.close();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public void m_7861_()
	{
		super.m_7861_();
		// Runs after the superclass handling, then closes the tree element.
		this.tree.close();
	}
}
