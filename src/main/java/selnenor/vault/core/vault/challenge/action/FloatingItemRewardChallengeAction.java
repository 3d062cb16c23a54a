/*
 * Grants a configured item stack as floating item entities when a challenge reward is given.
 * onPopulate rolls the number of rewards once, and onMerge adds up the counts of non-unique
 * rewards whose items match. onActivate runs only in a VirtualWorld that ServerVaults maps to a
 * vault; it passes this action to ChallengeRewardDrop.rain around the manager's position.
 * spawnFloating places one entity, centred on a block and tinted with the config's two colours.
 * rewardCount is saved next to the base action in bits, NBT and JSON, while Config keeps item,
 * colours, roll and optional unique name.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.base.ChallengeRewardDrop;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Rewards floating items: the configured stack, rewardCount times, each hovering over its spot in
 * the item's glow colours until a player takes it. A unique gear reward carries its unique name.
 */
public class FloatingItemRewardChallengeAction extends ChallengeAction<FloatingItemRewardChallengeAction.Config> {
    /** How far around the controller the items land when the action is activated on its own. */
    private static final int DROP_RADIUS = 6;

    /**
     * Starts at 1, and the bits, NBT and JSON readers all fall back to 1 when no value is found.
     */
    private int rewardCount = 1;

    public FloatingItemRewardChallengeAction() {
        this(new Config());
    }

    public FloatingItemRewardChallengeAction(Config config) {
        super(config);
    }

    public int getRewardCount() {
        return this.rewardCount;
    }

    /**
     * A reward counts as unique gear whenever the config names it, and unique rewards never merge.
     */
    public boolean isUniqueGear() {
        return this.getConfig().uniqueName != null;
    }

    public String getRewardName() {
        // Unique gear shows its configured name; any other reward shows the string of
        // item.m_41786_().
        return this.isUniqueGear() ? this.getConfig().uniqueName : this.getConfig().item.m_41786_().getString();
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        boolean wasPopulated = super.onPopulate(random);

        if (!wasPopulated) {
            // Rolled only the first time: a missing roll gives 1, and a roll of -1 gives 0.
            this.rewardCount = this.getConfig().count == null ? 1 : Math.max(0, this.getConfig().count.get(random));
        }

        return wasPopulated;
    }

    @Override
    public boolean onMerge(ChallengeAction<?> other) {
        // Both sides must be non-unique and their items must pass ItemStack.m_150942_. Then only
        // rewardCount is added, so 2 and 3 make 5, and the other's colours and roll are dropped.
        if (other instanceof FloatingItemRewardChallengeAction that && !this.isUniqueGear() && !that.isUniqueGear()
                && ItemStack.m_150942_(this.getConfig().item, that.getConfig().item)) {
            this.rewardCount += that.rewardCount;
            return true;
        }

        return false;
    }

    /**
     * Spawns the items floating height blocks above the spot.
     */
    public void spawnFloating(ServerLevel world, Vault vault, BlockPos spot, double height) {
        // The entity is built from item.m_41777_(), not from the config's stack object itself.
        FloatingItemEntity entity = FloatingItemEntity.create(world, spot, this.getConfig().item.m_41777_());
        // The first and third coordinates get +0.5 and the second gets height added: a spot
        // reading 10, 64, -3 with height 1.5 gives 10.5, 65.5, -2.5.
        entity.m_6034_(spot.m_123341_() + 0.5D, spot.m_123342_() + height, spot.m_123343_() + 0.5D);
        // color1 and color2 come from the config, both 0xFFFFFF unless set.
        entity.setColor(this.getConfig().color1, this.getConfig().color2);
        world.m_7967_(entity);
    }

    @Override
    public void onActivate(ServerLevel world, ChallengeManager manager, RandomSource random) {
        super.onActivate(world, manager, random);

        // In any other world type, or when ServerVaults finds no vault, activation spawns nothing.
        if (world instanceof VirtualWorld virtualWorld) {
            // The action is passed as a one-element list, dropped within DROP_RADIUS of the
            // manager's pos.
            ServerVaults.get(world).ifPresent(vault -> ChallengeRewardDrop.rain(virtualWorld, vault, manager.pos, DROP_RADIUS, List.of(this), random));
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.rewardCount, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value reads as 1, matching the field's default.
        this.rewardCount = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(1);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Written at the top level, beside the base action's config output.
            nbt.m_128405_("rewardCount", this.rewardCount);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A plain config entry has no rewardCount, so it reads 1 until populated.
        this.rewardCount = nbt.m_128441_("rewardCount") ? nbt.m_128451_("rewardCount") : 1;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("rewardCount", this.rewardCount);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Same fallback of 1 as in readNbt.
        this.rewardCount = json.has("rewardCount") ? json.get("rewardCount").getAsInt() : 1;
    }

    @Override
    public Component getText() {
        ItemStack item = this.getConfig().item;
        // The shown amount is rewardCount times item.m_41613_(), floored at 1; for example, 3
        // rewards of a 4-stack read "12x ".
        return new TextComponent(this.rewardCount * Math.max(1, item.m_41613_()) + "x ").m_7220_(item.m_41786_());
    }

    public static class Config extends ChallengeAction.Config {
        /**
         * Starts as ItemStack.f_41583_, which every reader also falls back to when no item is
         * read.
         */
        public ItemStack item = ItemStack.f_41583_;
        public int color1 = 0xFFFFFF;
        public int color2 = 0xFFFFFF;
        /**
         * When null, there is no roll and population fixes rewardCount at 1.
         */
        public IntRoll count;
        /**
         * When set, the action counts as unique gear: it shows this name and never merges.
         */
        public String uniqueName;

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.ITEM_STACK.writeBits(this.item, buffer);
            Adapters.INT.writeBits(this.color1, buffer);
            Adapters.INT.writeBits(this.color2, buffer);
            // A presence flag goes before the roll, matching the flag read in readBits.
            buffer.writeBoolean(this.count != null);
            if (this.count != null) {
                Adapters.INT_ROLL.writeBits(this.count, buffer);
            }
            Adapters.UTF_8.asNullable().writeBits(this.uniqueName, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.item = Adapters.ITEM_STACK.readBits(buffer).orElse(ItemStack.f_41583_);
            this.color1 = Adapters.INT.readBits(buffer).orElse(0xFFFFFF);
            this.color2 = Adapters.INT.readBits(buffer).orElse(0xFFFFFF);
            // With the flag set, an empty adapter result still leaves the roll null.
            this.count = buffer.readBoolean() ? Adapters.INT_ROLL.readBits(buffer).orElse(null) : null;
            this.uniqueName = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.ITEM_STACK.writeNbt(this.item).ifPresent(tag -> nbt.m_128365_("item", tag));
                nbt.m_128405_("color1", this.color1);
                nbt.m_128405_("color2", this.color2);
                Adapters.INT_ROLL.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));

                if (this.uniqueName != null) {
                    nbt.m_128359_("uniqueName", this.uniqueName);
                }

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.item = Adapters.ITEM_STACK.readNbt(nbt.m_128423_("item")).orElse(ItemStack.f_41583_);
            // Each colour falls back to 0xFFFFFF when its key is missing.
            this.color1 = nbt.m_128441_("color1") ? nbt.m_128451_("color1") : 0xFFFFFF;
            this.color2 = nbt.m_128441_("color2") ? nbt.m_128451_("color2") : 0xFFFFFF;
            this.count = Adapters.INT_ROLL.readNbt(nbt.m_128423_("count")).orElse(null);
            // Missing uniqueName reads as null, so the reward is not unique gear.
            this.uniqueName = nbt.m_128441_("uniqueName") ? nbt.m_128461_("uniqueName") : null;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.ITEM_STACK.writeJson(this.item).ifPresent(tag -> json.add("item", tag));
                json.addProperty("color1", this.color1);
                json.addProperty("color2", this.color2);
                Adapters.INT_ROLL.writeJson(this.count).ifPresent(tag -> json.add("count", tag));

                if (this.uniqueName != null) {
                    json.addProperty("uniqueName", this.uniqueName);
                }

                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.item = Adapters.ITEM_STACK.readJson(json.get("item")).orElse(ItemStack.f_41583_);
            // JSON colours use the same 0xFFFFFF fallback as NBT.
            this.color1 = json.has("color1") ? json.get("color1").getAsInt() : 0xFFFFFF;
            this.color2 = json.has("color2") ? json.get("color2").getAsInt() : 0xFFFFFF;
            this.count = Adapters.INT_ROLL.readJson(json.get("count")).orElse(null);
            this.uniqueName = json.has("uniqueName") ? json.get("uniqueName").getAsString() : null;
        }
    }
}
