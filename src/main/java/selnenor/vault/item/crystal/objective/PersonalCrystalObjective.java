/*
 * Implements the personal vault crystal objective: a single-player vault whose portal use is
 * limited by an unlock time stored in the owner's personal vault data. Inventory ticks record the
 * holder's name and id. onPlaced checks the cooldown, moves the unlock time 20 hours ahead and
 * stamps the same value as this crystal's expiry; portal ticks then clear the portal block once
 * that expiry passes. configure pauses and hides the vault clock, and configureTime can reveal it
 * with a total taken from inscription items.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.PersonalVaultObjective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.player.ListenersLogic;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PersonalCrystalObjective extends CrystalObjective {
    protected String playerName;
    protected UUID playerUuid;
    /**
     * Epoch milliseconds after which the placed portal is removed. A value of -1, or any value at
     * most 0, means not yet placed: isExpired treats it as never expiring, and the writers leave
     * it out.
     */
    protected long expiry = -1;

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Caps the vault at one player.
        ListenersLogic logic = vault.get(Vault.LISTENERS).get(Listeners.LOGIC);
        logic.set(ClassicListenersLogic.MAX_PLAYERS, 1);

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            objectives.add(PersonalVaultObjective.create(ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });

        // The clock is paused and hidden here. configureTime shows it again, but only if the
        // inscriptions add up to a positive time.
        vault.ifPresent(Vault.CLOCK, clock -> {
            clock.set(TickClock.PAUSED);
            clock.remove(TickClock.VISIBLE);
        });
    }

    public void configureTime(Vault vault) {
        // Without an owner nothing changes, so the clock stays as configure left it.
        UUID ownerUuid = vault.get(Vault.OWNER);
        if (ownerUuid == null) {
            return;
        }

        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(ownerUuid);

        int totalTime = 0;
        // Sums getTime over non-empty inscription slots, skipping null times. Example: slots
        // holding 600, null and 1200 give 1800, which becomes DISPLAY_TIME.
        for (ItemStack inscription: entry.getSlotItems().values()) {
            if (inscription.m_41619_()) {
                continue;
            }

            Integer inscriptionTime = InscriptionData.from(inscription).getTime();
            if (inscriptionTime != null) {
                totalTime += inscriptionTime;
            }
        }

        if (totalTime > 0) {
            int finalTotalTime = totalTime;
            vault.ifPresent(Vault.CLOCK, clock -> {
                clock.set(TickClock.DISPLAY_TIME, finalTotalTime);
                clock.set(TickClock.VISIBLE);
            });
        }
    }

    @Override
    public void addText(List<Component> text, int layoutLevel, TooltipFlag flag, float time, int color) {
        text.add(new TextComponent("Objective: ").m_7220_(styleLetters("Personal Vault", time, 2.0F)));

        // getCooldown is in milliseconds, and dividing by 50 gives game ticks. Integer division
        // truncates toward zero, so anything from -49 to 49 ms gives 0 ticks and shows a formatted
        // zero. Ready needs a value below -49 ms.
        long ticksLeft = this.getCooldown() / 50;
        Component cd = new TextComponent(
                ticksLeft < 0 ? "Ready" : UIHelper.formatTimeString((int) ticksLeft))
                .m_130940_(ChatFormatting.GRAY
        );

        text.add(new TextComponent(" • ").m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent("Cooldown: ").m_130940_(ChatFormatting.GRAY)).m_7220_(cd));

        Component player = new TextComponent(this.playerName == null ? "Unknown" : this.playerName).m_130940_(ChatFormatting.YELLOW);
        text.add(new TextComponent(" • ").m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent("Player: ").m_130940_(ChatFormatting.GRAY)).m_7220_(player));
    }

    /**
     * Builds the text one character at a time, coloring each with getColor at time + count *
     * offset and falling back to white. Spaces do not advance count, so in "Personal Vault" the
     * space and the V share time + 16.
     */
    private TextComponent styleLetters(String str, float time, float offset) {
        TextComponent text = new TextComponent("");
        int count = 0;
        for (char c: str.toCharArray()) {
            text.m_7220_(
                    new TextComponent("" + c)
                            .m_130948_(Style.f_131099_.m_178520_(this.getColor(time + count * offset).orElse(0xFFFFFF)))
            );

            if (c != ' ') {
                count++;
            }
        }

        return text;
    }

    @Override
    public boolean setsOwnVaultTime() { return true; }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(0xFFFFFF);
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int itemSlot, boolean isSelected) {
        if (entity instanceof ServerPlayer player) {
            this.playerName = player.m_36316_().getName();
            this.playerUuid = player.m_36316_().getId();
        }
    }

    @Override
    public boolean onPlaced(UseOnContext context) {
        // Placement needs a known holder and an elapsed cooldown, meaning the unlock time is at or
        // before now.
        if (this.playerUuid != null && this.getCooldown() <= 0) {
            // default to 20 hours
            long unlockMs = ZonedDateTime.now()
                    .plusHours(20)
                    .withZoneSameInstant(ZoneId.of("UTC"))
                    .toInstant()
                    .toEpochMilli();

            // The unlock time goes on the player's shared entry, so any personal crystal read for
            // that player sees the new cooldown. expiry keeps the same deadline on this crystal
            // alone.
            PersonalVaultData.Entry entry = PersonalVaultData.getEntry(this.playerUuid);
            entry.unlockTime = unlockMs;
            entry.changed = true;

            this.expiry = unlockMs;
            return super.onPlaced(context);
        }

        // A refused placement still runs the parent handler but always reports false.
        super.onPlaced(context);
        return false;
    }

    @Override
    public void onPortalTick(Level level, BlockPos pos, BlockState state) {
        // After expiry, each tick sets the block at pos to Blocks.f_50016_.m_49966_() with flag 3
        // before the parent tick runs.
        if (this.isExpired()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }

        super.onPortalTick(level, pos, state);
    }

    /**
     * A positive result is milliseconds still to wait; zero or less means ready. Example:
     * unlockTime 1,000,000 and now 400,000 give 600,000 ms, which addText shows as 12,000 ticks.
     */
    public long getCooldown() {
        // find the difference between the unix utc time in milliseconds and the cooldown time
        long now = ZonedDateTime.now()
                .withZoneSameInstant(ZoneId.of("UTC"))
                .toInstant()
                .toEpochMilli();

        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(this.playerUuid);
        return entry.unlockTime - now;
    }

    public boolean isExpired() {
        // Unplaced crystals, with expiry -1, never expire.
        if (this.expiry <= 0) {
            return false;
        }

        long now = ZonedDateTime.now()
                .withZoneSameInstant(ZoneId.of("UTC"))
                .toInstant()
                .toEpochMilli();

        return now > this.expiry;
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.playerUuid = Adapters.UUID.readNbt(nbt.m_128423_("player_uuid")).orElse(null);
        this.playerName = Adapters.UTF_8.readNbt(nbt.m_128423_("player_name")).orElse(null);
        // A missing expiry falls back to -1, matching the writers, which skip values that are not
        // positive.
        this.expiry = Adapters.LONG.readNbt(nbt.m_128423_("expiry")).orElse(-1L);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.UUID.writeNbt(this.playerUuid).ifPresent(t -> nbt.m_128365_("player_uuid", t));
        Adapters.UTF_8.writeNbt(this.playerName).ifPresent(t -> nbt.m_128365_("player_name", t));

        if (this.expiry > 0) {
            Adapters.LONG.writeNbt(this.expiry).ifPresent(t -> nbt.m_128365_("expiry", t));
        }

        return Optional.of(nbt);
    }

    @Override
    public void readJson(JsonObject json) {
        this.playerUuid = Adapters.UUID.readJson(json.get("player_uuid")).orElse(null);
        this.playerName = Adapters.UTF_8.readJson(json.get("player_name")).orElse(null);
        this.expiry = Adapters.LONG.readJson(json.get("expiry")).orElse(-1L);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.UUID.writeJson(this.playerUuid).ifPresent(t -> json.add("player_uuid", t));
        Adapters.UTF_8.writeJson(this.playerName).ifPresent(t -> json.add("player_name", t));

        if (this.expiry > 0) {
            Adapters.LONG.writeJson(this.expiry).ifPresent(t -> json.add("expiry", t));
        }

        return Optional.of(json);
    }
}
