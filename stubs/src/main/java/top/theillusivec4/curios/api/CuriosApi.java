// Stand-in for the Curios API: top.theillusivec4.curios.api.CuriosApi (only what the mod uses).
package top.theillusivec4.curios.api;

import top.theillusivec4.curios.api.type.util.ICuriosHelper;
import top.theillusivec4.curios.api.type.util.ISlotHelper;
import top.theillusivec4.curios.common.CuriosHelper;
import top.theillusivec4.curios.common.slottype.SlotHelper;

/**
 * Both helpers are built when this class loads; Curios itself installs them during its setup.
 */
public final class CuriosApi {
    private static final ISlotHelper SLOT_HELPER = new SlotHelper();
    private static final ICuriosHelper CURIOS_HELPER = new CuriosHelper();

    private CuriosApi() {
    }

    public static ICuriosHelper getCuriosHelper() {
        return CURIOS_HELPER;
    }

    public static ISlotHelper getSlotHelper() {
        return SLOT_HELPER;
    }
}
