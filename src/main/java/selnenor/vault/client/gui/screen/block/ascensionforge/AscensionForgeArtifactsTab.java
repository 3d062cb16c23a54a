package selnenor.vault.client.gui.screen.block.ascensionforge;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.container.AscensionForgeState;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundAscensionForgeActionMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The artifact puzzle: 25 artifacts on a 5x5 grid.
 *
 * <p>Each artifact has an <b>order</b> -- its one-based number, which names its colour and grayscale
 * textures and its discovery id -- and a <b>puzzle index</b>, the grid cell it is drawn in.
 * {@link #projectorIndex} maps an order to its cell and {@link #orderAtIndex} maps back.
 *
 * <p>While an artifact is carried over the grid, a click burns it for Embers.
 */
final class AscensionForgeArtifactsTab {

    /** Cell pitch: the 24 px artifact plus a 1 px border on each side. */
    private static final int TILE = 26;

    /** The artifact texture size. */
    private static final int ICON = 24;

    private static final int COLUMNS = 5;

    /** The inset frame every puzzle piece sits in. */
    private static final int FRAME_SIZE = 5 * TILE + 4;

    /** Top-left corner of the frame. */
    private static final int FRAME_X = 21;
    private static final int FRAME_Y = 18;

    /** Unfound artifacts show the grayscale texture at 70% opacity. */
    private static final float GRAY_OPACITY = 0.7F;

    /** An armed unfound artifact shows its grayscale texture nearly opaque. */
    private static final float ARMED_GRAY_OPACITY = 0.95F;

    private static final float HOVER_SCALE = 1.06F;

    /** How hard a settling tile pops. */
    private static final float TILE_POP = 0.3F;

    /** The hover border over a tile. */
    private static final float HOVER_CORNER_OPACITY = 0.6F;

    /** The heat along the puzzle's border while a burnable artifact is held over the grid. */
    private static final float HEAT_BORDER_ALPHA = 0.55F;

    private static final float HEAT_PARTICLE_CHANCE = 0.5F;

    private static final ItemStack TAB_ICON = new ItemStack(ModBlocks.VAULT_ARTIFACT);

    private static final String BURN_ID = "forge:burn";

    private final AscensionForgeScreen screen;
    private final Random random = new Random();

    /** Per order: when its flip started, in {@code now} ms; 0 when not flipping. */
    private final long[] flipStartedAtMs = new long[26];

    AscensionForgeArtifactsTab(AscensionForgeScreen screen) {
        this.screen = screen;
    }

    ItemStack tabIcon() {
        return TAB_ICON;
    }

    /** The puzzle index of the artifact with the given order. */
    static int projectorIndex(int order) {
        // Order 1 lands on cell 23, orders 2 to 24 on cells 22 down to 0, and order 25 on cell 24,
        // so orders 1 to 25 cover every cell 0 to 24 exactly once.
        return (25 - order + 24) % 25;
    }

    /** Inverse of {@link #projectorIndex} -- which artifact is standing on cell {@code index}. */
    private static int orderAtIndex(int index) {
        for (int order = 1; order <= 25; order++) {
            if (projectorIndex(order) == index) {
                return order;
            }
        }
        // Reached only for an index outside 0 to 24, since every cell in that range has exactly
        // one order.
        throw new IllegalStateException("No artifact sits at puzzle index " + index);
    }

    /** Colour under a one-based {@code order}; greys under {@code artifact_grayscale}. */
    private static ResourceLocation colourTexture(int order) {
        return VaultMod.id("textures/block/vault_artifact_" + order + ".png");
    }

    private static ResourceLocation grayTexture(int order) {
        return VaultMod.id("textures/block/artifact_grayscale/vault_artifact_" + order + ".png");
    }

    /** Every artifact the client knows as discovered. */
    private static Set<ResourceLocation> found() {
        return ClientDiscoveredEntriesData.Artifacts.getDiscoveredArtifacts();
    }

    private static boolean isFound(int order) {
        // The discovery id follows the pattern "artifact_" plus the order, the same number used by
        // the textures.
        return found().contains(VaultMod.id("artifact_" + order));
    }

    /** True when the cursor holds a vault artifact block item. */
    private boolean carryingArtifact() {
        ItemStack carried = screen.forge().m_142621_();
        return !carried.m_41619_() && carried.m_41720_() == ModBlocks.VAULT_ARTIFACT.m_5456_();
    }

    private static boolean overFrame(double x, double y) {
        return x >= FRAME_X && x < FRAME_X + FRAME_SIZE && y >= FRAME_Y && y < FRAME_Y + FRAME_SIZE;
    }

    void draw(long now) {
        OptionsCanvas canvas = screen.canvas();
        OptionsInput input = screen.input();
        boolean carrying = carryingArtifact();
        // The frame's hover is measured from the mouse position relative to the gui.
        boolean overPuzzle = carrying && overFrame(input.mouseX() - screen.getGuiLeft(),
                input.mouseY() - screen.getGuiTop());

        // The inset the artifacts sit on.
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, FRAME_X, FRAME_Y, FRAME_SIZE, FRAME_SIZE);
        // The spring key becomes "forge:burnheat", so it shares the burn prefix.
        drawHeat(input.spring(BURN_ID + "heat", overPuzzle ? 1.0F : 0.0F, 12.0F), now);

        AscensionForgeState state = screen.forge().getState();
        int price = state.artifactPrice();
        int embers = screen.forge().getEmbers();

        for (int index = 0; index < 25; index++) {
            int order = orderAtIndex(index);
            // The 2 px inset centres the 130 px grid in the 134 px frame; index 7 (column 2, row
            // 1) sits at 75, 46.
            float x = FRAME_X + 2 + (index % COLUMNS) * TILE;
            float y = FRAME_Y + 2 + (index / COLUMNS) * TILE;
            drawTile(order, x, y, carrying, price, embers, now);
        }
    }

    /** The puzzle burns: flickering border plus rising embers, while a burnable artifact is held over it. */
    private void drawHeat(float heat, long now) {
        // Skipped once the spring has nearly settled to zero, so its tail leaves no faint border.
        if (heat <= 0.01F) {
            return;
        }
        OptionsCanvas canvas = screen.canvas();
        // Flicker on a fixed period for the whole puzzle.
        float flicker = 0.75F + 0.25F * BoardAnimations.breathe(565, 0.0);
        float alpha = heat * HEAT_BORDER_ALPHA * flicker;
        // The top and bottom strips are 2 px wider than the frame to cover the corners; the side
        // strips span only the frame's height, so no pixel is drawn twice.
        canvas.fill(FRAME_X - 1, FRAME_Y - 1, FRAME_SIZE + 2, 1, 0xFF7A1F, alpha);
        canvas.fill(FRAME_X - 1, FRAME_Y + FRAME_SIZE, FRAME_SIZE + 2, 1, 0xFF7A1F, alpha);
        canvas.fill(FRAME_X - 1, FRAME_Y, 1, FRAME_SIZE, 0xFF7A1F, alpha);
        canvas.fill(FRAME_X + FRAME_SIZE, FRAME_Y, 1, FRAME_SIZE, 0xFF7A1F, alpha);
        // At full heat a particle spawns on about half of the frames.
        if (random.nextFloat() < heat * HEAT_PARTICLE_CHANCE) {
            int rgb = AscensionForgeScreen.EMBER_COLORS[random.nextInt(AscensionForgeScreen.EMBER_COLORS.length)];
            // Particles start 2 px above the frame's bottom edge, aimed at -90 degrees with a
            // spread of 15 degrees to either side.
            screen.effects().pixel(FRAME_X + random.nextFloat() * FRAME_SIZE, FRAME_Y + FRAME_SIZE - 2,
                    -90.0F + (random.nextFloat() - 0.5F) * 30.0F, 18.0F + random.nextFloat() * 14.0F,
                    700L, -4.0F, rgb);
        }
    }

    private void drawTile(int order, float x, float y, boolean carrying, int price, int embers, long now) {
        OptionsCanvas canvas = screen.canvas();
        OptionsInput input = screen.input();
        String id = "forge:art:" + order;

        boolean found = isFound(order);
        // Hover is ignored while carrying, so a held artifact never enlarges the tiles beneath it.
        boolean hovered = !carrying && input.isHovered(id);
        boolean armed = screen.clickTwice().isArmed(id);
        float popProgress = input.pulseProgress("forge:artpop:" + order, 520L);
        // A running pop overrides the hover scale; a negative progress means no pop is running.
        float scale = popProgress >= 0
                ? AscensionForgeScreen.pop(popProgress, TILE_POP)
                : hovered ? HOVER_SCALE : 1.0F;

        // Negative when not flipping.
        float flip = flipProgress(order, now);
        // The cosine narrows the tile to nothing at the halfway point and widens it back, e.g.
        // 0.25 gives about 0.71; the 0.05 floor keeps the tile from collapsing to zero width.
        float flipScale = flip >= 0 ? Math.max(0.05F, Math.abs(Mth.m_14089_(flip * 3.1415927F))) : 1.0F;
        boolean showColour = found && !(flip >= 0 && flip < 0.5F);
        float shake = screen.effects().shakeOffset(id, now);

        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // The shake offset moves the tile only horizontally.
        pose.m_85837_(x + TILE / 2.0F + shake, y + TILE / 2.0F, 0);
        pose.m_85841_(scale * flipScale, scale, 1);
        if (showColour) {
            canvas.texture(colourTexture(order), -ICON / 2.0F, -ICON / 2.0F, ICON, ICON);
        } else {
            // The first half of a flip still shows the grayscale texture.
            canvas.pushOpacity(armed ? ARMED_GRAY_OPACITY : GRAY_OPACITY);
            canvas.texture(grayTexture(order), -ICON / 2.0F, -ICON / 2.0F, ICON, ICON);
            canvas.popOpacity();
        }
        pose.m_85849_();

        // Corners while armed, a faint border while hovered.
        if (armed) {
            screen.clickTwice().drawCorners(canvas, id, x - 1, y - 1, TILE + 2, TILE + 2);
        } else if (hovered) {
            canvas.pushOpacity(HOVER_CORNER_OPACITY);
            canvas.nineSlice(ScreenTextures.ENCHANTING_TABLE_BUTTON_CORNERS, x - 1, y - 1, TILE + 2, TILE + 2);
            canvas.popOpacity();
        }

        // While an artifact is carried, tiles register no hit, so the click goes to burnsOnClick
        // instead of forging.
        if (carrying) {
            return;
        }
        input.hit(canvas, id, x, y, TILE, TILE)
                .onClick(() -> click(order, id, x, y))
                .tooltip(() -> tileTooltip(order, found, price, embers, screen.clickTwice().isArmed(id)));
    }

    /** Spin progress in [0..1], or negative when not flipping. */
    private float flipProgress(int order, long now) {
        long started = flipStartedAtMs[order];
        if (started <= 0) {
            return -1;
        }
        // A flip lasts 340 ms; at 170 ms progress is 0.5, where the tile switches from grayscale
        // to colour.
        float progress = (now - started) / 340.0F;
        if (progress >= 1) {
            // A finished flip clears its own slot, so a start time of 0 doubles as "not flipping".
            flipStartedAtMs[order] = 0;
            return -1;
        }
        return progress;
    }

    private void click(int order, String id, float x, float y) {
        long now = screen.input().now();
        int price = screen.forge().getState().artifactPrice();
        // Without enough Embers the click shakes and denies without arming, so forging always
        // takes two clicks that can both be paid for.
        if (screen.forge().getEmbers() < price) {
            screen.effects().shake(id, now);
            screen.playDeny();
            return;
        }
        if (!screen.clickTwice().isArmed(id)) {
            screen.clickTwice().arm(id);
            return;
        }
        screen.clickTwice().disarm();

        // Captured before sending, so the flip only plays for a newly discovered artifact.
        boolean wasFound = isFound(order);
        ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.forgeArtifact(order));

        // Show the forged artifact landing.
        screen.popWhereItLands(VaultArtifactBlock.createArtifact(order));

        if (!wasFound) {
            flipStartedAtMs[order] = now;
        }

        float centreX = x + TILE / 2.0F;
        float centreY = y + TILE / 2.0F;
        // A new artifact pops halfway through its flip; a duplicate pops at once.
        screen.effects().after(wasFound ? 0 : 170L, () -> {
            screen.input().pulse("forge:artpop:" + order);
            screen.effects().burst(centreX, centreY, 22,
                    new int[]{ 0xFFDB00, 0xFFF4B0, 0xC1FFFF, 0x72FBFC }, 70.0F, 800L, 0.0F, false);
            screen.forgeFlash();
            screen.effects().pop("Artifact #" + order + "!", centreX, centreY - 14.0F, 0xFFDB00, 1.6F, 1.0F, 14.0F,
                    1040L, screen.input().now());
        }, now);
    }

    private List<Component> tileTooltip(int order, boolean found, int price, int embers, boolean armed) {
        List<Component> lines = new ArrayList<>();
        lines.add(AscensionForgeScreen.colored("Vault Artifact", 0xFFFFFF));
        lines.add(AscensionForgeScreen.colored("Artifact #" + order, 0xFFDB00));
        if (found) {
            lines.add(AscensionForgeScreen.colored("Found", 0x55FF55));
        }
        lines.add(AscensionForgeScreen.colored(found ? "Forge another for " : "Forge for ", 0xAAAAAA)
                .m_7220_(AscensionForgeScreen.colored(price + " Embers",
                        embers >= price ? 0xFFB347 : 0xFF5555)));
        if (embers < price) {
            lines.add(AscensionForgeScreen.colored("You have " + embers, 0xFF5555));
        } else {
            lines.add(AscensionForgeScreen.colored(CanvasClickTwice.hint(armed, "forge"),
                    armed ? 0x72FBFC : 0x555555));
        }
        lines.add(AscensionForgeScreen.colored("Drop an artifact here to burn it for "
                + screen.forge().getState().duplicateArtifactEmbers() + " Embers", 0x555555));
        return lines;
    }

    /** Burn the carried artifact on a click over the puzzle. True when it consumed the click. */
    boolean burnsOnClick(double x, double y) {
        // Takes coordinates relative to the gui, the same space draw uses for the frame test.
        if (!carryingArtifact() || !overFrame(x, y)) {
            return false;
        }
        long now = screen.input().now();
        // The value covers the whole carried stack: a stack of 3 at 10 Embers each shows "+30
        // Embers". It is read before the message is sent.
        int embers = screen.forge().getState().duplicateArtifactEmbers() * screen.forge().m_142621_().m_41613_();
        ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.burnCarried());
        screen.effects().burst((float) x, (float) y, 18, AscensionForgeScreen.EMBER_COLORS, 45.0F, 700L, -25.0F, true);
        screen.effects().pop("+" + embers + " Embers", (float) x, (float) y - 10.0F,
                0xFFB347, 1.6F, 1.0F, 14.0F, 1040L, now);
        return true;
    }

    /** What the carried artifact is worth, while it is over the puzzle. */
    List<Component> carriedTooltip(double x, double y) {
        if (!carryingArtifact() || !overFrame(x, y)) {
            return List.of();
        }
        ItemStack carried = screen.forge().m_142621_();
        int embers = screen.forge().getState().duplicateArtifactEmbers() * carried.m_41613_();
        return List.of(
                AscensionForgeScreen.colored("Burn for " + embers + " Embers", 0xFFB347),
                AscensionForgeScreen.colored("Artifact #" + VaultArtifactBlock.getArtifactOrder(carried), 0xFFDB00),
                AscensionForgeScreen.colored("Click to burn it", 0x555555));
    }
}
