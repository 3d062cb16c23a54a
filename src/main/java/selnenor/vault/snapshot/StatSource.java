package selnenor.vault.snapshot;

import selnenor.vault.integration.IntegrationCurios;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Names the sources the stats of a character snapshot come from: equipment slots, curio slots, skill trees and vault
 * modifiers.
 *
 * <p>String based rather than an enum, so gear sources can carry their slot.
 */
public final class StatSource {

    private static final String EQUIPMENT_PREFIX = "equipment:";
    private static final String CURIO_PREFIX = "curio:";
    private static final char INDEX_SEPARATOR = ':';

    public static final String TALENTS = "tree:talents";

    public static final String EXPERTISES = "tree:expertises";

    public static final String PRESTIGE = "tree:prestige";

    public static final String GREED_NODES = "tree:greed";

    public static final String VAULT_MODIFIERS = "vault:modifiers";

    private StatSource() {
    }

    public static String ofEquipment(final EquipmentSlot slot) {
        return EQUIPMENT_PREFIX + slot.m_20751_();
    }

    public static String ofCurio(final String identifier, final int index) {
        return CURIO_PREFIX + identifier + INDEX_SEPARATOR + index;
    }

    public static boolean isGear(final String source) {
        return source.startsWith(EQUIPMENT_PREFIX) || source.startsWith(CURIO_PREFIX);
    }

    /**
     * Resolves the stack a gear source currently points at. Returns {@link ItemStack#EMPTY} for sources that are not
     * gear.
     */
    public static ItemStack stackOf(final Player player, final String source) {
        if (source.startsWith(EQUIPMENT_PREFIX)) {
            return player.m_6844_(EquipmentSlot.m_20747_(source.substring(EQUIPMENT_PREFIX.length())));
        }

        if (source.startsWith(CURIO_PREFIX)) {
            final var handle = source.substring(CURIO_PREFIX.length());
            final int separator = handle.lastIndexOf(INDEX_SEPARATOR);

            return IntegrationCurios.getCurioItemStack(
                player,
                handle.substring(0, separator),
                Integer.parseInt(handle.substring(separator + 1))
            );
        }

        return ItemStack.f_41583_;
    }
}
