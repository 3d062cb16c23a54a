/*
 * Holds the card binder's card limit, read from a "binder" file in the card config folder; a
 * stored limit of zero or less reads back as 10000.
 */
package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.io.File;

public class CardBinderConfig extends Config {
   private static final int DEFAULT_CARD_LIMIT = 10000;
   @Expose
   private int cardLimit;

   @Override
   public String getName() {
      return "card%sbinder".formatted(File.separator);
   }

   public int getCardLimit() {
      return this.cardLimit > 0 ? this.cardLimit : 10000;
   }

   @Override
   protected void reset() {
      this.cardLimit = 10000;
   }
}
