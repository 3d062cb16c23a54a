/*
 * Adds no state or behaviour to ActivatePrestigePower, only a no-argument constructor.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.prestige.core.ActivatePrestigePower;

public class ChainMinerPrestigePower extends ActivatePrestigePower {

    public ChainMinerPrestigePower() {
        super();
    }
}
