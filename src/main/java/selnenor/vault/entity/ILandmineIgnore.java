package selnenor.vault.entity;

/**
 * Lets an implementing type report that landmines ignore it.
 */
public interface ILandmineIgnore {
   boolean isLandmineIgnored();
}
