/*
 * Turns on a gear-attribute talent for a fixed number of ticks after its server player takes
 * damage. A handler registered when the class is initialised finds each unlocked talent of this
 * type in the player's tree and calls activate, which resets the countdown and refreshes the
 * snapshot. canApply stays true only while the countdown is positive. onTick counts it down and
 * refreshes the snapshot again when it reaches zero. Both the duration and the remaining ticks are
 * saved and sent.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.EventPriority;

public class DamageTakenGearAttributeTalent extends GearAttributeTalent {

    private int durationTicks;
    private int timeLeft;

    static {
        // Ignores damage of zero or less, entities that are not ServerPlayers, and players whose
        // level reports m_5776_() as true.
        CommonEvents.ENTITY_DAMAGE.register(DamageTakenGearAttributeTalent.class, EventPriority.LOWEST, event -> {
            if (event.getAmount() <= 0)
                return;

            Entity entity = event.getEntity();
            if (!(entity instanceof ServerPlayer player) || player.m_183503_().m_5776_())
                return;

            if (player.m_20194_() == null)
                return;

            // Only the exact instance held in the server's player list under this player's
            // m_142081_() value goes on; any other ServerPlayer object with that value is skipped.
            ServerPlayer existing = player.m_20194_().m_6846_().m_11259_(player.m_142081_());
            if (existing != player)
                return;

            TalentTree tree = PlayerTalentsData.get(player.m_20194_()).getTalents(player);
            tree.getAll(DamageTakenGearAttributeTalent.class, Skill::isUnlocked).forEach(t -> t.activate(player));
        });
    }

    public DamageTakenGearAttributeTalent(int unlockLevel, int learnPointCost, int regretPointCost, VaultGearAttribute<?> attribute, double value, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, attribute, value);

        this.durationTicks = durationTicks;
    }

    public DamageTakenGearAttributeTalent() {}

    @Override
    public boolean canApply(SkillContext context) {
        // With durationTicks of 0, activation leaves timeLeft at 0, so the talent never applies.
        return super.canApply(context) && this.timeLeft > 0;
    }

    @Override
    public void onTick(SkillContext context) {
        // Counts down only while positive and refreshes on the step that reaches zero; for
        // example, a duration of 3 refreshes on the third tick after activation, and a value of 0
        // or less is left alone.
        if (this.timeLeft > 0 && --this.timeLeft == 0) {
            context.getSource().as(ServerPlayer.class).ifPresent(this::refreshSnapshot);
        }

        super.onTick(context);
    }

    private void activate(ServerPlayer player) {
        // Taking damage again resets the countdown to the full duration rather than adding to it.
        this.timeLeft = this.durationTicks;
        this.refreshSnapshot(player);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Bits use INT_SEGMENTED_7 while NBT and JSON use INT; readBits must read the two values
        // in this same order.
        Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.timeLeft, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.timeLeft = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            Adapters.INT.writeNbt(this.timeLeft).ifPresent(tag -> nbt.m_128365_("timeLeft", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
        // A missing timeLeft loads 0, leaving the talent inactive until the next damage.
        this.timeLeft = Adapters.INT.readNbt(nbt.m_128423_("timeLeft")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            Adapters.INT.writeJson(this.timeLeft).ifPresent(element -> json.add("timeLeft", element));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
        this.timeLeft = Adapters.INT.readJson(json.get("timeLeft")).orElse(0);
    }
}
