/*
 * Lets objectives replace the root of a vault's jigsaw template. A registration binds a listener
 * to an objective, and when the event fires with a Data, only listeners registered for that same
 * Vault object swap the root. One shared instance is built on class load and added to
 * CommonEvents.REGISTRY, and registrations reach it through getInstance. getTemplateForObjective
 * maps an objective type to a template from ObjectiveTemplates.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.ChaosObjective;
import selnenor.vault.core.vault.objective.CrakePedestalObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.GridGatewayObjective;
import selnenor.vault.core.vault.objective.HeraldObjective;
import selnenor.vault.core.vault.objective.LegacyObeliskObjective;
import selnenor.vault.core.vault.objective.LodestoneObjective;
import selnenor.vault.core.vault.objective.MaterialShrineObjective;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.ObeliskObjective;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.PersonalVaultObjective;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.Template;

import java.util.function.BiFunction;
import java.util.function.Function;

public class ObjectiveTemplateEvent extends Event<ObjectiveTemplateEvent, ObjectiveTemplateEvent.Data> {
    /**
     * Created eagerly with the class, before the static block below adds it to the registry.
     */
    private static final ObjectiveTemplateEvent INSTANCE = new ObjectiveTemplateEvent();

    static {
        // Runs once, when the class is initialised.
        CommonEvents.REGISTRY.add(INSTANCE);
    }

    public static ObjectiveTemplateEvent getInstance() { return INSTANCE; }

    protected ObjectiveTemplateEvent() {}
    protected ObjectiveTemplateEvent(ObjectiveTemplateEvent parent) { super(parent); }

    @Override
    public ObjectiveTemplateEvent createChild() { return new ObjectiveTemplateEvent(this); }

    public void registerObjectiveTemplate(Objective objective, Vault vault, Template newTemplate) {
        // Wraps a fixed template as a provider that ignores vault and random; a null template
        // becomes EmptyTemplate.INSTANCE, so the root is replaced rather than set to null.
        this.registerObjectiveTemplate(objective, vault, (v, r) -> newTemplate != null ? newTemplate : EmptyTemplate.INSTANCE);
    }

    public void registerObjectiveTemplate(Objective objective, Vault vault, BiFunction<Vault, RandomSource, Template> newTemplateProvider) {
        this.register(objective, data -> {
            // Compares by identity, so a listener registered for one vault ignores Data for any
            // other Vault object, even an equal one.
            if (data.getVault() != vault) {
                return;
            }

            var jigsawTemplate = data.getTemplate();

            // With a null jigsaw template, for example one cleared through setTemplate, the
            // listener returns without calling the provider.
            if (jigsawTemplate != null) {
                jigsawTemplate.setRoot(newTemplateProvider.apply(vault, data.getRandom()));
            }
        });
    }

    /**
     * Like registerObjectiveTemplate, but the provider picks the template for each objective room
     * from the room's data (its region, for example).
     */
    public void registerObjectiveTemplatePerRoom(Objective objective, Vault vault, Function<Data, Template> newTemplateProvider) {
        this.register(objective, data -> {
            if (data.getVault() != vault) {
                return;
            }

            var jigsawTemplate = data.getTemplate();

            if (jigsawTemplate != null) {
                // The provider sees the whole Data, so it can read getRegion, which is null when
                // the Data came from the three-argument constructor.
                Template template = newTemplateProvider.apply(data);
                // Null from the provider falls back to EmptyTemplate.INSTANCE, as in the
                // single-template overload.
                jigsawTemplate.setRoot(template != null ? template : EmptyTemplate.INSTANCE);
            }
        });
    }

    /**
     * Checks run top to bottom and the first match wins, so if one objective class extends
     * another, the earlier check decides. Obelisk and legacy obelisk share a template, personal
     * and chaos objectives both get the empty objective template, and a null or unlisted objective
     * returns null.
     */
    public Template getTemplateForObjective(Objective objective) {
        if (objective instanceof ScavengerObjective) {
            return ObjectiveTemplates.SCAVENGER_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof MonolithObjective) {
            return ObjectiveTemplates.MONOLITH_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof ObeliskObjective || objective instanceof LegacyObeliskObjective) {
            return ObjectiveTemplates.OBELISK_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof CrakePedestalObjective) {
            return ObjectiveTemplates.CRAKE_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof LodestoneObjective) {
            return ObjectiveTemplates.LODESTONE_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof GridGatewayObjective) {
            return ObjectiveTemplates.GRID_GATEWAY_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof RuneBossObjective) {
            return ObjectiveTemplates.RUNE_BOSS_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof HeraldObjective) {
            return ObjectiveTemplates.HERALD_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof VaultRoyaleObjective) {
            return ObjectiveTemplates.VAULT_ROYALE_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof PersonalVaultObjective || objective instanceof ChaosObjective) {
            return ObjectiveTemplates.EMPTY_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof GreedRushObjective) {
            return ObjectiveTemplates.GREED_OBJECTIVE_TEMPLATE;
        }

        if (objective instanceof MaterialShrineObjective) {
            return ObjectiveTemplates.MATERIAL_SHRINE_OBJECTIVE_TEMPLATE;
        }

        return null;
    }

    public static class Data {
        /**
         * Not final: setTemplate can swap or clear it, and the listeners above read it only when
         * they run.
         */
        private JigsawTemplate template;
        private final Vault vault;
        private final RandomSource random;
        private final RegionPos region;

        public Data(JigsawTemplate template, Vault vault, RandomSource random) {
            // Delegates with a null region, which getRegion then returns.
            this(template, vault, random, null);
        }

        public Data(JigsawTemplate template, Vault vault, RandomSource random, RegionPos region) {
            this.template = template;
            this.vault = vault;
            this.random = random;
            this.region = region;
        }

        public JigsawTemplate getTemplate() { return template; }
        public void setTemplate(JigsawTemplate template) { this.template = template; }

        public Vault getVault() { return vault; }
        public RandomSource getRandom() { return random; }

        /**
         * The grid cell of the objective room, or null when the room has none.
         */
        public RegionPos getRegion() { return region; }
    }
}
