package selnenor.vault.research.type;

import com.google.gson.annotations.Expose;

import selnenor.vault.research.Restrictions;

/**
 * One research: unlocked by name with knowledge points, and lifting its restrictions once
 * unlocked.
 */
public class Research {
    @Expose
    protected String name;
    @Expose
    protected int cost;
    @Expose
    protected Restrictions restrictions;
    /** Ids of the dynamic models completing this research discovers; none when the config lists none. */
    @Expose
    protected java.util.List<String> discoversModels;

    public Research(String name, int cost) {
        this.name = name;
        this.cost = cost;
        this.restrictions = new Restrictions();
    }

    public String getName() {
        return this.name;
    }

    public int getCost() {
        return this.cost;
    }

    @javax.annotation.Nullable
    public java.util.List<String> getDiscoversModels() {
        return this.discoversModels;
    }

    /** What stays locked until this research is done; none when the config gives none. */
    public Restrictions getRestrictions() {
        return this.restrictions == null ? new Restrictions() : this.restrictions;
    }
}
