/*
 * Identifies unidentified gear on the server and tells the owning client which slots to reveal.
 * Each entry point checks that the stack is still UNIDENTIFIED and that canIdentify allows the
 * player. It then calls instantIdentify, builds one IdentifyReveal per changed slot with revealOf,
 * and sends them all in a single ClientboundIdentifyRevealMessage through sendReveals. The in-hand
 * and slot paths only take items that opt into right-click identification, while the stand path
 * takes every eligible stack. Rolling only happens for a ServerPlayer; on the client these calls
 * either return false or just consume the click.
 */
package selnenor.vault.gear.identify;

import selnenor.vault.client.gui.identify.IdentifyRevealEffects;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundIdentifyRevealMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.VHSmpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Identifies gear and sends the reveal to the client. Three paths lead here: right-click with the
 * item in hand, right-click on a slot in an open container, and the identify stand calling
 * {@link #identifyEverythingCarried}.
 */
public final class GearIdentify {

    /**
     * Container id sent when a reveal is not tied to an open menu. The hand and stand paths use
     * it, while the slot path sends the real menu id.
     */
    private static final int NO_CONTAINER = -1;
    /**
     * The button value that handleSlotClick treats as a right-click.
     */
    private static final int SECONDARY_MOUSE_BUTTON = 1;
    /**
     * Container id of the player's own inventory menu, used to spot the creative inventory.
     */
    private static final int PLAYER_INVENTORY_CONTAINER_ID = 0;
    /**
     * White, the reveal color for non-gear identifiables whose name carries no color of its own.
     */
    private static final int PLAIN_NAME_RGB = 0xFFFFFF;

    private GearIdentify() {
    }

    /**
     * Does not check canIdentify, so callers can tell a refused item apart from one that simply
     * isn't eligible.
     */
    public static boolean waitsForRightClick(ItemStack stack) {
        return stack.m_41720_() instanceof IdentifiableItem item
                && item.identifiesByRightClick()
                && item.getState(stack) == VaultGearState.UNIDENTIFIED;
    }

    /**
     * Ignores identifiesByRightClick but folds canIdentify in, so a stack the player may not
     * identify is skipped rather than refused.
     */
    public static boolean waitsForStand(Player player, ItemStack stack) {
        return stack.m_41720_() instanceof IdentifiableItem item
                && item.getState(stack) == VaultGearState.UNIDENTIFIED
                && item.canIdentify(player, stack);
    }

    /**
     * Scans the same list as the first loop of identifyEverythingCarried, so true means that loop
     * will identify at least one stack; items reached through findAllItemsInMainHand are not
     * looked at here.
     */
    public static boolean carriesAnythingForStand(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(stack -> waitsForStand(player, stack));
    }

    /**
     * Right-click an identifiable item in hand: roll its modifiers and show the reveal in place.
     *
     * @return whether this identified something.
     */
    public static boolean identifyInHand(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls return false because only a ServerPlayer passes, and arena worlds
        // never identify by right-click.
        if (!(player instanceof ServerPlayer serverPlayer)
                || VHSmpUtil.isArenaWorld(player)
                || !waitsForRightClick(stack)) {
            return false;
        }

        IdentifiableItem item = (IdentifiableItem) stack.m_41720_();

        // A refused item just returns false with no message, unlike handleSlotClick, which
        // consumes the click and shows a refusal.
        if (!item.canIdentify(player, stack)) {
            return false;
        }

        // The reveal below is built from this same stack after the call, so it reflects what was
        // rolled.
        item.instantIdentify(serverPlayer, stack);
        // 40 is the offhand slot of the player inventory
        int inventorySlot = hand == InteractionHand.MAIN_HAND
                ? player.m_150109_().f_35977_
                : 40;
        sendReveals(serverPlayer, IdentifyRevealPlace.HAND, NO_CONTAINER,
                List.of(revealOf(inventorySlot, stack)));
        return true;
    }

    /**
     * Right-click a gear item in an open container screen: roll its modifiers and reveal the
     * slot in place.
     *
     * @return whether this click was consumed — the caller cancels the click.
     */
    public static boolean handleSlotClick(AbstractContainerMenu menu, int slotId, int button, ClickType clickType,
            Player player) {
        // Only a plain right-click pickup on a valid, non-negative slot with the menu's carried
        // stack empty passes; the creative inventory and arena worlds are left to normal click
        // handling.
        if (clickType != ClickType.PICKUP || button != SECONDARY_MOUSE_BUTTON
                || slotId < 0 || !menu.m_207775_(slotId) || !menu.m_142621_().m_41619_()
                || isCreativeInventory(menu, player)
                || VHSmpUtil.isArenaWorld(player)) {
            return false;
        }
        Slot slot = menu.m_38853_(slotId);
        ItemStack stack = slot.m_7993_();

        // The slot must allow both taking and placing the stack, since the identified stack is
        // handed back to it.
        if (waitsForRightClick(stack) && slot.m_8010_(player) && slot.m_5857_(stack)) {
            IdentifiableItem item = (IdentifiableItem) stack.m_41720_();

            // The player can't identify this item: show the refusal on the client and consume the click.
            if (!item.canIdentify(player, stack)) {
                // The refusal effect is only visual, so it runs on the client side alone; the
                // server side still returns true, so both sides drop the click.
                if (player.f_19853_.m_5776_()) {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            IdentifyRevealEffects.refuse(menu.f_38840_, slotId));
                }
                return true;
            }

            // On the client the click is consumed without identifying; the server rolls the gear,
            // and its reveal message drives the client effect.
            if (player instanceof ServerPlayer serverPlayer) {
                item.instantIdentify(serverPlayer, stack);
                // Hands the changed stack back to the slot before the reveal goes out.
                slot.m_5852_(stack);
                // The reveal uses the slot's own index field rather than the menu-wide slotId,
                // together with the menu's container id.
                sendReveals(serverPlayer, IdentifyRevealPlace.MENU_SLOT, menu.f_38840_,
                        List.of(revealOf(slot.f_40219_, stack)));
            }
            return true;
        }

        return false;
    }

    /**
     * Identify stand: identify everything the player carries that wants it, and reveal the
     * identified inventory slots in place. Only gear identified by this call is revealed.
     *
     * @return whether anything was identified.
     */
    public static boolean identifyEverythingCarried(ServerPlayer player) {
        boolean identifiedAnything = false;
        List<IdentifyReveal> reveals = new ArrayList<>();

        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        for (int inventorySlot = 0; inventorySlot < items.size(); inventorySlot++) {
            ItemStack stack = items.get(inventorySlot);
            // Counts as identified even if the state ends up other than IDENTIFIED; only stacks
            // that reach IDENTIFIED get a reveal.
            if (identifyForStand(player, stack)) {
                identifiedAnything = true;
                if (isIdentified(stack)) {
                    reveals.add(revealOf(inventorySlot, stack));
                }
            }
        }

        // Items reached this way are identified but get no reveal. A stack the first loop already
        // handled fails waitsForStand here once its state has left UNIDENTIFIED, so it is not
        // identified twice.
        for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItemsInMainHand(player)) {
            ItemStack stack = access.getStack();
            if (identifyForStand(player, stack)) {
                identifiedAnything = true;
                access.setStack(stack); // push the changed stack
            }
        }

        // No message is sent when no inventory slot was revealed, even if main-hand items changed.
        if (!reveals.isEmpty()) {
            sendReveals(player, IdentifyRevealPlace.INVENTORY_SLOT, NO_CONTAINER, reveals);
        }
        return identifiedAnything;
    }

    /**
     * Calls instantIdentify only on what waitsForStand accepts, and returns whether it did.
     */
    private static boolean identifyForStand(ServerPlayer player, ItemStack stack) {
        if (!waitsForStand(player, stack)) {
            return false;
        }
        ((IdentifiableItem) stack.m_41720_()).instantIdentify(player, stack);
        return true;
    }

    /** A creative-mode player looking at the player inventory container. */
    private static boolean isCreativeInventory(AbstractContainerMenu menu, Player player) {
        return player.m_7500_() && menu.f_38840_ == PLAYER_INVENTORY_CONTAINER_ID;
    }

    /**
     * Checked after instantIdentify to decide whether an inventory slot gets a reveal.
     */
    private static boolean isIdentified(ItemStack stack) {
        return stack.m_41720_() instanceof IdentifiableItem item
                && item.getState(stack) == VaultGearState.IDENTIFIED;
    }

    private static IdentifyReveal revealOf(int slotIndex, ItemStack identified) {
        if (identified.m_41720_() instanceof VaultGearItem) {
            GearDataCache gear = GearDataCache.of(identified);
            // Gear with no rarity is revealed as SCRAPPY instead of failing.
            VaultGearRarity rarity = Optional.ofNullable(gear.getRarity()).orElse(VaultGearRarity.SCRAPPY);
            boolean legendary = gear.hasModifierOfCategory(VaultGearModifier.AffixCategory.LEGENDARY);
            // The color is the rarity color's RGB value, so a gear item with a null rarity shows
            // the SCRAPPY color.
            return new IdentifyReveal(slotIndex, rarity, legendary, rarity.getColor().m_131265_());
        }

        // Other identifiables: white name unless the item brought its own color.
        int nameRgb = Optional.ofNullable(identified.m_41786_().m_7383_().m_131135_())
                .map(TextColor::m_131265_)
                .orElse(PLAIN_NAME_RGB);
        // Non-gear identifiables always reveal as COMMON and never legendary; only the name color
        // varies.
        return new IdentifyReveal(slotIndex, VaultGearRarity.COMMON, false, nameRgb);
    }

    private static void sendReveals(ServerPlayer player, IdentifyRevealPlace place, int containerId,
            List<IdentifyReveal> reveals) {
        // Every reveal from one action reaches the player in a single message.
        ModNetwork.sendTo(new ClientboundIdentifyRevealMessage(place, containerId, reveals), player);
    }
}
