/*
 * Fixed pixel geometry, textures and button placements for the forge screen, with several values
 * derived from others so that changing a base value moves its dependents. The level track reads
 * the strip, track and molten-fill values to place its bar, and the info box reads the INFO values
 * to pad, space and size its text. Buttons take their x from a Spot and their y from buttonY of
 * the Spot's row.
 */
package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.VaultMod;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

// Positions, sizes and textures of the Vault Forge screen.
final class ForgeStationLayout {
  // The molten texture filling the level and smith bars.
  static final ResourceLocation MOLTEN_FILL_TEXTURE = VaultMod.id(
          "textures/gui/screen/vault_forge/forge_artisan_level.png"
  );

  /**
   * The level track stretches this texture width across its 158-pixel inner bar at a scale of
   * 144/158, so a 79-pixel span samples about 72 texture pixels.
   */
  static final int MOLTEN_FILL_WIDTH = 144;
  static final int MOLTEN_FILL_HEIGHT = 12;
  /**
   * The bar's inset frame sits this far outside the fill on every side, so the inner bar starts at
   * 9 (8 + 1) and is 158 wide (160 - 2).
   */
  static final int BAR_INSET_BORDER = 1;

  static final int WIDTH = 176;
  static final int HEIGHT = 240;

  static final int PANEL_GAP = 4;
  static final int PANEL_WIDTH = 160;
  /**
   * This is 180, which puts the side panel just right of the 176-wide screen.
   */
  static final int PANEL_X = WIDTH + PANEL_GAP;

  static final int TITLE_X = 8;
  static final int TITLE_Y = 7;
  /**
   * This is 147 on a 240-tall screen, so the label keeps its distance from the bottom edge if
   * HEIGHT changes.
   */
  static final int INVENTORY_LABEL_Y = HEIGHT - 93;

  static final int SLOT_X = 70;
  static final int SLOT_Y = 21;

  static final int BUTTON = 20;
  static final int ROW_PITCH = 30;
  static final int FIRST_ROW_Y = 19;

  static final int COUNT_GAP = 1;

  static final int STRIP_X = TITLE_X;
  static final int STRIP_LABEL_Y = 115;
  static final int STRIP_WIDTH = PANEL_WIDTH;
  static final int TRACK_Y = 126;
  static final int TRACK_HEIGHT = 12;

  static final int TRINKET_GRID_X = TITLE_X;
  static final int TRINKET_GRID_Y = 66;
  static final int TRINKET_GRID_WIDTH = PANEL_WIDTH;
  static final int TRINKET_GRID_HEIGHT = 78;
  static final int TRINKET_COLUMNS = 7;
  static final int TRINKET_PITCH = 21;
  static final int TRINKET_GRID_PAD = 2;

  static final int LIST_X = TITLE_X - 1;
  static final int LIST_Y = FIRST_ROW_Y - 2 - 9;
  static final int LIST_WIDTH = PANEL_WIDTH - 2 * LIST_X;
  static final int LIST_HEIGHT = 98;

  static final int PANEL_TEXT_X = TITLE_X;

  // The smith panel reuses the level track's title and bar rows.
  static final int SMITH_TITLE_Y = STRIP_LABEL_Y;

  static final int SMITH_BAR_Y = TRACK_Y;
  static final int SMITH_BAR_HEIGHT = MOLTEN_FILL_HEIGHT;

  static final int SMITH_NUMBERS_Y = 142;
  static final int SMITH_BUTTON_Y = SMITH_NUMBERS_Y + 12;

  static final int SMITH_BUTTON_HEIGHT = 20;

  static final int INFO_X = TITLE_X;
  static final int INFO_Y = TITLE_X;
  static final int INFO_WIDTH = PANEL_WIDTH - 2 * INFO_X;
  /**
   * The info box is never drawn shorter than this, however few lines it holds.
   */
  static final int INFO_MIN_HEIGHT = 70;
  /**
   * Each wrapped or styled row adds this much height, and each gap adds INFO_GAP instead.
   */
  static final int INFO_ROW = 10;
  static final int INFO_PAD = 4;
  static final int INFO_GAP = 3;

  static final int MIGRATE_BOTTOM_GAP = 34;

  static final int TOOLTIP_BELOW_DOCK = 4;
  static final int TOOLTIP_WRAP = 200;

  // Gear buttons by key, with their x and row.
  static final List<Spot> GEAR_SPOTS = List.of(
          new Spot("helmet", 8, 0),
          new Spot("chestplate", 34, 0),
          new Spot("leggings", 8, 1),
          new Spot("boots", 34, 1),
          new Spot("shield", 34, 2),
          new Spot("unique", 78, 2),
          new Spot("magnet", 122, 2),
          new Spot("sword", 122, 0),
          new Spot("axe", 148, 0),
          new Spot("wand", 122, 1),
          new Spot("focus", 148, 1)
  );

  static final List<Spot> FOCUS_SPOTS = List.of(
          new Spot("legendary_focus", 8, 0),
          new Spot("empowered_chaotic_focus", 34, 0),
          new Spot("pyretic_focus", 34, 1),
          new Spot("cryonic_focus", 122, 0),
          new Spot("opportunistic_focus", 148, 0),
          new Spot("vorpal_focus", 122, 1)
  );

  /**
   * Row 0 sits at 19, row 1 at 49 and row 2 at 79.
   */
  static float buttonY(int row) {
    return FIRST_ROW_Y + row * ROW_PITCH;
  }

  private ForgeStationLayout() {
  }

  record Spot(String key, int x, int row) {
  }

}
