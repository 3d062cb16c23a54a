package selnenor.vault.config.entry.recipe;

/**
 * Has no members and cannot be instantiated; it is marked for removal.
 */
@Deprecated(since = "4.0.3", forRemoval = true)
public final class ConfigDeckRecipe {

    private ConfigDeckRecipe() {}

}
