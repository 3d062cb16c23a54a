/*
 * Inventory slot that shows and edits the first stack of one Curios slot type on a player. Its own
 * one-slot SimpleContainer is not used for items: every read, write, removal and limit check looks
 * up the player's Curios stacks handler for curiosIdentifier anew and acts on index 0 of it.
 * Placement and pickup first post Curios equip or unequip events; a non-default result decides
 * outright, and otherwise Curios and handler checks decide. Position changes are delegated to a
 * MovableSlotPosition.
 */
package selnenor.vault.container.slot;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.container.slot.spi.IMovableSlot;
import selnenor.vault.init.ModSlotIcons;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class VaultEquipmentSlot extends Slot implements IMovableSlot {
    private static final int SLOT_INDEX_IN_TYPE = 0;

    private final Player player;
    private final String curiosIdentifier;
    private final MovableSlotPosition position;

    public VaultEquipmentSlot(
            Player player,
            String curiosIdentifier,
            int x,
            int y
    ) {
        // The container and index only satisfy the Slot constructor; the items live in the Curios
        // handler.
        super(
                new SimpleContainer(1),
                0,
                x,
                y
        );

        this.player = player;
        this.curiosIdentifier = curiosIdentifier;
        // Built after super with the same coordinates, so the origin matches the initial
        // placement.
        this.position = new MovableSlotPosition(this, x, y);
    }

    @Override
    public void setPositionOffset(int x, int y) {
        this.position.setOffset(x, y);
    }

    @Override
    public void moveOrigin(int x, int y) {
        this.position.moveOrigin(x, y);
    }

    public String getCuriosIdentifier() {
        return this.curiosIdentifier;
    }

    public int getSlotIndexInType() {
        return SLOT_INDEX_IN_TYPE;
    }

    private Optional<ICurioStacksHandler> findStacksHandler() {
        return CuriosApi.getCuriosHelper().getCuriosHandler(this.player).resolve()
                .flatMap(curios -> curios.getStacksHandler(this.curiosIdentifier))
                .filter(stacksHandler -> stacksHandler.getSlots() > 0);
    }

    private Optional<IDynamicStackHandler> findStacks() {
        return this.findStacksHandler().map(ICurioStacksHandler::getStacks);
    }

    private SlotContext createSlotContext() {
        boolean rendered = this.findStacksHandler()
                .map(stacksHandler -> stacksHandler.getRenders().size() > SLOT_INDEX_IN_TYPE && stacksHandler.getRenders().get(SLOT_INDEX_IN_TYPE))
                .orElse(true);

        return new SlotContext(this.curiosIdentifier, this.player, SLOT_INDEX_IN_TYPE, false, rendered);
    }

    @Override
    public boolean m_6659_() {
        // The slot is active only while such a handler exists.
        return this.findStacks().isPresent();
    }

    @Override
    public ItemStack m_7993_() {
        return this.findStacks().map(stacks -> stacks.getStackInSlot(SLOT_INDEX_IN_TYPE)).orElse(ItemStack.f_41583_);
    }

    @Override
    public void m_5852_(ItemStack stack) {
        this.findStacks().ifPresent(stacks -> stacks.setStackInSlot(SLOT_INDEX_IN_TYPE, stack));
        this.m_6654_();
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return this.findStacks().map(stacks -> stacks.extractItem(SLOT_INDEX_IN_TYPE, amount, false)).orElse(ItemStack.f_41583_);
    }

    @Override
    public int m_6641_() {
        // Zero without a handler, which also makes m_5866_ return 0.
        return this.findStacks().map(stacks -> stacks.getSlotLimit(SLOT_INDEX_IN_TYPE)).orElse(0);
    }

    @Override
    public int m_5866_(ItemStack stack) {
        return Math.min(stack.m_41741_(), this.m_6641_());
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        Optional<IDynamicStackHandler> stacks = this.findStacks();

        if (stack.m_41619_() || stacks.isEmpty()) {
            return false;
        }

        SlotContext slotContext = this.createSlotContext();
        CurioEquipEvent equipEvent = new CurioEquipEvent(stack, slotContext);
        MinecraftForge.EVENT_BUS.post(equipEvent);

        // An ALLOW or DENY from any listener overrides the checks below.
        if (equipEvent.getResult() != Event.Result.DEFAULT) {
            return equipEvent.getResult() == Event.Result.ALLOW;
        }

        // All three checks must pass: Curios validity for this slot context, the curio's own
        // canEquip (stacks without a curio pass), and the handler's isItemValid.
        return CuriosApi.getCuriosHelper().isStackValid(slotContext, stack)
                && CuriosApi.getCuriosHelper().getCurio(stack).map(curio -> curio.canEquip(slotContext)).orElse(true)
                && stacks.get().isItemValid(SLOT_INDEX_IN_TYPE, stack);
    }

    @Override
    public boolean m_8010_(Player pickingPlayer) {
        Optional<IDynamicStackHandler> stacks = this.findStacks();

        if (stacks.isEmpty()) {
            return false;
        }

        ItemStack stack = this.m_7993_();
        SlotContext slotContext = this.createSlotContext();
        CurioUnequipEvent unequipEvent = new CurioUnequipEvent(stack, slotContext);
        MinecraftForge.EVENT_BUS.post(unequipEvent);

        if (unequipEvent.getResult() != Event.Result.DEFAULT) {
            return unequipEvent.getResult() == Event.Result.ALLOW;
        }

        // An empty stack, or m_7500_ being true for pickingPlayer, skips the EnchantmentHelper
        // test; otherwise m_44920_ must return false.
        boolean freeOfBindingCurse = stack.m_41619_() || pickingPlayer.m_7500_() || !EnchantmentHelper.m_44920_(stack);

        // The final extraction is only simulated, so nothing is removed; it rejects pickup when
        // index 0 yields nothing to extract.
        return freeOfBindingCurse
                && CuriosApi.getCuriosHelper().getCurio(stack).map(curio -> curio.canUnequip(slotContext)).orElse(true)
                && !stacks.get().extractItem(SLOT_INDEX_IN_TYPE, 1, true).m_41619_();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        // The icon is chosen per curiosIdentifier by ModSlotIcons.
        return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.getEquipmentSlotIcon(this.curiosIdentifier));
    }
}
