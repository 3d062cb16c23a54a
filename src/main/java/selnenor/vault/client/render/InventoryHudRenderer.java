/*
 * Builds a static list of HUD modules the first time it is needed, draws them each frame, and
 * merges them with the HUD's registered modules for the editor. render draws nothing while the
 * edit screen is open or there is no local player; otherwise it builds the list if it is empty and
 * draws each module that is neither hidden nor replaced by the modern HUD. render, getModules and
 * entries all share that one list. reset empties the list and clears the entries flag, so the next
 * call rebuilds both. The item modules read the player's armor and curios slots through suppliers,
 * and nested enums parse and cycle option strings.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.accessibility.InventoryHudEditScreen;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.render.hud.HiddenHudPieces;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.client.render.hud.module.AbilitiesCooldownModule;
import selnenor.vault.client.render.hud.module.AbilitiesModule;
import selnenor.vault.client.render.hud.module.BackpackModule;
import selnenor.vault.client.render.hud.module.BountyHudModule;
import selnenor.vault.client.render.hud.module.CompassHudModule;
import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.client.render.hud.module.ItemHudModule;
import selnenor.vault.client.render.hud.module.PickupNotifierModule;
import selnenor.vault.client.render.hud.module.PotionStatusModule;
import selnenor.vault.client.render.hud.module.TeamFeedModule;
import selnenor.vault.client.render.hud.module.VaultBarModule;
import selnenor.vault.client.render.hud.module.VaultPointsModule;
import selnenor.vault.client.render.hud.module.VaultPotionModule;
import selnenor.vault.client.render.hud.module.context.IModuleRenderContext;
import selnenor.vault.client.render.hud.module.vault.VaultClockModule;
import selnenor.vault.client.render.hud.module.vault.VaultMapOverlayModule;
import selnenor.vault.client.render.hud.module.vault.VaultMinimapModule;
import selnenor.vault.client.render.hud.module.vault.VaultModifiersModule;
import selnenor.vault.client.render.hud.module.vault.VaultObjectivesModule;
import selnenor.vault.client.render.hud.module.vault.VaultPartyModule;
import selnenor.vault.client.render.hud.module.vault.VaultXpTrackerModule;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.gear.VaultCharmItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class InventoryHudRenderer {
    /**
     * Filled only by initModules, which runs when render or getModules finds the list empty; an
     * empty list is the only sign that it still needs building.
     */
    private static final List<InventoryHudModule> MODULES = new ArrayList<>();

    public static void reset() {
        // Both parts must be cleared together: otherwise entries() would keep the modules it
        // handed over before, while render would use a new set.
        MODULES.clear();
        entriesBuilt = false;
    }

    /**
     * Whether the modules have been handed to {@link HudEntries} since the last reset.
     */
    private static boolean entriesBuilt;

    /**
     * Every HUD entry the editor can move: the HUD pieces, then the modules (those registered with
     * the HUD, then the built-in ones under other keys), which are built and handed over on the
     * first call.
     */
    public static List<HudEntry> entries() {
        if (!entriesBuilt) {
            entriesBuilt = true;
            // The built-in modules come through getModules, which already leaves out modules
            // replaced by the modern HUD. So the modern setting at the time of the first call
            // decides what the editor receives.
            List<InventoryHudModule<?>> modules = new ArrayList<>();
            HudEntries.createRegisteredModules(modules);
            // A built-in module joins only where no registered module has its key.
            for (InventoryHudModule<?> module : getModules()) {
                // Matching is by key only. For example, if a registered module has the key
                // "helmet", the built-in helmet module is dropped. A built-in module whose key was
                // already added earlier is also dropped.
                if (modules.stream().noneMatch(registered -> registered.key().equals(module.key()))) {
                    modules.add(module);
                }
            }
            HudEntries.adoptModules(modules);
        }
        // After the first call, this only returns what HudEntries holds, so changes to MODULES are
        // not seen until reset.
        return HudEntries.all();
    }

    private static void initModules() {
        // Clearing first means a second call replaces the modules instead of adding duplicates.
        MODULES.clear();
        // Armor slot indices: 3 head, 2 chest, 1 legs, 0 feet
        MODULES.add(new ItemHudModule("helmet",
                () -> Minecraft.m_91087_().f_91074_.m_150109_().m_36052_(3),
                ModOptions.HELMET));
        MODULES.add(new ItemHudModule("chestplate",
                () -> Minecraft.m_91087_().f_91074_.m_150109_().m_36052_(2),
                ModOptions.CHESTPLATE));
        MODULES.add(new ItemHudModule("leggings",
                () -> Minecraft.m_91087_().f_91074_.m_150109_().m_36052_(1),
                ModOptions.LEGGINGS));
        MODULES.add(new ItemHudModule("boots",
                () -> Minecraft.m_91087_().f_91074_.m_150109_().m_36052_(0),
                ModOptions.BOOTS));

        // Takes the stack in the first slot (index 0) of the named curios slot type, or an empty
        // stack if the player has no such slot.
        MODULES.add(new ItemHudModule("trinket_1",
                () -> getCurioSlotByName(Minecraft.m_91087_().f_91074_, "blue_trinket"),
                ModOptions.BLUE_TRINKET));
        MODULES.add(new ItemHudModule("trinket_2",
                () -> getCurioSlotByName(Minecraft.m_91087_().f_91074_, "red_trinket"),
                ModOptions.RED_TRINKET));

        // Takes the first curios stack holding this item. Wearing none gives an empty stack.
        MODULES.add(new ItemHudModule("vault_necklace",
                () -> getCurioByIndex(Minecraft.m_91087_().f_91074_, ModItems.VAULT_NECKLACE, 0),
                ModOptions.VAULT_NECKLACE));

        MODULES.add(new ItemHudModule("god_charm",
                () -> getWornCharm(Minecraft.m_91087_().f_91074_),
                ModOptions.GOD_CHARM));

        MODULES.add(new ItemHudModule("magnet",
                () -> getCurioByIndex(Minecraft.m_91087_().f_91074_, ModItems.MAGNET, 0),
                ModOptions.MAGNET));

        MODULES.add(new CompassHudModule(ModOptions.COMPASS));

        MODULES.add(new BackpackModule());
        MODULES.add(new BountyHudModule());

        MODULES.add(new VaultModifiersModule());

        MODULES.add(new VaultClockModule());
        MODULES.add(new VaultBarModule());
        MODULES.add(new TeamFeedModule());
        MODULES.add(new VaultPointsModule());
        MODULES.add(new AbilitiesModule());
        MODULES.add(new AbilitiesCooldownModule());
        MODULES.add(new PotionStatusModule());
        MODULES.add(new VaultPotionModule());
        MODULES.add(new VaultMinimapModule());
        MODULES.add(new VaultMapOverlayModule());
        MODULES.add(new VaultXpTrackerModule());
        MODULES.add(new VaultObjectivesModule());
        MODULES.add(new VaultPartyModule());
        MODULES.add(PickupNotifierModule.INSTANCE);
    }

    public static void render(PoseStack matrixStack, float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        // The check compares the exact class, so a screen that subclasses the edit screen does not
        // stop the drawing.
        if (mc.f_91080_ != null && mc.f_91080_.getClass() == InventoryHudEditScreen.class)
            return;
        LocalPlayer player = mc.f_91074_;
        if (player == null)
            return;

        // Modules are built here only after the player check passes.
        if (MODULES.isEmpty())
            initModules();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Read once per frame, so every module in this pass sees the same setting.
        boolean modernHud = ModernHud.isModern();
        for (InventoryHudModule module : MODULES) {
            if (HiddenHudPieces.isHidden(module.key()))
                continue;
            if (modernHud && module.replacedByModernHud())
                continue;
            // Each module gets its own scale, the full window size in scaled pixels and a zero
            // offset.
            IModuleRenderContext renderContext = module.createRenderContext(
                    module.getScale(),
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    false,
                    false,
                    matrixStack,
                    partialTicks
            );
            module.render(renderContext);
        }
    }

    /**
     * A null player gives an empty stack and does not call the charm lookup.
     */
    private static ItemStack getWornCharm(@Nullable Player player) {
        if (player == null)
            return ItemStack.f_41583_;

        return VaultCharmItem.getWornCharmStack(player);
    }

    private static ItemStack getCurioByIndex(Player player, Item curio, int index) {
        List<SlotResult> slots = CuriosApi.getCuriosHelper().findCurios(player, curio);

        // An out-of-range index falls through to the empty stack. For example, index 0 with no
        // matching curios gives the empty stack.
        if (index >= 0 && index < slots.size())
            return slots.get(index).stack();
        return ItemStack.f_41583_;
    }

    private static ItemStack getCurioSlotByName(Player player, String slotName) {
        final Optional<SlotResult> slots = CuriosApi.getCuriosHelper().findCurio(player, slotName, 0);

        if (slots.isEmpty())
            return ItemStack.f_41583_;

        return slots.get().stack();
    }

    public static List<InventoryHudModule> getModules() {
        if (MODULES.isEmpty())
            initModules();
        // In the classic HUD the caller gets the live shared list. In the modern HUD it gets a new
        // filtered list from Stream.toList, which cannot be modified.
        if (!ModernHud.isModern())
            return MODULES;
        return MODULES.stream().filter(m -> !m.replacedByModernHud()).toList();
    }

    public enum InventoryHudDisplayMode {
        OFF("OFF"),
        VERY_LOW("VERY LOW"),
        LOW("LOW"),
        ALWAYS("ALWAYS");

        @Getter
        private final String serializedName;

        InventoryHudDisplayMode(String serializedName) {
            this.serializedName = serializedName;
        }

        /**
         * The comparison ignores case and uses the serialized name, not the constant name. So
         * "very low" gives VERY_LOW, but "VERY_LOW" matches nothing and falls back to ALWAYS.
         */
        public static InventoryHudDisplayMode fromString(String mode) {
            for (InventoryHudDisplayMode m : values()) {
                if (m.serializedName.equalsIgnoreCase(mode))
                    return m;
            }
            return ALWAYS;
        }

        public InventoryHudDisplayMode cycle() {
            InventoryHudDisplayMode[] values = values();
            // Wraps around to the start: ALWAYS has ordinal 3, (3 + 1) % 4 = 0, so the next value
            // is OFF.
            int nextIndex = (this.ordinal() + 1) % values.length;
            return values[nextIndex];
        }
    }

    public enum PositionMode {
        OFF("OFF"),
        RIGHT("RIGHT"),
        LEFT("LEFT"),
        BELOW("BELOW"),
        ABOVE("ABOVE"),
        ONTOP("ONTOP");

        @Getter
        private final String serializedName;

        PositionMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public static PositionMode fromString(String mode) {
            for (PositionMode m : values()) {
                if (m.serializedName.equalsIgnoreCase(mode))
                    return m;
            }
            // Any unrecognised string, including null, turns positioning off.
            return OFF;
        }

        public PositionMode cycle() {
            PositionMode[] values = values();
            // ONTOP has ordinal 5, and (5 + 1) % 6 = 0, so cycling goes back to OFF.
            int nextIndex = (this.ordinal() + 1) % values.length;
            return values[nextIndex];
        }
    }

    /**
     * A fixed, ordered list of key strings, kept separately from the keys the modules are built
     * with.
     */
    public static final java.util.List<String> HUD_KEYS = java.util.List.of(
            "helmet", "chestplate", "leggings", "boots",
            "trinket_1", "trinket_2",
            "void_stone", "god_charm", "magnet", "compass",
            "backpack",
            "potions",
            "modifiers",
            "ability_bar", "cooldowns", "timer"
    );

    public enum BackpackDisplayMode {
        NONE("NONE"),
        NEAR_PORTAL("NEAR PORTAL");

        @Getter
        private final String serializedName;

        BackpackDisplayMode(String serializedName) {
            this.serializedName = serializedName;
        }

        /**
         * "NEAR_PORTAL" with an underscore does not match the spaced name, but it still ends up as
         * NEAR_PORTAL through the fallback. Only "none", in any case, gives NONE.
         */
        public static BackpackDisplayMode fromString(String mode) {
            for (BackpackDisplayMode m : values()) {
                if (m.serializedName.equalsIgnoreCase(mode))
                    return m;
            }
            return NEAR_PORTAL;
        }

        public BackpackDisplayMode cycle() {
            BackpackDisplayMode[] values = values();
            // With two values, cycling simply switches between NONE and NEAR_PORTAL.
            int nextIndex = (this.ordinal() + 1) % values.length;
            return values[nextIndex];
        }
    }
}
