/*
 * Collects the ids of empty-slot sprites and adds them to one texture atlas while it is being
 * stitched. Each icon constant is built by icon, which also records it in ICONS as the class
 * initializes. onTextureStitch then passes ICONS, plus the ids derived from CURIOS_SLOTS, to the
 * event. A constant only reaches the atlas if it was made through icon.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The pictures empty slots show, sprites of the block atlas (gui/slot/...). They are added to the
 * block atlas when it is stitched, with the icons of the curios slots the equipment slots show.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModSlotIcons {
    /**
     * This list must stay above the icon constants, because static fields initialize in textual
     * order. Declared below them, icon would call add on a null list and class initialization
     * would fail.
     */
    private static final List<ResourceLocation> ICONS = new ArrayList<>();
    /**
     * Each entry becomes a sprite id through getEquipmentSlotIcon. "magnet" becomes
     * gui/slot/curios/magnet_slot. Adding a name here is enough to have its icon stitched.
     */
    private static final String[] CURIOS_SLOTS = {"vault_pouch", "blue_trinket", "red_trinket", "compass", "network_grid", "battery", "pet", "magnet"};

    public static final ResourceLocation AUGMENT_NO_ITEM = icon("augment_no_item");
    public static final ResourceLocation CAPSTONE_NO_ITEM = icon("capstone_no_item");
    public static final ResourceLocation CARD_UPGRADE_NO_ITEM = icon("card_upgrade_no_item");
    public static final ResourceLocation COINS_NO_ITEM = icon("coins_no_item");
    public static final ResourceLocation COMPANION_ANCIENT_RELIC_SLOT = icon("companion_ancient_relic_slot");
    public static final ResourceLocation COMPANION_RELIC_SLOTS = icon("companion_relic_slots");
    public static final ResourceLocation COMPANION_TRAIL_NO_ITEM = icon("companion_trail_no_item");
    public static final ResourceLocation CRYSTAL_NO_ITEM = icon("crystal_no_item");
    public static final ResourceLocation EMERALD_NO_ITEM = icon("emerald_no_item");
    public static final ResourceLocation ETCHING_NO_ITEM = icon("etching_no_item");
    public static final ResourceLocation OBJECTIVE_MODIFIER_NO_ITEM = icon("objective_modifier_no_item");
    public static final ResourceLocation PAINITE_NO_ITEM = icon("painite_no_item");
    public static final ResourceLocation SEAL_NO_ITEM = icon("seal_no_item");
    public static final ResourceLocation SIGIL_NO_ITEM = icon("sigil_no_item");
    public static final ResourceLocation TOOL_NO_ITEM = icon("tool_no_item");
    public static final ResourceLocation VORPAL_NO_ITEM = icon("vorpal_no_item");

    /**
     * Creates the id and records it in one step, so declaring a constant with icon(...) is all it
     * takes to have it stitched.
     */
    private static ResourceLocation icon(String name) {
        ResourceLocation location = VaultMod.id("gui/slot/" + name);
        ICONS.add(location);
        return location;
    }

    /** The icon of an empty equipment slot that stands for the curios slot of that identifier. */
    public static ResourceLocation getEquipmentSlotIcon(String curiosIdentifier) {
        // The stitch loop and the code that looks up a slot's icon both build their ids with this
        // method, so the two agree by construction.
        return VaultMod.id("gui/slot/curios/" + curiosIdentifier + "_slot");
    }

    @SubscribeEvent
    public static void onTextureStitch(TextureStitchEvent.Pre event) {
        // The stitch event fires once per atlas. Any atlas whose location differs from
        // InventoryMenu.f_39692_ returns here untouched.
        if (!event.getAtlas().m_118330_().equals(InventoryMenu.f_39692_)) {
            return;
        }
        for (ResourceLocation icon : ICONS) {
            event.addSprite(icon);
        }
        for (String slot : CURIOS_SLOTS) {
            event.addSprite(getEquipmentSlotIcon(slot));
        }
    }
}
