/*
 * Adds no state or behaviour beyond the base prestige power.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.prestige.core.PrestigePower;

public class MasterfulPrestigePower extends PrestigePower {
	
}
