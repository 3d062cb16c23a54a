/*
 * Gathers the mod's screen pictures as static final constants, all built once when the class is
 * first initialized. Two are ResourceLocations for whole image files. The rest are regions of the
 * ModTextureAtlases.SCREEN atlas, named by short strings that the private helpers region and
 * nineSlice prefix with "gui/screen/" and pass through VaultMod.id. The fields run from plain
 * regions to nine-slice regions carrying four border sizes, then one three-slice region, then
 * button sets of four pictures each, some of which reuse fields declared above. Java initializes
 * static fields in textual order, so any set that reuses a field must stay below that field.
 */
package selnenor.vault.client.gui.framework;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.ThreeSliceVertical;
import selnenor.vault.init.ModTextureAtlases;

import net.minecraft.resources.ResourceLocation;

/**
 * Every picture the mod's screens draw from the screen atlas: plain pictures, nine-sliced
 * panels/insets (with their border sizes) and the picture sets of buttons.
 */
public final class ScreenTextures {

    /**
     * Unlike the atlas entries below, this field and UI_RESOURCE name whole image files. The path
     * starts with "textures/" and ends in ".png", and it goes to VaultMod.id exactly as written,
     * without the "gui/screen/" prefix that region and nineSlice add.
     */
    public static final ResourceLocation BLACK_BACKGROUND = VaultMod.id("textures/gui/screen/black_background.png");
    /**
     * Same form as BLACK_BACKGROUND, and no helper builds it. Moving or renaming the image file
     * means editing this full path by hand.
     */
    public static final ResourceLocation UI_RESOURCE = VaultMod.id("textures/gui/ui_resource.png");

    /**
     * Plain atlas regions start here. Each call region("x") resolves to
     * VaultMod.id("gui/screen/x") in the SCREEN atlas, so ABILITY_BACKGROUND names
     * "gui/screen/ability_background". The string picks the picture, not the field name: renaming
     * a field leaves the picture unchanged. A typo in the string still compiles, because the name
     * is only text.
     */
    public static final TextureAtlasRegion ABILITY_BACKGROUND = region("ability_background");
    /**
     * One of seven *_NO_ITEM regions scattered through this list: AUGMENT, CARD, CATALYST,
     * CRYSTAL, ETCHING, INSCRIPTION and TOOL. Each is a separate plain region with its own name
     * string.
     */
    public static final TextureAtlasRegion AUGMENT_NO_ITEM = region("augment_no_item");
    public static final TextureAtlasRegion BLANK = region("blank");
    /**
     * BUTTON_HISTORY doubles as the plain picture of BUTTON_HISTORY_TEXTURES further down, and
     * BUTTON_QUEST on the next line does the same for BUTTON_QUEST_TEXTURES. The hover, disabled
     * and pressed pictures of those two sets are built inline there and have no field of their
     * own.
     */
    public static final TextureAtlasRegion BUTTON_HISTORY = region("button_history");
    public static final TextureAtlasRegion BUTTON_QUEST = region("button_quest");
    public static final TextureAtlasRegion CARD_ARCANE = region("card_arcane");
    public static final TextureAtlasRegion CARD_BINDER_BINDER = region("card_binder_binder");
    public static final TextureAtlasRegion CARD_BINDER_SLOT_BACKGROUND = region("card_binder_slot_background");
    /**
     * The sort button's plain, hover and pressed pictures are three separate fields rather than a
     * ButtonElement.ButtonTextures set, and no disabled picture is declared for it. Code that uses
     * it has to choose among these three fields itself.
     */
    public static final TextureAtlasRegion CARD_BINDER_SORT_BUTTON = region("card_binder_sort_button");
    public static final TextureAtlasRegion CARD_BINDER_SORT_BUTTON_HOVER = region("card_binder_sort_button_hover");
    public static final TextureAtlasRegion CARD_BINDER_SORT_BUTTON_PRESSED = region("card_binder_sort_button_pressed");
    /**
     * The card binder tabs come as left, middle and right pieces, each with its own selected
     * picture, giving six regions. The unique wardrobe tabs further down have only left and right
     * pieces, each with a selected picture.
     */
    public static final TextureAtlasRegion CARD_BINDER_TAB_LEFT = region("card_binder_tab_left");
    public static final TextureAtlasRegion CARD_BINDER_TAB_LEFT_SELECTED = region("card_binder_tab_left_selected");
    public static final TextureAtlasRegion CARD_BINDER_TAB_MIDDLE = region("card_binder_tab_middle");
    public static final TextureAtlasRegion CARD_BINDER_TAB_MIDDLE_SELECTED = region("card_binder_tab_middle_selected");
    public static final TextureAtlasRegion CARD_BINDER_TAB_RIGHT = region("card_binder_tab_right");
    public static final TextureAtlasRegion CARD_BINDER_TAB_RIGHT_SELECTED = region("card_binder_tab_right_selected");
    public static final TextureAtlasRegion CARD_BLUE = region("card_blue");
    public static final TextureAtlasRegion CARD_EVOLUTION = region("card_evolution");
    public static final TextureAtlasRegion CARD_FOIL = region("card_foil");
    public static final TextureAtlasRegion CARD_GREEN = region("card_green");
    public static final TextureAtlasRegion CARD_NO_ITEM = region("card_no_item");
    public static final TextureAtlasRegion CARD_RED = region("card_red");
    public static final TextureAtlasRegion CARD_RESOURCE = region("card_resource");
    public static final TextureAtlasRegion CARD_STAT = region("card_stat");
    public static final TextureAtlasRegion CARD_YELLOW = region("card_yellow");
    public static final TextureAtlasRegion CATALYST_NO_ITEM = region("catalyst_no_item");
    public static final TextureAtlasRegion COMBAT_SMALL_ICON = region("combat_small_icon");
    public static final TextureAtlasRegion COMPANION_HOME_XP_BAR = region("companion_home_xp_bar");
    public static final TextureAtlasRegion COMPANION_HOME_XP_BAR_PROGRESS = region("companion_home_xp_bar_progress");
    /**
     * Eleven compass icons follow, one per line, with COMPASS_TARGET_FRAME and
     * COMPASS_TARGET_HIGHLIGHTED after them as two separate regions rather than a set.
     */
    public static final TextureAtlasRegion COMPASS_ICON_CHALLENGE_ROOM = region("compass_icon_challenge_room");
    public static final TextureAtlasRegion COMPASS_ICON_COMPANION_EGG = region("compass_icon_companion_egg");
    public static final TextureAtlasRegion COMPASS_ICON_DUNGEON_DOOR = region("compass_icon_dungeon_door");
    public static final TextureAtlasRegion COMPASS_ICON_EXIT = region("compass_icon_exit");
    public static final TextureAtlasRegion COMPASS_ICON_GOD_ALTAR = region("compass_icon_god_altar");
    public static final TextureAtlasRegion COMPASS_ICON_OBJECTIVE_PILLAR = region("compass_icon_objective_pillar");
    public static final TextureAtlasRegion COMPASS_ICON_ORE_ROOM = region("compass_icon_ore_room");
    public static final TextureAtlasRegion COMPASS_ICON_PARTY_MEMBER = region("compass_icon_party_member");
    public static final TextureAtlasRegion COMPASS_ICON_PYLON = region("compass_icon_pylon");
    public static final TextureAtlasRegion COMPASS_ICON_TREASURE_DOOR = region("compass_icon_treasure_door");
    public static final TextureAtlasRegion COMPASS_ICON_VENDOR_DOOR = region("compass_icon_vendor_door");
    public static final TextureAtlasRegion COMPASS_TARGET_FRAME = region("compass_target_frame");
    public static final TextureAtlasRegion COMPASS_TARGET_HIGHLIGHTED = region("compass_target_highlighted");
    public static final TextureAtlasRegion CRYSTAL_NO_ITEM = region("crystal_no_item");
    public static final TextureAtlasRegion CRYSTAL_WORKBENCH_CONNECTORS = region("crystal_workbench_connectors");
    public static final TextureAtlasRegion CYCLE = region("cycle");
    public static final TextureAtlasRegion CYCLE_HIGHLIGHT = region("cycle_highlight");
    public static final TextureAtlasRegion DUNGEON_DOORS_SMALL_ICON = region("dungeon_doors_small_icon");
    /**
     * EMPTY, BLANK and NINE_SLICE_EMPTY name three different atlas entries. Their field types
     * differ too: NINE_SLICE_EMPTY is a NineSlice.TextureRegion. Swapping one for another changes
     * both the picture and the type callers must accept.
     */
    public static final TextureAtlasRegion EMPTY = region("empty");
    public static final TextureAtlasRegion EMPTY_HEART = region("empty_heart");
    public static final TextureAtlasRegion ETCHING_NO_ITEM = region("etching_no_item");
    public static final TextureAtlasRegion FULL_HEART = region("full_heart");
    /**
     * The *_SMALL_ICON regions come in barrel and chest pairs for gilded, living, ornate and
     * wooden. Beside them sit single ones such as COMBAT_SMALL_ICON, DUNGEON_DOORS_SMALL_ICON and
     * TREASURE_DOOR_SMALL_ICON.
     */
    public static final TextureAtlasRegion GILDED_BARREL_SMALL_ICON = region("gilded_barrel_small_icon");
    public static final TextureAtlasRegion GILDED_CHEST_SMALL_ICON = region("gilded_chest_small_icon");
    public static final TextureAtlasRegion HUD_CONTROLS_TITLE = region("hud_controls_title");
    public static final TextureAtlasRegion HUD_ELEMENT_HIDDEN = region("hud_element_hidden");
    public static final TextureAtlasRegion ICON_ALTAR_CHEST = region("icon_altar_chest");
    public static final TextureAtlasRegion ICON_COIN_STACKS = region("icon_coin_stacks");
    public static final TextureAtlasRegion ICON_COMMON = region("icon_common");
    public static final TextureAtlasRegion ICON_COMPANION_PARTICLES = region("icon_companion_particles");
    public static final TextureAtlasRegion ICON_COMPANION_RELEASE = region("icon_companion_release");
    public static final TextureAtlasRegion ICON_COMPANION_RELICS = region("icon_companion_relics");
    public static final TextureAtlasRegion ICON_COMPASS = region("icon_compass");
    public static final TextureAtlasRegion ICON_EPIC = region("icon_epic");
    public static final TextureAtlasRegion ICON_GILDED_CHEST = region("icon_gilded_chest");
    public static final TextureAtlasRegion ICON_GREED_COIN = region("icon_greed_coin");
    public static final TextureAtlasRegion ICON_HOURGLASS = region("icon_hourglass");
    public static final TextureAtlasRegion ICON_IDONA = region("icon_idona");
    public static final TextureAtlasRegion ICON_LIVING_CHEST = region("icon_living_chest");
    public static final TextureAtlasRegion ICON_OMEGA = region("icon_omega");
    public static final TextureAtlasRegion ICON_ORNATE_CHEST = region("icon_ornate_chest");
    public static final TextureAtlasRegion ICON_PLUS_SIGN = region("icon_plus_sign");
    public static final TextureAtlasRegion ICON_QUEST = region("icon_quest");
    public static final TextureAtlasRegion ICON_RARE = region("icon_rare");
    public static final TextureAtlasRegion ICON_SCRAPPY = region("icon_scrappy");
    public static final TextureAtlasRegion ICON_SPECIAL = region("icon_special");
    public static final TextureAtlasRegion ICON_TREASURE_CHEST = region("icon_treasure_chest");
    public static final TextureAtlasRegion ICON_VAULT_ORE = region("icon_vault_ore");
    /**
     * The list is mostly alphabetical, but ICON_TENOS sits after ICON_VAULT_ORE. Placement among
     * plain regions has no effect, because none of them reads another field.
     */
    public static final TextureAtlasRegion ICON_TENOS = region("icon_tenos");
    public static final TextureAtlasRegion ICON_VELARA = region("icon_velara");
    public static final TextureAtlasRegion ICON_WENDARR = region("icon_wendarr");
    public static final TextureAtlasRegion ICON_WOODEN_CHEST = region("icon_wooden_chest");
    public static final TextureAtlasRegion INSCRIPTION_NO_ITEM = region("inscription_no_item");
    /**
     * These INSET_*_SLOT_BACKGROUND entries are plain regions, not nine-slices, even though they
     * share the INSET_ prefix with nine-slice fields below such as INSET_BLACK_BACKGROUND. Turning
     * one kind into the other changes the field's type, so every user of it must change too.
     */
    public static final TextureAtlasRegion INSET_CARD_SLOT_BACKGROUND = region("inset_card_slot_background");
    public static final TextureAtlasRegion INSET_CRAFTING_RESULT_SLOT_BACKGROUND = region("inset_crafting_result_slot_background");
    public static final TextureAtlasRegion INSET_DISABLED_ITEM_SLOT_BACKGROUND = region("inset_disabled_item_slot_background");
    public static final TextureAtlasRegion INSET_ITEM_SLOT_BACKGROUND = region("inset_item_slot_background");
    public static final TextureAtlasRegion ITEM_SLOT_ANCIENT_RELIC_DISABLED = region("item_slot_ancient_relic_disabled");
    public static final TextureAtlasRegion ITEM_SLOT_COMPANION_SLOT_DISABLED = region("item_slot_companion_slot_disabled");
    public static final TextureAtlasRegion ITEM_SLOT_RELIC_SLOT_DISABLED = region("item_slot_relic_slot_disabled");
    /**
     * These four landscape toggle fields are also the plain and hover pictures of
     * LANDSCAPE_BUTTON_TOGGLE_OFF_TEXTURES and LANDSCAPE_BUTTON_TOGGLE_ON_TEXTURES below. The
     * disabled and pressed pictures of those sets are built inline there.
     */
    public static final TextureAtlasRegion LANDSCAPE_BUTTON_TOGGLE_OFF = region("landscape_button_toggle_off");
    public static final TextureAtlasRegion LANDSCAPE_BUTTON_TOGGLE_OFF_HOVER = region("landscape_button_toggle_off_hover");
    public static final TextureAtlasRegion LANDSCAPE_BUTTON_TOGGLE_ON = region("landscape_button_toggle_on");
    public static final TextureAtlasRegion LANDSCAPE_BUTTON_TOGGLE_ON_HOVER = region("landscape_button_toggle_on_hover");
    public static final TextureAtlasRegion LIVING_BARREL_SMALL_ICON = region("living_barrel_small_icon");
    public static final TextureAtlasRegion LIVING_CHEST_SMALL_ICON = region("living_chest_small_icon");
    /**
     * The greed map uses one matrix picture plus four seal pictures, one each for bottom, left,
     * right and top, all kept as separate regions.
     */
    public static final TextureAtlasRegion MAP_GREED_MATRIX = region("map_greed_matrix");
    public static final TextureAtlasRegion MAP_GREED_SEAL_BOTTOM = region("map_greed_seal_bottom");
    public static final TextureAtlasRegion MAP_GREED_SEAL_LEFT = region("map_greed_seal_left");
    public static final TextureAtlasRegion MAP_GREED_SEAL_RIGHT = region("map_greed_seal_right");
    public static final TextureAtlasRegion MAP_GREED_SEAL_TOP = region("map_greed_seal_top");
    /**
     * The map room pictures include four start rooms, one per direction (east, north, south,
     * west). The tunnels come as one picture per axis, X and Z.
     */
    public static final TextureAtlasRegion MAP_ROOM_BOSS = region("map_room_boss");
    public static final TextureAtlasRegion MAP_ROOM_CAKE_TARGET = region("map_room_cake_target");
    public static final TextureAtlasRegion MAP_ROOM_CHALLENGE = region("map_room_challenge");
    public static final TextureAtlasRegion MAP_ROOM_COMMON = region("map_room_common");
    public static final TextureAtlasRegion MAP_ROOM_COMPLETE = region("map_room_complete");
    public static final TextureAtlasRegion MAP_ROOM_FAILED = region("map_room_failed");
    public static final TextureAtlasRegion MAP_ROOM_OMEGA = region("map_room_omega");
    public static final TextureAtlasRegion MAP_ROOM_ORE = region("map_room_ore");
    public static final TextureAtlasRegion MAP_ROOM_RAW = region("map_room_raw");
    public static final TextureAtlasRegion MAP_ROOM_START_EAST = region("map_room_start_east");
    public static final TextureAtlasRegion MAP_ROOM_START_NORTH = region("map_room_start_north");
    public static final TextureAtlasRegion MAP_ROOM_START_SOUTH = region("map_room_start_south");
    public static final TextureAtlasRegion MAP_ROOM_START_WEST = region("map_room_start_west");
    public static final TextureAtlasRegion MAP_TUNNEL_X = region("map_tunnel_x");
    public static final TextureAtlasRegion MAP_TUNNEL_Z = region("map_tunnel_z");
    public static final TextureAtlasRegion MINIMAP_ARROW = region("minimap_arrow");
    public static final TextureAtlasRegion NEW_BADGE = region("new_badge");
    public static final TextureAtlasRegion ORNATE_BARREL_SMALL_ICON = region("ornate_barrel_small_icon");
    public static final TextureAtlasRegion ORNATE_CHEST_SMALL_ICON = region("ornate_chest_small_icon");
    /**
     * The prestige pictures are three states (empty, hovered, unlocked) plus a level bar trio of
     * bar, background and gained XP. These mirror the VAULT_LEVEL_BAR trio near the end of the
     * list, but use separate atlas entries.
     */
    public static final TextureAtlasRegion PRESTIGE_EMPTY = region("prestige_empty");
    public static final TextureAtlasRegion PRESTIGE_HOVERED = region("prestige_hovered");
    public static final TextureAtlasRegion PRESTIGE_UNLOCKED = region("prestige_unlocked");
    public static final TextureAtlasRegion PRESTIGE_VAULT_LEVEL_BAR = region("prestige_vault_level_bar");
    public static final TextureAtlasRegion PRESTIGE_VAULT_LEVEL_BAR_BACKGROUND = region("prestige_vault_level_bar_background");
    public static final TextureAtlasRegion PRESTIGE_VAULT_LEVEL_BAR_GAINED_XP = region("prestige_vault_level_bar_gained_xp");
    /**
     * The progress arrow is split into four regions: the arrow, its background, an error variant
     * and a foreground.
     */
    public static final TextureAtlasRegion PROGRESS_ARROW = region("progress_arrow");
    public static final TextureAtlasRegion PROGRESS_ARROW_BACKGROUND = region("progress_arrow_background");
    public static final TextureAtlasRegion PROGRESS_ARROW_ERROR = region("progress_arrow_error");
    public static final TextureAtlasRegion PROGRESS_ARROW_FOREGROUND = region("progress_arrow_foreground");
    /**
     * The scrollbar handle has a normal and a slim form, each with its own disabled picture,
     * giving four independent regions.
     */
    public static final TextureAtlasRegion SCROLLBAR_HANDLE = region("scrollbar_handle");
    public static final TextureAtlasRegion SCROLLBAR_HANDLE_DISABLED = region("scrollbar_handle_disabled");
    public static final TextureAtlasRegion SCROLLBAR_HANDLE_SLIM = region("scrollbar_handle_slim");
    public static final TextureAtlasRegion SCROLLBAR_HANDLE_SLIM_DISABLED = region("scrollbar_handle_slim_disabled");
    /**
     * The simple map set covers boss, challenge, common, omega, ore, raw, the four start
     * directions, both tunnel axes and the minimap arrow. It has no counterpart for
     * MAP_ROOM_CAKE_TARGET, MAP_ROOM_COMPLETE or MAP_ROOM_FAILED.
     */
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_BOSS = region("simple_map_room_boss");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_CHALLENGE = region("simple_map_room_challenge");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_COMMON = region("simple_map_room_common");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_OMEGA = region("simple_map_room_omega");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_ORE = region("simple_map_room_ore");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_RAW = region("simple_map_room_raw");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_START_EAST = region("simple_map_room_start_east");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_START_NORTH = region("simple_map_room_start_north");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_START_SOUTH = region("simple_map_room_start_south");
    public static final TextureAtlasRegion SIMPLE_MAP_ROOM_START_WEST = region("simple_map_room_start_west");
    public static final TextureAtlasRegion SIMPLE_MAP_TUNNEL_X = region("simple_map_tunnel_x");
    public static final TextureAtlasRegion SIMPLE_MAP_TUNNEL_Z = region("simple_map_tunnel_z");
    public static final TextureAtlasRegion SIMPLE_MINIMAP_ARROW = region("simple_minimap_arrow");
    /**
     * The slider has a normal and a small form, each with a hover picture. Only the normal form
     * has a background region here.
     */
    public static final TextureAtlasRegion SLIDER = region("slider");
    public static final TextureAtlasRegion SLIDER_BACKGROUND = region("slider_background");
    public static final TextureAtlasRegion SLIDER_HOVER = region("slider_hover");
    public static final TextureAtlasRegion SLIDER_SMALL = region("slider_small");
    public static final TextureAtlasRegion SLIDER_SMALL_HOVER = region("slider_small_hover");
    public static final TextureAtlasRegion SOUL_SHARD_TRADE_ORNAMENT = region("soul_shard_trade_ornament");
    /**
     * Tab backgrounds exist for four sides (bottom, left, right, top), each in plain, disabled and
     * selected form: twelve regions in all.
     */
    public static final TextureAtlasRegion TAB_BACKGROUND_BOTTOM = region("tab_background_bottom");
    public static final TextureAtlasRegion TAB_BACKGROUND_BOTTOM_DISABLED = region("tab_background_bottom_disabled");
    public static final TextureAtlasRegion TAB_BACKGROUND_BOTTOM_SELECTED = region("tab_background_bottom_selected");
    public static final TextureAtlasRegion TAB_BACKGROUND_LEFT = region("tab_background_left");
    public static final TextureAtlasRegion TAB_BACKGROUND_LEFT_DISABLED = region("tab_background_left_disabled");
    public static final TextureAtlasRegion TAB_BACKGROUND_LEFT_SELECTED = region("tab_background_left_selected");
    public static final TextureAtlasRegion TAB_BACKGROUND_RIGHT = region("tab_background_right");
    public static final TextureAtlasRegion TAB_BACKGROUND_RIGHT_DISABLED = region("tab_background_right_disabled");
    public static final TextureAtlasRegion TAB_BACKGROUND_RIGHT_SELECTED = region("tab_background_right_selected");
    public static final TextureAtlasRegion TAB_BACKGROUND_TOP = region("tab_background_top");
    public static final TextureAtlasRegion TAB_BACKGROUND_TOP_DISABLED = region("tab_background_top_disabled");
    public static final TextureAtlasRegion TAB_BACKGROUND_TOP_SELECTED = region("tab_background_top_selected");
    public static final TextureAtlasRegion TAB_COUNTDOWN_BACKGROUND = region("tab_countdown_background");
    public static final TextureAtlasRegion TAB_ICON_ABILITIES = region("tab_icon_abilities");
    public static final TextureAtlasRegion TAB_ICON_BLACKLIST = region("tab_icon_blacklist");
    public static final TextureAtlasRegion TAB_ICON_CATALYST = region("tab_icon_catalyst");
    public static final TextureAtlasRegion TAB_ICON_COOP = region("tab_icon_coop");
    public static final TextureAtlasRegion TAB_ICON_CRYSTAL = region("tab_icon_crystal");
    public static final TextureAtlasRegion TAB_ICON_EMBLEM = region("tab_icon_emblem");
    public static final TextureAtlasRegion TAB_ICON_EXPERTISES = region("tab_icon_expertises");
    public static final TextureAtlasRegion TAB_ICON_FAVORITES = region("tab_icon_favorites");
    /**
     * The favorites tab has a second, gray icon as its own region. The theme icons that follow are
     * numbered 1 to 4, each a separate name string.
     */
    public static final TextureAtlasRegion TAB_ICON_FAVORITES_GRAY = region("tab_icon_favorites_gray");
    public static final TextureAtlasRegion TAB_ICON_GREED = region("tab_icon_greed");
    public static final TextureAtlasRegion TAB_ICON_INSCRIPTION = region("tab_icon_inscription");
    public static final TextureAtlasRegion TAB_ICON_LOOT = region("tab_icon_loot");
    public static final TextureAtlasRegion TAB_ICON_MOBS_KILLED = region("tab_icon_mobs_killed");
    public static final TextureAtlasRegion TAB_ICON_PORTAL_VAULT = region("tab_icon_portal_vault");
    public static final TextureAtlasRegion TAB_ICON_PREFIX_TITLE = region("tab_icon_prefix_title");
    public static final TextureAtlasRegion TAB_ICON_PRESTIGE_POWERS = region("tab_icon_prestige_powers");
    public static final TextureAtlasRegion TAB_ICON_RESEARCHES = region("tab_icon_researches");
    public static final TextureAtlasRegion TAB_ICON_STATISTICS = region("tab_icon_statistics");
    public static final TextureAtlasRegion TAB_ICON_SUFFIX_TITLE = region("tab_icon_suffix_title");
    public static final TextureAtlasRegion TAB_ICON_SWORD = region("tab_icon_sword");
    public static final TextureAtlasRegion TAB_ICON_TALENTS = region("tab_icon_talents");
    public static final TextureAtlasRegion TAB_ICON_TEAM = region("tab_icon_team");
    public static final TextureAtlasRegion TAB_ICON_THEME_1 = region("tab_icon_theme_1");
    public static final TextureAtlasRegion TAB_ICON_THEME_2 = region("tab_icon_theme_2");
    public static final TextureAtlasRegion TAB_ICON_THEME_3 = region("tab_icon_theme_3");
    public static final TextureAtlasRegion TAB_ICON_THEME_4 = region("tab_icon_theme_4");
    public static final TextureAtlasRegion TAB_ICON_TRAIL = region("tab_icon_trail");
    public static final TextureAtlasRegion TAB_SOULSHARD_BACKGROUND = region("tab_soulshard_background");
    public static final TextureAtlasRegion TALENT_BACKGROUND = region("talent_background");
    public static final TextureAtlasRegion TOOL_NO_ITEM = region("tool_no_item");
    public static final TextureAtlasRegion TREASURE_DOOR_SMALL_ICON = region("treasure_door_small_icon");
    public static final TextureAtlasRegion UNIQUE_CODEX_BACKGROUND = region("unique_codex_background");
    /**
     * Wardrobe filter icons, twelve in all, including an ALL and a MISSING icon beside the
     * per-item ones.
     */
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_ALL = region("unique_wardrobe_icon_all");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_AXE = region("unique_wardrobe_icon_axe");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_BOOTS = region("unique_wardrobe_icon_boots");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_CHESTPLATE = region("unique_wardrobe_icon_chestplate");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_FOCUS = region("unique_wardrobe_icon_focus");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_HELMET = region("unique_wardrobe_icon_helmet");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_LEGGINGS = region("unique_wardrobe_icon_leggings");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_MISSING = region("unique_wardrobe_icon_missing");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_SHIELD = region("unique_wardrobe_icon_shield");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_SKIN = region("unique_wardrobe_icon_skin");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_SWORD = region("unique_wardrobe_icon_sword");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_ICON_WAND = region("unique_wardrobe_icon_wand");
    /**
     * The wardrobe scrollbar and its disabled form are plain regions, while
     * UNIQUE_WARDROBE_SCROLLBAR_BACKGROUND further down is a nine-slice. The two are declared with
     * different types and helpers.
     */
    public static final TextureAtlasRegion UNIQUE_WARDROBE_SCROLLBAR = region("unique_wardrobe_scrollbar");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_SCROLLBAR_DISABLED = region("unique_wardrobe_scrollbar_disabled");
    /**
     * The wardrobe slot has plain, disabled and selected pictures as three separate regions, not a
     * button set.
     */
    public static final TextureAtlasRegion UNIQUE_WARDROBE_SLOT = region("unique_wardrobe_slot");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_SLOT_DISABLED = region("unique_wardrobe_slot_disabled");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_SLOT_SELECTED = region("unique_wardrobe_slot_selected");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_TAB_LEFT = region("unique_wardrobe_tab_left");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_TAB_LEFT_SELECTED = region("unique_wardrobe_tab_left_selected");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_TAB_RIGHT = region("unique_wardrobe_tab_right");
    public static final TextureAtlasRegion UNIQUE_WARDROBE_TAB_RIGHT_SELECTED = region("unique_wardrobe_tab_right_selected");
    public static final TextureAtlasRegion VAULT_HUNTERS_LOGO = region("vault_hunters_logo");
    /**
     * The level bar is three layered regions: bar, background and gained XP. The prestige trio
     * above uses the same three roles under its own names.
     */
    public static final TextureAtlasRegion VAULT_LEVEL_BAR = region("vault_level_bar");
    public static final TextureAtlasRegion VAULT_LEVEL_BAR_BACKGROUND = region("vault_level_bar_background");
    public static final TextureAtlasRegion VAULT_LEVEL_BAR_GAINED_XP = region("vault_level_bar_gained_xp");
    public static final TextureAtlasRegion VENDOOR_SMALL_ICON = region("vendoor_small_icon");
    public static final TextureAtlasRegion WOODEN_BARREL_SMALL_ICON = region("wooden_barrel_small_icon");
    public static final TextureAtlasRegion WOODEN_CHEST_SMALL_ICON = region("wooden_chest_small_icon");

    /**
     * Nine-slice regions start here. nineSlice(name, left, right, top, bottom) builds the same
     * "gui/screen/" id that region would, and hands it with four border sizes to NineSlice.region.
     * The order matters even though nothing here shows it. Every call uses equal sizes (3 on every
     * side, 1 for the splitter), so swapping arguments changes nothing today. A call such as
     * nineSlice("x", 2, 4, 1, 5), though, would mean left 2, right 4, top 1 and bottom 5.
     */
    public static final NineSlice.TextureRegion BACKGROUND_MINION = nineSlice("background_minion", 3, 3, 3, 3);
    /**
     * BUTTON_EMPTY, BUTTON_EMPTY_DISABLED, BUTTON_EMPTY_HOVER and BUTTON_EMPTY_PRESSED together
     * make up all of BUTTON_EMPTY_TEXTURES below. BUTTON_EMPTY_DARK_GRAY serves only as the plain
     * picture of BUTTON_EMPTY_DARK_GRAY_TEXTURES.
     */
    public static final NineSlice.TextureRegion BUTTON_EMPTY = nineSlice("button_empty", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_DARK_GRAY = nineSlice("button_empty_dark_gray", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_DISABLED = nineSlice("button_empty_disabled", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_HOVER = nineSlice("button_empty_hover", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PRESSED = nineSlice("button_empty_pressed", 3, 3, 3, 3);
    /**
     * BUTTON_EMPTY_PURPLE and its DISABLED and HOVER fields feed BUTTON_EMPTY_PURPLE_TEXTURES.
     * That set's pressed picture has no field and is built inline there.
     */
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE = nineSlice("button_empty_purple", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE_DISABLED = nineSlice("button_empty_purple_disabled", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion BUTTON_EMPTY_PURPLE_HOVER = nineSlice("button_empty_purple_hover", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion CARD_BINDER_BACKGROUND = nineSlice("card_binder_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion CARD_BINDER_SLOT_9 = nineSlice("card_binder_slot_9", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion DEFAULT_WINDOW_BACKGROUND = nineSlice("default_window_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion ENCHANTING_TABLE_BUTTON_CORNERS = nineSlice("enchanting_table_button_corners", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion HUD_CONTROLS_BACKGROUND = nineSlice("hud_controls_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_BLACK_BACKGROUND = nineSlice("inset_black_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_DARK_BG = nineSlice("inset_dark_bg", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_DARK_GREY_BACKGROUND = nineSlice("inset_dark_grey_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_DARK_GREY_OUTLINE = nineSlice("inset_dark_grey_outline", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_GREY_BACKGROUND = nineSlice("inset_grey_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion INSET_VERTICAL_SEPARATOR = nineSlice("inset_vertical_separator", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion NINE_SLICE_EMPTY = nineSlice("nine_slice_empty", 3, 3, 3, 3);
    /**
     * These four raise-enchanting-table fields form RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES. In
     * that set the INSET picture takes the fourth place, where the other sets put their pressed
     * picture.
     */
    public static final NineSlice.TextureRegion RAISE_ENCHANTING_TABLE_BUTTON = nineSlice("raise_enchanting_table_button", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion RAISE_ENCHANTING_TABLE_DISABLED_BUTTON = nineSlice("raise_enchanting_table_disabled_button", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion RAISE_ENCHANTING_TABLE_HOVER_BUTTON = nineSlice("raise_enchanting_table_hover_button", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion RAISE_ENCHANTING_TABLE_INSET_BUTTON = nineSlice("raise_enchanting_table_inset_button", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion UNIQUE_WARDROBE_BACKGROUND = nineSlice("unique_wardrobe_background", 3, 3, 3, 3);
    public static final NineSlice.TextureRegion UNIQUE_WARDROBE_SCROLLBAR_BACKGROUND = nineSlice("unique_wardrobe_scrollbar_background", 3, 3, 3, 3);
    /**
     * The only nine-slice here with borders of 1 instead of 3. In the order left, right, top,
     * bottom, all four are 1.
     */
    public static final NineSlice.TextureRegion VAULT_EXIT_ELEMENT_VERTICAL_SPLITTER = nineSlice("vault_exit_element_vertical_splitter", 1, 1, 1, 1);

    /**
     * Built with ThreeSliceVertical.region directly rather than through a helper, so the
     * "gui/screen/" prefix is written out here. It has to be kept in step with region and
     * nineSlice if that prefix changes. The two numbers, both 1, are the sizes
     * ThreeSliceVertical.region takes.
     */
    public static final ThreeSliceVertical.TextureRegion CARD_BINDER_VERTICAL_SEPARATOR = ThreeSliceVertical.region(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/card_binder_vertical_separator"), 1, 1);

    /**
     * Button picture sets start here. Each groups four pictures, passed by name in the order
     * plain, hover, disabled, pressed. NineSliceButtonTextures sets are built from nineSlice
     * results and ButtonTextures sets from region results. Every nine-slice set keeps a border of
     * 3 on all four pictures. Pictures built inline inside a set have no field, so they are
     * reachable only through the set.
     */
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_ALCHEMY_MODIFIER_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            nineSlice("button_alchemy_modifier", 3, 3, 3, 3), nineSlice("button_alchemy_modifier_hover", 3, 3, 3, 3), nineSlice("button_alchemy_modifier_disabled", 3, 3, 3, 3), nineSlice("button_alchemy_modifier_pressed", 3, 3, 3, 3));
    public static final ButtonElement.ButtonTextures BUTTON_CRAFT_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_craft"), region("button_craft_hover"), region("button_craft_disabled"), region("button_craft_pressed"));
    /**
     * Although it shares the button_empty stem, this set is made of plain regions.
     * BUTTON_EMPTY_TEXTURES, by contrast, is made of nine-slices.
     */
    public static final ButtonElement.ButtonTextures BUTTON_EMPTY_16_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_empty_16"), region("button_empty_16_hover"), region("button_empty_16_disabled"), region("button_empty_16_pressed"));
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_BLUE_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            nineSlice("button_empty_blue", 3, 3, 3, 3), nineSlice("button_empty_blue_hover", 3, 3, 3, 3), nineSlice("button_empty_blue_disabled", 3, 3, 3, 3), nineSlice("button_empty_blue_pressed", 3, 3, 3, 3));
    /**
     * Reuses BUTTON_EMPTY_DARK_GRAY from above. Java initializes static fields top to bottom and
     * rejects a plain-name forward reference, so this set, like every set that names an earlier
     * field, has to stay below the field it reads. Written as
     * ScreenTextures.BUTTON_EMPTY_DARK_GRAY above that field, the reference would compile but pass
     * null.
     */
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_DARK_GRAY_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            BUTTON_EMPTY_DARK_GRAY, nineSlice("button_empty_dark_gray_hover", 3, 3, 3, 3), nineSlice("button_empty_dark_gray_disabled", 3, 3, 3, 3), nineSlice("button_empty_dark_gray_pressed", 3, 3, 3, 3));
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_GRAY_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            nineSlice("button_empty_gray", 3, 3, 3, 3), nineSlice("button_empty_gray_hover", 3, 3, 3, 3), nineSlice("button_empty_gray_disabled", 3, 3, 3, 3), nineSlice("button_empty_gray_pressed", 3, 3, 3, 3));
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_GREEN_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            nineSlice("button_empty_green", 3, 3, 3, 3), nineSlice("button_empty_green_hover", 3, 3, 3, 3), nineSlice("button_empty_green_disabled", 3, 3, 3, 3), nineSlice("button_empty_green_pressed", 3, 3, 3, 3));
    /**
     * Mixes three purple fields from above with one inline pressed picture. The plain, hover and
     * disabled pictures can also be used alone through their fields; the pressed one cannot.
     */
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_PURPLE_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            BUTTON_EMPTY_PURPLE, BUTTON_EMPTY_PURPLE_HOVER, BUTTON_EMPTY_PURPLE_DISABLED, nineSlice("button_empty_purple_pressed", 3, 3, 3, 3));
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_RED_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            nineSlice("button_empty_red", 3, 3, 3, 3), nineSlice("button_empty_red_hover", 3, 3, 3, 3), nineSlice("button_empty_red_disabled", 3, 3, 3, 3), nineSlice("button_empty_red_pressed", 3, 3, 3, 3));
    /**
     * Built entirely from the four BUTTON_EMPTY fields, passed as plain, hover, disabled, pressed.
     * The fields themselves are declared with disabled before hover, so the argument order here
     * does not follow declaration order.
     */
    public static final NineSliceButtonElement.NineSliceButtonTextures BUTTON_EMPTY_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            BUTTON_EMPTY, BUTTON_EMPTY_HOVER, BUTTON_EMPTY_DISABLED, BUTTON_EMPTY_PRESSED);
    /**
     * Reuses BUTTON_HISTORY as the plain picture. The other three use the button_history_ stem
     * with _hover, _disabled and _pressed.
     */
    public static final ButtonElement.ButtonTextures BUTTON_HISTORY_TEXTURES = new ButtonElement.ButtonTextures(
            BUTTON_HISTORY, region("button_history_hover"), region("button_history_disabled"), region("button_history_pressed"));
    /**
     * Same pattern as the history set, with BUTTON_QUEST as the reused plain picture.
     */
    public static final ButtonElement.ButtonTextures BUTTON_QUEST_TEXTURES = new ButtonElement.ButtonTextures(
            BUTTON_QUEST, region("button_quest_hover"), region("button_quest_disabled"), region("button_quest_pressed"));
    /**
     * Four skill altar sets (copy, import, save, share) follow one pattern: each builds all four
     * pictures inline from its own name stem.
     */
    public static final ButtonElement.ButtonTextures BUTTON_SKILL_ALTAR_COPY_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_skill_altar_copy"), region("button_skill_altar_copy_hover"), region("button_skill_altar_copy_disabled"), region("button_skill_altar_copy_pressed"));
    public static final ButtonElement.ButtonTextures BUTTON_SKILL_ALTAR_IMPORT_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_skill_altar_import"), region("button_skill_altar_import_hover"), region("button_skill_altar_import_disabled"), region("button_skill_altar_import_pressed"));
    public static final ButtonElement.ButtonTextures BUTTON_SKILL_ALTAR_SAVE_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_skill_altar_save"), region("button_skill_altar_save_hover"), region("button_skill_altar_save_disabled"), region("button_skill_altar_save_pressed"));
    public static final ButtonElement.ButtonTextures BUTTON_SKILL_ALTAR_SHARE_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_skill_altar_share"), region("button_skill_altar_share_hover"), region("button_skill_altar_share_disabled"), region("button_skill_altar_share_pressed"));
    /**
     * Separate sets for the off and on states. Unlike the landscape pair below, none of their
     * pictures is also a field.
     */
    public static final ButtonElement.ButtonTextures BUTTON_TOGGLE_OFF_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_toggle_off"), region("button_toggle_off_hover"), region("button_toggle_off_disabled"), region("button_toggle_off_pressed"));
    public static final ButtonElement.ButtonTextures BUTTON_TOGGLE_ON_TEXTURES = new ButtonElement.ButtonTextures(
            region("button_toggle_on"), region("button_toggle_on_hover"), region("button_toggle_on_disabled"), region("button_toggle_on_pressed"));
    /**
     * Although named without the _TEXTURES suffix, CARD_BINDER_BACK, CARD_BINDER_NEXT and
     * CYCLE_BUTTONS are four-picture ButtonTextures sets like those around them. CYCLE_BUTTONS
     * uses the cycle_buttons stem, so its pictures are distinct from the plain CYCLE and
     * CYCLE_HIGHLIGHT regions.
     */
    public static final ButtonElement.ButtonTextures CARD_BINDER_BACK = new ButtonElement.ButtonTextures(
            region("card_binder_back"), region("card_binder_back_hover"), region("card_binder_back_disabled"), region("card_binder_back_pressed"));
    public static final ButtonElement.ButtonTextures CARD_BINDER_NEXT = new ButtonElement.ButtonTextures(
            region("card_binder_next"), region("card_binder_next_hover"), region("card_binder_next_disabled"), region("card_binder_next_pressed"));
    public static final ButtonElement.ButtonTextures CYCLE_BUTTONS = new ButtonElement.ButtonTextures(
            region("cycle_buttons"), region("cycle_buttons_hover"), region("cycle_buttons_disabled"), region("cycle_buttons_pressed"));
    /**
     * Reuses the plain and hover landscape toggle fields declared with the plain regions. Only
     * disabled and pressed are built inline here.
     */
    public static final ButtonElement.ButtonTextures LANDSCAPE_BUTTON_TOGGLE_OFF_TEXTURES = new ButtonElement.ButtonTextures(
            LANDSCAPE_BUTTON_TOGGLE_OFF, LANDSCAPE_BUTTON_TOGGLE_OFF_HOVER, region("landscape_button_toggle_off_disabled"), region("landscape_button_toggle_off_pressed"));
    public static final ButtonElement.ButtonTextures LANDSCAPE_BUTTON_TOGGLE_ON_TEXTURES = new ButtonElement.ButtonTextures(
            LANDSCAPE_BUTTON_TOGGLE_ON, LANDSCAPE_BUTTON_TOGGLE_ON_HOVER, region("landscape_button_toggle_on_disabled"), region("landscape_button_toggle_on_pressed"));
    /**
     * Built entirely from the four raise-enchanting-table nine-slice fields above, with the inset
     * picture in the fourth place.
     */
    public static final NineSliceButtonElement.NineSliceButtonTextures RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES = new NineSliceButtonElement.NineSliceButtonTextures(
            RAISE_ENCHANTING_TABLE_BUTTON, RAISE_ENCHANTING_TABLE_HOVER_BUTTON, RAISE_ENCHANTING_TABLE_DISABLED_BUTTON, RAISE_ENCHANTING_TABLE_INSET_BUTTON);

    /**
     * The codex navigation sets for left and right, again named without a _TEXTURES suffix, each
     * build all four pictures inline.
     */
    public static final ButtonElement.ButtonTextures UNIQUE_CODEX_NAV_LEFT = new ButtonElement.ButtonTextures(
            region("unique_codex_nav_left"), region("unique_codex_nav_left_hover"), region("unique_codex_nav_left_disabled"), region("unique_codex_nav_left_pressed"));
    public static final ButtonElement.ButtonTextures UNIQUE_CODEX_NAV_RIGHT = new ButtonElement.ButtonTextures(
            region("unique_codex_nav_right"), region("unique_codex_nav_right_hover"), region("unique_codex_nav_right_disabled"), region("unique_codex_nav_right_pressed"));

    /**
     * Private and empty, so no instance can be made. The class is final as well, and everything is
     * reached through its static fields.
     */
    private ScreenTextures() {
    }

    /**
     * Builds a plain region from a short name. For example, region("blank") passes
     * ModTextureAtlases.SCREEN and VaultMod.id("gui/screen/blank") to TextureAtlasRegion.of. The
     * name is joined without any check, so a name containing a slash, such as "a/b", yields
     * "gui/screen/a/b". The method runs from field initializers, so it must not read any field of
     * this class, which may still be null while initialization is in progress.
     */
    private static TextureAtlasRegion region(String name) {
        return TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/" + name));
    }

    /**
     * Uses the same id scheme as region and hands the four border sizes on to NineSlice.region in
     * unchanged order. For example, nineSlice("button_empty", 3, 3, 3, 3) gives
     * VaultMod.id("gui/screen/button_empty") with left, right, top and bottom all 3. No range
     * check happens here: zero, negative or oversized borders reach NineSlice.region exactly as
     * given.
     */
    private static NineSlice.TextureRegion nineSlice(String name, int left, int right, int top, int bottom) {
        return NineSlice.region(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/" + name), left, right, top, bottom);
    }

}
