/*
 * Copies and doubles other challenge actions through applyDoubling. For each eligible action in
 * the list, it activates a copy and then doubles the original's strength: mob counts, attribute
 * amounts, tile reward counts and floating item stack sizes. After that, player attribute actions
 * are removed from and re-added to each listed player the server can find, so their bonuses use
 * the new amounts. This action never merges, and its label falls back to fixed text when no name
 * is configured.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MultiplyActionsChallengeAction extends ChallengeAction<MultiplyActionsChallengeAction.Config> {

    public MultiplyActionsChallengeAction() {
        super(new Config());
    }

    public MultiplyActionsChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(ChallengeAction<?> cBase) {
        // Reports no merge for any action, including another instance of this type.
        return false;
    }

    public void applyDoubling(ServerLevel world, RaidChallengeManager manager, List<ChallengeAction<?>> copyTarget) {
        // One random source is seeded from the level's random for each call and shared by all
        // copies activated in it.
        RandomSource random = JavaRandom.ofInternal(world.m_5822_()
                .nextLong());
        for (ChallengeAction<?> action : copyTarget) {
            // Other multiply actions and forfeit actions are neither copied nor doubled.
            if (action instanceof MultiplyActionsChallengeAction || action instanceof ForfeitChallengeAction) {
                continue;
            }

            // The copy is activated before the original is changed below.
            ChallengeAction<?> copy = action.copy();
            copy.onActivate(world, manager, random);

            if (action instanceof AddMobsChallengeAction addMobs) {
                // Scaling applies to the original in the list, so a count of 3 becomes 6. Actions
                // of other types are copied and activated but not scaled.
                addMobs.count *= 2;
            } else if (action instanceof VanillaAttributeChallengeAction attributeAction) {
                attributeAction.amount *= 2;
            } else if (action instanceof TileRewardChallengeAction tileRewardAction) {
                tileRewardAction.getConfig()
                        .count *= 2;
            } else if (action instanceof FloatingItemRewardChallengeAction itemRewardAction) {
                // Growing the item by its own current count doubles it, so 4 items become 8.
                itemRewardAction.getConfig().item.m_41769_(itemRewardAction.getConfig().item.m_41613_());
            }
        }

        // Re-apply player attributes so the doubled amounts take effect
        for (UUID id : manager.getPlayers()) {
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(id);
            // Players the server cannot find, for example ones who have logged out, are skipped.
            if (player == null) {
                continue;
            }
            for (ChallengeAction<?> action : copyTarget) {
                // Only player attribute actions are refreshed. Each is removed and then added so
                // the player goes through the full add path again with the current amount.
                if (action instanceof PlayerVanillaAttributeChallengeAction) {
                    action.onRemovePlayer(player);
                    action.onAddPlayer(player);
                }
            }
        }
    }

    @Override
    public Component getText() {
        // A null name, which is the default, falls back to the built-in label.
        String description = this.getConfig().name != null ? this.getConfig().name : "Double Rewards & Modifiers";

        return new TextComponent(description)
                .m_6270_(Style.f_131099_.m_178520_(this.getConfig().textColor));
    }

    public static class Config extends ChallengeAction.Config {
        /**
         * Optional display name; null selects the default label.
         */
        private String name;

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.UTF_8.asNullable()
                    .writeBits(this.name, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            // Bits are read in write order with the parent first, and a null name written through
            // the nullable adapter reads back as null.
            this.name = Adapters.UTF_8.asNullable()
                    .readBits(buffer)
                    .orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt()
                    .map(nbt -> {
                        Adapters.UTF_8.writeNbt(this.name)
                                .ifPresent(tag -> nbt.m_128365_("name", tag));
                        return nbt;
                    });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // A missing name key in NBT or JSON becomes null, which brings back the default label.
            this.name = Adapters.UTF_8.readNbt(nbt.m_128423_("name"))
                    .orElse(null);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson()
                    .map(json -> {
                        Adapters.UTF_8.writeJson(this.name)
                                .ifPresent(tag -> json.add("name", tag));
                        return json;
                    });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.name = Adapters.UTF_8.readJson(json.get("name"))
                    .orElse(null);
        }
    }
}
