/*
 * Holds fixed settings for a survival spawner: attempt count, pause, wake and check radii, monster
 * cap, tries per mob and an item whitelist. The whitelist is read as strings, and onLoad turns it
 * into a set of resource locations that isWhitelisted checks against. reset supplies the defaults,
 * and isValid bounds the numeric values.
 */
package selnenor.vault.config.spawner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.config.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SurvivalSpawnerConfig extends Config {

    @Expose
    private int attempts;

    @Expose
    private int pause;

    @Expose
    @SerializedName("wake_radius")
    private int wakeRadius;

    @Expose
    @SerializedName("check_radius")
    private int checkRadius;

    @Expose
    @SerializedName("monster_cap")
    private int monsterCap;

    @Expose
    @SerializedName("tries_per_mob")
    private int triesPerMob;

    @Expose
    @SerializedName("item_whitelist")
    private List<String> itemWhitelist;

    /**
     * Not exposed, so it is never read from the file; onLoad rebuilds it and reset empties it.
     */
    private Set<ResourceLocation> whitelist = new HashSet<>();

    @Override
    public String getName() {
        return "survival_spawner";
    }

    public int attempts() {
        return this.attempts;
    }

    public int pause() {
        return this.pause;
    }

    public int wakeRadius() {
        return this.wakeRadius;
    }

    public int checkRadius() {
        return this.checkRadius;
    }

    public int monsterCap() {
        return this.monsterCap;
    }

    public int triesPerMob() {
        return this.triesPerMob;
    }

    /**
     * True only for a stack whose m_41619_ is false and whose item has a registry name in the
     * parsed whitelist; the null check covers items with no name.
     */
    public boolean isWhitelisted(ItemStack stack) {
        return !stack.m_41619_()
            && stack.m_41720_().getRegistryName() != null
            && this.whitelist.contains(stack.m_41720_().getRegistryName());
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // Builds into a new set and assigns it only after every entry parses, so a bad id throws
        // and leaves the previous whitelist in place.
        Set<ResourceLocation> parsed = new HashSet<>();
        for (String id : this.itemWhitelist) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            // A null parse result is treated as text that is not a valid id.
            if (location == null) {
                throw new IllegalArgumentException("Survival spawner whitelist entry '" + id + "' is not a valid id");
            }
            parsed.add(location);
        }
        this.whitelist = parsed;
    }

    @Override
    protected boolean isValid() {
        return this.itemWhitelist != null
            && this.attempts >= 0
            && this.pause >= 0
            && this.wakeRadius >= 0
            && this.checkRadius >= 0
            && this.triesPerMob > 0;
    }

    @Override
    protected void reset() {
        this.attempts = 4;
        this.pause = 40;
        this.wakeRadius = 128;
        this.checkRadius = 16;
        this.monsterCap = 16;
        this.triesPerMob = 7;
        this.itemWhitelist = new ArrayList<>();
        this.whitelist = new HashSet<>();
    }
}
