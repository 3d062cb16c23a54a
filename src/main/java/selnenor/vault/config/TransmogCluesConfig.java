/*
 * Supplies hint lines for transmog models, keyed by model id string. getClues resolves the lookup
 * id, fetches that id's list and replaces every "{name}" token with the model's display name.
 * reset fills the map with default hints for eight armor ids.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class TransmogCluesConfig extends Config {

    @Expose
    private Map<String, List<String>> clues;

    @Nullable
    public String[] getClues(DynamicModel<?> model) {
        // An armor piece is looked up by its armor model's id, so all pieces of one set show the
        // same lines.
        ResourceLocation modelId = model instanceof ArmorPieceModel armorPiece
                ? armorPiece.getArmorModel().getId()
                : model.getId();

        // Keys are matched against the "namespace:path" string form of the id, for example
        // "the_vault:gear/armor/christmas".
        List<String> list = this.clues.get(modelId.toString());

        // Returns null, not an empty array, both for an unknown id and for an empty list. For a
        // model named X, "Unwrap a special gift to obtain the {name}!" becomes "Unwrap a special
        // gift to obtain the X!".
        if (list != null && !list.isEmpty()) {
            String name = model.getDisplayName();
            return list.stream().map(e -> e.replace("{name}", name)).toArray(String[]::new);
        }
        return null;
    }

    @Override
    public String getName() {
        return "transmog_clues";
    }

    @Override
    protected void reset() {
        // LinkedHashMap keeps the insertion order of these defaults.
        this.clues = new LinkedHashMap<>();

        this.clues.put("the_vault:gear/armor/christmas", List.of(
                "Found deep in the vaults during the holiday season",
                "Unwrap a special gift to obtain the {name}!"
        ));
        this.clues.put("the_vault:gear/armor/invisible", List.of(
                "Dressing like the man in black while vaulting"
        ));
        this.clues.put("the_vault:gear/armor/hell_cow", List.of(
                "Something something nether, something kill cows"
        ));
        this.clues.put("the_vault:gear/armor/iskall_ibe", List.of(
                "If only your head could be slightly bigger while vaulting"
        ));
        this.clues.put("the_vault:gear/armor/crayon_blue", List.of(
                "Painting rooms are colourful"
        ));
        this.clues.put("the_vault:gear/armor/crayon_green", List.of(
                "Painting rooms are colourful"
        ));
        this.clues.put("the_vault:gear/armor/crayon_red", List.of(
                "Painting rooms are colourful"
        ));
        this.clues.put("the_vault:gear/armor/crayon_yellow", List.of(
                "Painting rooms are colourful"
        ));
    }
}
