/*
 * Holds a kill count and an accumulated damage total for one piece of gear, with an NBT form for
 * saving and a buffer form for network sync.
 */
package selnenor.vault.gear.stats;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class PatreonGearStats {
    private static final String KILLS_KEY = "Kills";
    private static final String DAMAGE_KEY = "Damage";

    private int kills;
    private double damageTaken;

    public int getKills() {
        return kills;
    }

    public double getDamageTaken() {
        return damageTaken;
    }

    public void incrementKills() {
        this.kills++;
    }

    public void addDamage(double amount) {
        // recordDamage filters out non-positive amounts before calling this.
        this.damageTaken += amount;
    }

    public CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_(KILLS_KEY, this.kills);
        nbt.m_128347_(DAMAGE_KEY, this.damageTaken);
        return nbt;
    }

    public static PatreonGearStats load(CompoundTag nbt) {
        PatreonGearStats stats = new PatreonGearStats();
        // An absent key leaves its field at zero, so a tag missing either entry still loads.
        if (nbt.m_128441_(KILLS_KEY)) {
            stats.kills = nbt.m_128451_(KILLS_KEY);
        }
        if (nbt.m_128441_(DAMAGE_KEY)) {
            stats.damageTaken = nbt.m_128459_(DAMAGE_KEY);
        }
        return stats;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.kills);
        buf.writeDouble(this.damageTaken);
    }

    public static PatreonGearStats decode(FriendlyByteBuf buf) {
        PatreonGearStats stats = new PatreonGearStats();
        // Fields are read in the same order encode writes them; changing one side without the
        // other misreads the buffer.
        stats.kills = buf.m_130242_();
        stats.damageTaken = buf.readDouble();
        return stats;
    }
}
