package selnenor.vault.core.event.common;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.Template;

/**
 * The templates objective rooms are rooted at, one per objective kind, looked up once in the
 * template registry (under vault/objectives/). Objectives and layouts compare them by identity.
 * Objectives that place nothing of their own use the empty template.
 */
public final class ObjectiveTemplates {

    public static final Template SCAVENGER_OBJECTIVE_TEMPLATE = of("scavenger");
    public static final Template MONOLITH_OBJECTIVE_TEMPLATE = of("monolith");
    public static final Template OBELISK_OBJECTIVE_TEMPLATE = of("obelisk");
    public static final Template CRAKE_OBJECTIVE_TEMPLATE = of("crake");
    public static final Template LODESTONE_OBJECTIVE_TEMPLATE = of("lodestone");
    public static final Template GRID_GATEWAY_OBJECTIVE_TEMPLATE = of("grid_gateway");
    public static final Template RUNE_BOSS_OBJECTIVE_TEMPLATE = of("rune_boss");
    public static final Template HERALD_OBJECTIVE_TEMPLATE = of("herald");
    public static final Template VAULT_ROYALE_OBJECTIVE_TEMPLATE = of("vault_royale");
    public static final Template GREED_OBJECTIVE_TEMPLATE = of("greed");
    public static final Template MATERIAL_SHRINE_OBJECTIVE_TEMPLATE = of("material_shrine");
    public static final Template EMPTY_OBJECTIVE_TEMPLATE = EmptyTemplate.INSTANCE;

    private ObjectiveTemplates() {
    }

    /**
     * The registered template of the objective, or the empty template when none is registered.
     */
    private static Template of(String objective) {
        TemplateKey key = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/objectives/" + objective));
        Template template = key == null ? null : key.get(Version.latest());

        if (template == null) {
            VaultMod.LOGGER.warn("No objective template registered for {}", objective);
            return EmptyTemplate.INSTANCE;
        }

        return template;
    }
}
