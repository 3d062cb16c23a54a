package selnenor.vault.entity;

/**
 * Getter and setter pair for an entity's grayscale flag.
 */
public interface IGrayscale {
   boolean isGrayscale();

   void setGrayscale(boolean grayscale);
}
