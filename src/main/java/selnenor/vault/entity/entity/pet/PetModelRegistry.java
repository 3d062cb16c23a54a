/*
 * A static, insertion-ordered table of pet model types keyed by lower-cased id, used by PetHelper
 * for every variant scan. register rejects an id already present regardless of case. init fills
 * the table through PetModelType.register, and get and getAll read it.
 */
package selnenor.vault.entity.entity.pet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class PetModelRegistry {
   private static final Map<String, PetModelType> REGISTRY = new LinkedHashMap<>();

   public static PetModelType register(String id, PetHelper.PetVariant... variants) {
      // Keys are case-folded, so "Pug" and "pug" collide, while the model type keeps the id as
      // given.
      String key = id.toLowerCase(Locale.ROOT);
      if (REGISTRY.containsKey(key)) {
         throw new IllegalArgumentException("Pet model type already registered: " + id);
      } else {
         PetModelType type = new PetModelType(id, variants);
         REGISTRY.put(key, type);
         return type;
      }
   }

   public static void init() {
      PetModelType.register();
   }

   public static Collection<PetModelType> getAll() {
      // A read-only view in registration order, which decides which variant wins when PetHelper
      // scans for a type.
      return Collections.unmodifiableCollection(REGISTRY.values());
   }

   @Nullable
   public static PetModelType get(String id) {
      // Case-insensitive, and null when no model type has that id.
      return REGISTRY.get(id.toLowerCase(Locale.ROOT));
   }
}
