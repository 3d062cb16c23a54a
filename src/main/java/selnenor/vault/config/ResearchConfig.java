package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.container.crystal.CrystalWorkbenchAugments;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.research.type.Research;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every research players can unlock with knowledge, found by name.
 */
public class ResearchConfig extends Config {

    @Expose
    private List<Research> researches;

    @Override
    public String getName() {
        return "researches";
    }

    @Override
    protected void reset() {
        this.researches = new ArrayList<>();
        // The researches the code names (the void stone, the vault compass, the vault map, the crystal
        // workbench's Augments tab, the deck forge and the potion tiers of the potion config ask for
        // them), for one knowledge point each.
        this.researches.add(new Research("Junk Management", 1));
        this.researches.add(new Research(CompassAccess.RESEARCH, 1));
        this.researches.add(new Research("Vault Map", 1));
        this.researches.add(new Research(CrystalWorkbenchAugments.RESEARCH_NAME, 1));
        this.researches.add(new Research("Decks", 1));
        this.researches.add(new Research("Potion Tier 2", 1));
        this.researches.add(new Research("Potion Tier 3", 1));
        this.researches.add(new Research("Potion Tier 4", 1));
    }

    @Override
    protected boolean isValid() {
        return this.researches != null;
    }

    public List<Research> getAll() {
        return this.researches;
    }

    /** The research with this exact name, or null when there is none. */
    @Nullable
    public Research getByName(String name) {
        for (Research research : this.researches) {
            if (research.getName().equals(name)) {
                return research;
            }
        }
        return null;
    }
}
