package selnenor.vault.entity;

/**
 * Lets an implementing type report that totems ignore it.
 */
public interface ITotemIgnore {
   boolean isTotemIgnored();
}
