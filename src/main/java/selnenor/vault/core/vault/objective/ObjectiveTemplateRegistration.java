/*
 * Registers an objective with the shared ObjectiveTemplateEvent, pairing it with the vault and
 * with the template that same event reports for that objective.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.event.common.ObjectiveTemplateEvent;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

public class ObjectiveTemplateRegistration {

    public static void registerObjectiveTemplate(Objective objective, VirtualWorld world, Vault vault) {
        ObjectiveTemplateEvent.getInstance()
                .registerObjectiveTemplate(objective, vault,
                		ObjectiveTemplateEvent.getInstance().getTemplateForObjective(objective));
    }
}
