/*
 * Picks a replacement template pool for a vault's start piece. The config holds an ordered list of
 * overrides, each a pool id plus a list of conditions. selectStartPool builds a START-piece
 * context from the vault and walks the list in order. It returns the first override whose
 * conditions all pass and whose pool id resolves in the template pool registry. An empty result
 * means no override applies, and reset seeds a single default entry.
 */
package selnenor.vault.config.core;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.condition.HasObjectiveCondition;
import selnenor.vault.core.world.template.data.condition.TemplatePoolCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.resources.ResourceLocation;

public class StartPoolOverridesConfig extends Config {

    /**
     * List order is priority order: when several overrides match, the earliest one that resolves
     * wins.
     */
    @Expose
    private List<StartPoolOverride> overrides = new ArrayList<>();

    @Override
    public String getName() {
        // The name carries a "gen/" prefix, so this config sits under a subpath rather than at the
        // top level.
        return "gen/start_pool_overrides";
    }

    @Override
    protected void reset() {
        this.overrides = new ArrayList<>();

        // Vaults with the royale objective start from the royale start pool.
        this.overrides.add(StartPoolOverride.of(
                VaultMod.id("vault/starts/royale_starts"),
                List.of(new HasObjectiveCondition(VaultMod.id("vault_royale")))
        ));
    }

    /**
     * Returns empty for a null vault, a null or empty override list, or when no override both
     * matches and names a registered pool.
     */
    public Optional<TemplatePoolKey> selectStartPool(Vault vault) {
        if (vault == null || this.overrides == null || this.overrides.isEmpty()) {
            return Optional.empty();
        }

        // The piece type is set to START so that conditions see the same kind of context as a
        // start-piece pool lookup.
        TemplatePoolContext context = TemplatePoolContext.of(vault)
                .setPieceType(VaultLayout.PieceType.START);

        for (StartPoolOverride override : this.overrides) {
            // Null entries in the list are skipped rather than ending the search.
            if (override == null || !override.matches(context)) {
                continue;
            }

            TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(override.getPoolId());
            // An unregistered pool id is logged and skipped, so a later matching override can
            // still supply the pool.
            if (key == null) {
                VaultMod.LOGGER.warn("Start pool override references unknown pool {}", override.getPoolId());
                continue;
            }

            return Optional.of(key);
        }

        return Optional.empty();
    }

    /**
     * Entry pairing a pool id with conditions that must all hold (logical AND).
     */
    public static class StartPoolOverride {

        @Getter
        @Expose
        private ResourceLocation poolId;

        @Getter
        @Expose
        private List<TemplatePoolCondition> conditions = new ArrayList<>();

        /**
         * Leaves the field defaults in place, so an instance built this way starts with an empty
         * condition list.
         */
        public StartPoolOverride() {
        }

        private StartPoolOverride(ResourceLocation poolId, List<TemplatePoolCondition> conditions) {
            this.poolId = poolId;
            // The list is copied so later changes to the caller's list do not reach this entry,
            // and null becomes an empty list.
            this.conditions = conditions == null ? new ArrayList<>() : new ArrayList<>(conditions);
        }

        public static StartPoolOverride of(ResourceLocation poolId, List<TemplatePoolCondition> conditions) {
            return new StartPoolOverride(poolId, conditions);
        }

        /**
         * No conditions means the override matches every vault. A null condition counts as
         * failing. For example, the seeded royale entry returns false for a vault without the
         * "vault_royale" objective.
         */
        public boolean matches(TemplatePoolContext context) {
            if (this.conditions == null || this.conditions.isEmpty()) {
                return true;
            }

            for (TemplatePoolCondition condition : this.conditions) {
                if (condition == null || !condition.test(context)) {
                    return false;
                }
            }

            return true;
        }
    }
}
