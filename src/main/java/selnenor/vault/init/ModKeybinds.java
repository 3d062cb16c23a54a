/*
 * Creates the mod's key mappings in the client setup event and registers each with the game
 * through ClientRegistry as it is made. Before that event, every mapping field here is null and
 * abilityQuickfireKey is empty, so code that reads them earlier has to allow for that. One extra
 * quickfire mapping is made per group in the ability tree, if the tree is loaded.
 */
package selnenor.vault.init;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.VaultMod;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ClientRegistry;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key bindings, made and registered with the game in client setup (until then each
 * field is null, which the callers allow for). Every ability group of the ability tree gets an
 * unbound quickfire key of its own, kept by group id in abilityQuickfireKey.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModKeybinds {
    /**
     * Every mapping made here shares this category, which groups them together in the controls
     * list.
     */
    private static final String CATEGORY = "key.categories." + VaultMod.MOD_ID;

    public static KeyMapping openAbilityTree;
    public static KeyMapping openVaultMap;
    public static KeyMapping holdVaultMap;
    public static KeyMapping openMapMarkerWheel;
    public static KeyMapping openCompass;
    public static KeyMapping openBingo;
    public static KeyMapping showRaidInfo;
    public static KeyMapping holdShowHud;
    public static KeyMapping toggleHudPieces;
    public static KeyMapping holdXpTracker;
    public static KeyMapping bountyStatusKey;
    public static KeyMapping compareGear;
    public static KeyMapping drinkPotion;
    public static KeyMapping stopSpectatingKey;
    public static KeyMapping prestigeActivationScreenKey;
    public static KeyMapping abilityCastKey;
    public static KeyMapping openVaultOptions;

    /** The quickfire key of each ability group, by the group's id. */
    public static final Map<String, KeyMapping> abilityQuickfireKey = new LinkedHashMap<>();

    @SubscribeEvent
    public static void register(FMLClientSetupEvent event) {
        openAbilityTree = key("open_ability_tree", GLFW.GLFW_KEY_H);
        openVaultMap = key("open_vault_map", GLFW.GLFW_KEY_M);
        // Several defaults are shared: TAB by holdVaultMap, showRaidInfo, holdXpTracker and
        // bountyStatusKey, and LEFT_SHIFT by compareGear and stopSpectatingKey.
        holdVaultMap = key("hold_vault_map", GLFW.GLFW_KEY_TAB);
        openMapMarkerWheel = key("open_map_marker_wheel", GLFW.GLFW_KEY_V);
        openCompass = key("open_compass", GLFW.GLFW_KEY_K);
        openBingo = key("open_bingo", GLFW.GLFW_KEY_B);
        showRaidInfo = key("show_raid_info", GLFW.GLFW_KEY_TAB);
        holdShowHud = key("hold_show_hud", GLFW.GLFW_KEY_LEFT_ALT);
        // GLFW_KEY_UNKNOWN leaves toggleHudPieces, abilityCastKey and every quickfire mapping
        // unbound until the player assigns a key.
        toggleHudPieces = key("toggle_hud_pieces", GLFW.GLFW_KEY_UNKNOWN);
        holdXpTracker = key("hold_xp_tracker", GLFW.GLFW_KEY_TAB);
        bountyStatusKey = key("bounty_status", GLFW.GLFW_KEY_TAB);
        compareGear = key("compare_gear", GLFW.GLFW_KEY_LEFT_SHIFT);
        drinkPotion = key("drink_potion", GLFW.GLFW_KEY_R);
        stopSpectatingKey = key("stop_spectating", GLFW.GLFW_KEY_LEFT_SHIFT);
        prestigeActivationScreenKey = key("prestige_activation_screen", GLFW.GLFW_KEY_P);
        abilityCastKey = key("ability_cast", GLFW.GLFW_KEY_UNKNOWN);
        openVaultOptions = key("open_vault_options", GLFW.GLFW_KEY_O);

        // When ModConfigs.ABILITIES or its tree is null, no quickfire mappings are made, and since
        // client setup fires once, the map stays empty.
        AbilityTree tree = ModConfigs.ABILITIES == null ? null : ModConfigs.ABILITIES.tree;
        if (tree != null) {
            for (Skill group : tree.skills) {
                // For a group id "x", the name becomes key.<mod id>.quickfire.x. The LinkedHashMap
                // keeps the tree's order, and a repeated group id would replace the earlier map
                // entry while both mappings stay registered.
                abilityQuickfireKey.put(group.getId(), key("quickfire." + group.getId(), GLFW.GLFW_KEY_UNKNOWN));
            }
        }
    }

    private static KeyMapping key(String name, int keyCode) {
        // Every mapping uses the UNIVERSAL conflict context and no modifier. The name is built as
        // "key." + mod id + "." + name, so open_vault_map becomes key.<mod id>.open_vault_map.
        KeyMapping mapping = new KeyMapping("key." + VaultMod.MOD_ID + "." + name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, keyCode, CATEGORY);
        ClientRegistry.registerKeyBinding(mapping);
        return mapping;
    }
}
