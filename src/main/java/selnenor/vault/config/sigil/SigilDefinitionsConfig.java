/*
 * Stores sigil definitions by id and named weighted pools of sigil ids, and draws random
 * definitions from those pools. readConfig runs the base read, then copies each map key into its
 * definition's id and rebuilds each pool without ids that have no definition. getRandom draws an
 * id from a pool by weight and resolves it through get. reset builds three default sigils and a
 * "default" pool that uses only them.
 */
package selnenor.vault.config.sigil;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.network.chat.TextColor;

public class SigilDefinitionsConfig extends Config {

  @Expose private Map<String, SigilDefinitionsConfig.SigilDefinition> sigils = new LinkedHashMap<>();
  @Expose private Map<String, WeightedList<String>> pools = new LinkedHashMap<>();

  @Override
  public String getName() {
    return "sigils%sdefinitions".formatted(File.separator);
  }

  public Optional<SigilDefinitionsConfig.SigilDefinition> get(String id) {
    SigilDefinitionsConfig.SigilDefinition definition = sigils.get(id);
    return Optional.ofNullable(definition);
  }

  private void registerSigil(String id, SigilDefinitionsConfig.SigilDefinition definition) {
    // id carries no @Expose, so it is set here from the map key.
    definition.id = id;
    this.sigils.put(id, definition);
  }

  private void assignDefinitionIds() {
    // A null map left by reading becomes an empty one, so sanitizePools and getSigils can use it.
    if (this.sigils == null) {
      this.sigils = new LinkedHashMap<>();
    }

    this.sigils.forEach(
        (id, definition) -> {
          // Null definitions are skipped rather than failing.
          if (definition != null) {
            definition.id = id;
          }
        });
  }

  private void sanitizePools() {
    if (this.pools == null) {
      this.pools = new LinkedHashMap<>();
    }

    // Each pool is swapped in place for a filtered copy. This must run after assignDefinitionIds,
    // which replaces a null sigils map that containsKey would otherwise hit.
    this.pools.replaceAll(this::sanitizePool);
  }

  private WeightedList<String> sanitizePool(String poolId, WeightedList<String> pool) {
    WeightedList<String> sanitized = new WeightedList<>();
    // A null or empty pool becomes a fresh empty list, which getRandom treats as no result.
    if (pool == null || pool.isEmpty()) {
      return sanitized;
    }

    pool.forEach(
        (sigilId, weight) -> {
          // Example: pool {adept: 4, ghost: 1} with no "ghost" sigil becomes {adept: 4} and logs
          // one warning.
          if (this.sigils.containsKey(sigilId)) {
            sanitized.put(sigilId, weight);
          } else {
            VaultMod.LOGGER.warn(
                "Sigil pool '{}' references unknown sigil '{}'", poolId, sigilId);
          }
        });
    return sanitized;
  }

  public Optional<SigilDefinitionsConfig.SigilDefinition> getRandom(
      @Nullable String poolId, RandomSource random) {
    // A null pool id retries once with "default"; that call has a non-null id, so it does not
    // recurse again.
    if (poolId == null) {
      return getRandom("default", random);
    }

    WeightedList<String> pool = this.pools.get(poolId);
    if (pool == null || pool.isEmpty()) {
      return Optional.empty();
    }

    // The drawn id goes through get, so an id with no definition also gives empty.
    return pool.getRandom(random).flatMap(this::get);
  }

  public List<SigilDefinitionsConfig.SigilDefinition> getSigils() {
    // List.copyOf returns an unmodifiable copy and throws NullPointerException if any definition
    // is null.
    return List.copyOf(sigils.values());
  }

  public Set<String> getPoolKeys() {
    // Returns the live key set, so removing a key through it removes that pool.
    return pools.keySet();
  }

  @Override
  protected void reset() {
    this.sigils = new LinkedHashMap<>();
    this.pools = new LinkedHashMap<>();
    this.registerSigil(
        "adept",
        new SigilDefinitionsConfig.SigilDefinition(
            "Adept", TextColor.m_131266_(0xDADADA), VaultMod.sId("sigil/adept#inventory")));
    this.registerSigil(
        "expert",
        new SigilDefinitionsConfig.SigilDefinition(
            "Expert", TextColor.m_131266_(0x4FC3F7), VaultMod.sId("sigil/expert#inventory")));
    this.registerSigil(
        "master",
        new SigilDefinitionsConfig.SigilDefinition(
            "Master", TextColor.m_131266_(0xFFB74D), VaultMod.sId("sigil/master#inventory")));

    WeightedList<String> defaultPool = new WeightedList<>();
    defaultPool.put("adept", 4.0D);
    defaultPool.put("expert", 2.0D);
    defaultPool.put("master", 1.0D);
    this.pools.put("default", defaultPool);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends Config> T readConfig() {
    // The id and pool steps run on the object the base read returns, which is what callers
    // receive.
    SigilDefinitionsConfig config = (SigilDefinitionsConfig) super.readConfig();
    config.assignDefinitionIds();
    config.sanitizePools();
    return (T) config;
  }

  /**
   * One sigil's display data; the no-argument constructor lets a reader build it and fill fields
   * afterward.
   */
  public static class SigilDefinition {

    private String id;
    @Expose private String displayName;
    @Expose private TextColor color;
    @Expose @Nullable private String modelId;
    /**
     * Read only through its Lombok getter; the definitions made in reset leave it at 0.
     */
    @Getter @Expose private float difficulty;

    public SigilDefinition() {}

    public SigilDefinition(String displayName, TextColor color, String modelId) {
      this.displayName = displayName;
      this.color = color;
      this.modelId = modelId;
    }

    public String getId() {
      return id;
    }

    public String getDisplayName() {
      return displayName;
    }

    public TextColor getColor() {
      // A null color is replaced by one built from 0xFFFFFF, so callers never receive null.
      return color == null ? TextColor.m_131266_(0xFFFFFF) : color;
    }

    @Nullable
    public String getModelId() {
      return modelId;
    }
  }
}
