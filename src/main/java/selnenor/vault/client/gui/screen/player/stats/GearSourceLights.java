package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.snapshot.StatSource;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import top.theillusivec4.curios.common.inventory.CurioSlot;

/**
 * Lights each equipped gear slot whose source feeds the hovered stat and darkens the other equipped ones.
 *
 * <p>These are a shade laid over the gear's own 16x16 and nothing else.
 */
public final class GearSourceLights {
    private static final int SLOT_SIZE = 16;

    private static final int LIT_INK = 0xFFFFFF;
    private static final float LIT_ALPHA = 0.38F;
    private static final int DARK_INK = 0x000000;
    private static final float DARK_ALPHA = 0.62F;

    private static final float FADE_RATE = 18.0F;

    /** Where armour and the off-hand sit in the player inventory. */
    private static final int FIRST_ARMOUR_INDEX = 36;
    private static final int LAST_ARMOUR_INDEX = 39;
    private static final int OFFHAND_INDEX = 40;

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final Player player;

    public GearSourceLights(OptionsCanvas canvas, OptionsInput input, Player player) {
        this.canvas = canvas;
        this.input = input;
        this.player = player;
    }

    /**
     * The source key this slot corresponds to, or null for anything the panel does not read as feeding a stat.
     * Only curio slots, the selected hotbar slot, the off-hand and the armour slots count; a helmet stored in
     * the inventory is not worn and does not light.
     */
    @Nullable
    public static String sourceOf(Slot slot, Player player) {
        // Vault equipment slots are keyed as curios, by their identifier and their index within
        // that type.
        if (slot instanceof VaultEquipmentSlot vault) {
            return StatSource.ofCurio(vault.getCuriosIdentifier(), vault.getSlotIndexInType());
        }

        if (slot instanceof CurioSlot curio) {
            return StatSource.ofCurio(curio.getIdentifier(), curio.m_150661_());
        }

        Inventory inventory = player.m_150109_();

        // Slots backed by any container other than this player's inventory never count, even at a
        // matching index.
        if (slot.f_40218_ != inventory) {
            return null;
        }

        int index = slot.m_150661_();

        if (index == inventory.f_35977_) {
            return StatSource.ofEquipment(EquipmentSlot.MAINHAND);
        }

        if (index == OFFHAND_INDEX) {
            return StatSource.ofEquipment(EquipmentSlot.OFFHAND);
        }

        if (index >= FIRST_ARMOUR_INDEX && index <= LAST_ARMOUR_INDEX) {
            // Inventory indices 36 to 39 map to armour indices 0 to 3. For example, 38 gives
            // armour index 2.
            return StatSource.ofEquipment(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, index - FIRST_ARMOUR_INDEX));
        }

        return null;
    }

    /**
     * Draws the lights for slots that carry gear. Their alphas ease toward the targets.
     *
     * @param litSources the sources of the hovered stat, or null when nothing is hovered, in which case
     *                   any lights still showing fade out.
     */
    public void draw(List<Slot> slots, float left, float top, @Nullable Set<String> litSources) {
        for (Slot slot : slots) {
            String source = sourceOf(slot, this.player);
            if (source == null) {
                continue;
            }

            boolean equipped = slot.m_6659_() && slot.m_6657_();
            // Lit and dark never both target a non-zero alpha. When litSources is null, both
            // target zero, so any showing light fades out.
            boolean lit = equipped && litSources != null
                    && litSources.contains(source);
            boolean dark = equipped && litSources != null && !lit;

            // Spring keys are built per slot, so each slot eases on its own and keeps its fade
            // across frames.
            String id = "gearLight:" + slot.f_40219_;
            float litAlpha = this.input.spring(id + ":lit", lit ? LIT_ALPHA : 0.0F, FADE_RATE);
            float darkAlpha = this.input.spring(id + ":dark", dark ? DARK_ALPHA : 0.0F, FADE_RATE);

            // The springs are updated for every gear slot; only equipped slots are drawn.
            if (!equipped) {
                continue;
            }

            // Both shades are drawn every frame. While a fade is in progress, both alphas can be
            // non-zero at the same time.
            this.canvas.fill(left + slot.f_40220_, top + slot.f_40221_, SLOT_SIZE, SLOT_SIZE, LIT_INK, litAlpha);
            this.canvas.fill(left + slot.f_40220_, top + slot.f_40221_, SLOT_SIZE, SLOT_SIZE, DARK_INK, darkAlpha);
        }
    }
}
