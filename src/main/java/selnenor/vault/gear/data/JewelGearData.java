package selnenor.vault.gear.data;

import selnenor.vault.core.net.BitBuffer;

/**
 * Gear data of a jewel; jewels keep the same parts as other vault gear and are often stored in
 * their lean form (see LeanJewels).
 */
public class JewelGearData extends VaultGearData {
    public JewelGearData() {
    }

    public JewelGearData(BitBuffer buf) {
        super(buf);
    }
}
