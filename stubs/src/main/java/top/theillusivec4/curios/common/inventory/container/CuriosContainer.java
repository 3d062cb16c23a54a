// Stand-in for Curios: top.theillusivec4.curios.common.inventory.container.CuriosContainer (only what the mod uses).
package top.theillusivec4.curios.common.inventory.container;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.inventory.CosmeticCurioSlot;

/** The player's inventory menu with the curio slots beside it. */
public class CuriosContainer extends AbstractContainerMenu {
    /** The curio slot rows shown at once. */
    private static final int VISIBLE_ROWS = 8;

    public final Player player;
    private int firstShownRow;

    public CuriosContainer(int windowId, Inventory playerInventory) {
        super(null, windowId);
        this.player = playerInventory.f_35978_;
    }

    /** More curio slots than rows to show them in. */
    public boolean canScroll() {
        return this.countVisibleSlots() > VISIBLE_ROWS;
    }

    public boolean hasCosmeticColumn() {
        return this.f_38839_.stream().anyMatch(slot -> slot instanceof CosmeticCurioSlot);
    }

    /** Shows the rows from the given fraction (0 top, 1 bottom) of the scrollable range. */
    public void scrollTo(float pos) {
        int hiddenRows = Math.max(0, this.countVisibleSlots() - VISIBLE_ROWS);
        this.firstShownRow = Math.max(0, Math.min(hiddenRows, (int) (pos * hiddenRows + 0.5F)));
    }

    private int countVisibleSlots() {
        return CuriosApi.getCuriosHelper().getCuriosHandler(this.player)
            .map(handler -> handler.getCurios().values().stream()
                .filter(stacksHandler -> stacksHandler.isVisible())
                .mapToInt(stacksHandler -> stacksHandler.getSlots())
                .sum())
            .orElse(0);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
