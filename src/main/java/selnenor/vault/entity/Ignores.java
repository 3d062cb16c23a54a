package selnenor.vault.entity;

/**
 * Holder class for the nested IOverpowerIgnore flag interface.
 */
public class Ignores {
   public interface IOverpowerIgnore {
      boolean isOverpowerIgnored();
   }
}
