/*
 * Counts spawners cleared by the players named in an entity task source, driven by vault spawner
 * events while the task is attached. When a spawner finishes spawning and its mobs are still
 * alive, those players are shown a spawner ghost. When a spawner that spawned at least one mob is
 * cleared, the counter gains one. The configured group limits which spawners count, and an empty
 * group matches them all. The group is stored in bit, NBT and JSON form.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.VaultSpawnerEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.wave.SpawnerGhosts;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class ClearSpawnersTask extends ProgressConfiguredTask<Integer, ClearSpawnersTask.Config> {
    public ClearSpawnersTask() {
        super(new ClearSpawnersTask.Config(), TaskCounter.Adapter.INT);
    }

    public ClearSpawnersTask(ClearSpawnersTask.Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        CommonEvents.VAULT_SPAWNER.register(this, event -> {
            // Events are ignored while a parent exists but has no active children.
            if (this.parent != null && !this.parent.hasActiveChildren()) {
                return;
            }

            // Only an entity source has player UUIDs to match against, so tasks with any other
            // source never progress.
            if (!(context.getSource() instanceof EntityTaskSource source)) {
                return;
            }

            if (!matchesGroup(event.group())) {
                return;
            }

            // Only players in the event's world who are listed in the source count, so listed
            // players elsewhere neither progress the task nor see ghosts.
            List<ServerPlayer> holders = event.world().m_6907_().stream()
                    .filter(player -> source.getUuids().contains(player.m_142081_()))
                    .toList();

            if (holders.isEmpty()) {
                return;
            }

            switch (event.phase()) {
                case DONE_SPAWNING -> showGhost(event, holders);
                case CLEARED -> {
                    // Each cleared spawner adds exactly one, however many mobs it spawned. A
                    // spawner that spawned nothing adds none.
                    if (event.mobsSpawned() > 0) {
                        this.counter.onAdd(1, context);
                    }
                }
                default -> {}
            }
        });
        super.onAttach(context);
    }

    private void showGhost(VaultSpawnerEvent.Data event, List<ServerPlayer> holders) {
        // No ghost is shown for a block that stays, when no mobs are alive, or once the task is
        // completed.
        if (event.blockStays() || event.mobsAlive() <= 0 || this.isCompleted()) {
            return;
        }
        // The spawner is marked as ghosted in the registry only when the world is a VirtualWorld,
        // but the ghost is shown to the holders either way.
        if (event.world() instanceof VirtualWorld virtualWorld) {
            virtualWorld.getSpawnerRegistry().markGhosted(event.spawner());
        }
        SpawnerGhosts.show(event.spawner(), holders);
    }

    private boolean matchesGroup(String group) {
        String wanted = this.getConfig().group;

        // A null or empty group matches every spawner; otherwise the match is an exact,
        // case-sensitive string comparison.
        return wanted == null || wanted.isEmpty() || wanted.equals(group);
    }

    public static class Config extends ConfiguredTask.Config {
        private String group = "";

        public Config() {
        }

        public Config(String group) {
            // Null is turned into an empty string, so the group stays non-null for matching and
            // writing.
            this.group = group == null ? "" : group;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);

            Adapters.UTF_8.writeBits(this.group, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);

            // The group is read after the parent's fields, mirroring writeBits. If the adapter
            // yields nothing, the group becomes empty and matches all spawners.
            this.group = Adapters.UTF_8.readBits(buffer).orElse("");
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // The group is added only when the parent produced a tag and the adapter yields a
                // value.
                Adapters.UTF_8.writeNbt(this.group).ifPresent(tag -> nbt.m_128365_("group", tag));

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);

            // If the adapter returns nothing for the "group" entry, the group falls back to empty.
            this.group = Adapters.UTF_8.readNbt(nbt.m_128423_("group")).orElse("");
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.UTF_8.writeJson(this.group).ifPresent(group -> json.add("group", group));

                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);

            this.group = Adapters.UTF_8.readJson(json.get("group")).orElse("");
        }
    }
}
