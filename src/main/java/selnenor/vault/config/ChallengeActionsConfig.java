/*
 * Holds a Gson-exposed map from id strings to challenge actions under the config name
 * "challenge/actions"; reset starts it as an empty map, and getRandom looks entries up by exact
 * id.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ChallengeActionsConfig extends Config {
    @Expose
    public Map<String, ChallengeAction<?>> values;

    @Override
    public String getName() {
        return "challenge/actions";
    }

    /**
     * Yields an empty Optional when id has no entry or maps to null, so callers never receive
     * null.
     */
    public Optional<ChallengeAction<?>> getRandom(String id, RandomSource random) {
        return Optional.ofNullable(this.values.get(id));
    }

    @Override
    protected void reset() {
        this.values = new HashMap<>();
    }
}
