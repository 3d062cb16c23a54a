/*
 * Keeps a per-world index of vault snapshots, with each snapshot stored in its own file under a
 * snapshot directory and a manifest holding one reference per snapshot: vault id, file id and
 * timestamp. A snapshot is created when a vault starts and receives its end state and timestamp
 * when the vault ends. Each change marks the file id dirty and pins the snapshot in a strong cache
 * until the save path writes the file and moves it to a soft-reference cache. Snapshots not in
 * either cache are read from disk on demand. A read that fails marks the file id corrupted with a
 * reason, and those marks are kept in the manifest so later lookups return null without touching
 * disk, until deleteCorruptedSnapshots removes the files and references. Static entry points
 * resolve the instance through get(MinecraftServer) on the current server.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.RetiredAddonObjectiveLayout;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModGameRules;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The manifest holds only references and corruption marks; snapshot bodies live in separate files,
 * written by writeDirtySnapshots and read by readSnapshotFile.
 */
public class VaultSnapshots extends SavedData {
   /**
    * The same string is passed as the literal name in get(MinecraftServer).
    */
   protected static final String DATA_NAME = "the_vault_VaultSnapshots";
   private static final String SNAPSHOT_LIST_TAG = "snapshot_refs";
   private static final String LEGACY_SNAPSHOT_LIST_TAG = "snapshots";
   private static final String CORRUPTED_SNAPSHOTS_TAG = "corrupted_snapshots";
   private static final String CORRUPTED_SNAPSHOT_REASONS_TAG = "corrupted_snapshot_reasons";
   private static final String CORRUPTION_CHECK_REVISION_TAG = "corruption_check_revision";
   /**
    * load keeps persisted corruption marks only when the stored revision equals this value, so
    * changing it discards every saved mark and lets those files be tried again.
    */
   private static final int CORRUPTION_CHECK_REVISION = 2;
   private static final String SNAPSHOT_FILE_TAG = "Snapshot";
   private static final String SNAPSHOT_KEYS_TAG = "SnapshotKeys";
   private static final String SNAPSHOT_DIRECTORY = "vault_snapshots";
   /**
    * A longer reason is cut to 1497 characters plus "...", so the result is at most exactly 1500
    * characters.
    */
   private static final int MAX_CORRUPTION_REASON_LENGTH = 1500;
   /** Snapshots with unsaved changes, pinned until writeDirtySnapshots() persists them. */
   private final Map<UUID, VaultSnapshot> dirtyCache = new HashMap<>();
   /** Clean snapshots loaded from disk; wrapped in SoftReferences so the GC can reclaim under heap pressure. */
   private final Map<UUID, SoftReference<VaultSnapshot>> cleanCache = new HashMap<>();
   /**
    * Insertion order is kept: vault starts append, so later entries are newer, and
    * getNewestFinished walks it from the end. It must stay in step with referenceByVault.
    */
   private final List<VaultSnapshots.SnapshotReference> references = new ArrayList<>();
   /**
    * If a vault id is added twice, both references stay in the list, but this map keeps only the
    * later one.
    */
   private final Map<UUID, VaultSnapshots.SnapshotReference> referenceByVault = new HashMap<>();
   /**
    * A file id leaves this set only after a successful write, or when writeDirtySnapshots finds no
    * dirty cached copy for it.
    */
   private final Set<UUID> dirtySnapshotFiles = new HashSet<>();
   /**
    * loadSnapshot checks this set before the caches, so a marked id returns null even if a copy is
    * still cached.
    */
   private final Set<UUID> corruptedSnapshots = new HashSet<>();
   private final Map<UUID, String> corruptedSnapshotReasons = new HashMap<>();
   /**
    * This set lives only in memory and holds vaults whose snapshot already passed
    * findClientReadFailure, so repeated sends skip the decode.
    */
   private final Set<UUID> clientReadableVaultIds = new HashSet<>();
   /**
    * Set by m_77757_ from the manifest's parent folder, or set lazily by getSnapshotDirectory.
    */
   private File snapshotDirectory;

   /**
    * Looks up a snapshot in the in-memory cache. Checks the dirty cache first, then
    * the clean cache's soft reference. Never touches disk.
    */
   private VaultSnapshot getCached(UUID fileId) {
      VaultSnapshot dirty = this.dirtyCache.get(fileId);
      if (dirty != null) {
         return dirty;
      } else {
         SoftReference<VaultSnapshot> ref = this.cleanCache.get(fileId);
         if (ref == null) {
            return null;
         } else {
            VaultSnapshot snapshot = ref.get();
            if (snapshot == null) {
               // A cleared soft reference is removed so the map drops the dead entry, and the null
               // return sends loadSnapshot to disk.
               this.cleanCache.remove(fileId);
            }
            return snapshot;
         }
      }
   }

   /**
    * Stores a snapshot in the appropriate cache tier based on whether it is dirty
    * (needs writing to disk) or clean (already on disk). Clean snapshots are wrapped
    * in SoftReferences so heap pressure can reclaim them.
    */
   private void putCached(UUID fileId, VaultSnapshot snapshot) {
      // The tier is chosen from dirtySnapshotFiles, so callers caching a new snapshot must mark it
      // dirty first. Done the other way round, the snapshot would sit only behind a soft reference
      // and could be reclaimed before its first write. The other tier is always cleared, so a
      // snapshot is never in both.
      if (this.dirtySnapshotFiles.contains(fileId)) {
         this.dirtyCache.put(fileId, snapshot);
         this.cleanCache.remove(fileId);
      } else {
         this.cleanCache.put(fileId, new SoftReference<>(snapshot));
         this.dirtyCache.remove(fileId);
      }
   }

   /** Moves a snapshot from clean cache to dirty cache when it becomes modified. */
   private void promoteToDirty(UUID fileId) {
      // If the soft reference was already cleared, nothing is pinned; the shown callers follow
      // markSnapshotDirty with putCached, which supplies the snapshot.
      SoftReference<VaultSnapshot> ref = this.cleanCache.remove(fileId);
      if (ref != null) {
         VaultSnapshot snapshot = ref.get();
         if (snapshot != null) {
            this.dirtyCache.put(fileId, snapshot);
         }
      }
   }

   /** Moves a snapshot from dirty cache to clean cache after it has been written to disk. */
   private void demoteToClean(UUID fileId) {
      // Called only after writeSnapshotFile succeeds, so the snapshot becomes reclaimable only
      // once it exists on disk.
      VaultSnapshot snapshot = this.dirtyCache.remove(fileId);
      if (snapshot != null) {
         this.cleanCache.put(fileId, new SoftReference<>(snapshot));
      }
   }

   /** Drops all cached snapshots. Used during data load to reset state. */
   private void evictAll() {
      this.dirtyCache.clear();
      this.cleanCache.clear();
   }

   /**
    * Returns null when the vault has no reference or its file is marked or found corrupted; a
    * snapshot read from disk is kept in the clean cache.
    */
   public static VaultSnapshot get(UUID vaultId) {
      VaultSnapshots data = get(ServerLifecycleHooks.getCurrentServer());
      VaultSnapshots.SnapshotReference reference = data.referenceByVault.get(vaultId);
      return reference != null ? data.loadSnapshot(reference) : null;
   }

   public static List<UUID> getStoredVaultIds() {
      // Order follows the references list, oldest first; a vault that has two references appears
      // twice.
      List<VaultSnapshots.SnapshotReference> references = get(ServerLifecycleHooks.getCurrentServer()).references;
      List<UUID> vaultIds = new ArrayList<>(references.size());

      for (VaultSnapshots.SnapshotReference reference : references) {
         vaultIds.add(reference.getVaultId());
      }

      return vaultIds;
   }

   public static Optional<Vault> readFinishedVaultWithoutCaching(UUID vaultId) {
      VaultSnapshots data = get(ServerLifecycleHooks.getCurrentServer());
      // Passing false leaves a disk read uncached, but a copy already in either cache is returned
      // as is. A missing reference or a vault with no end yields an empty Optional.
      VaultSnapshot snapshot = data.loadSnapshot(data.referenceByVault.get(vaultId), false);
      return snapshot == null ? Optional.empty() : Optional.ofNullable(snapshot.getEnd());
   }

   public static List<VaultSnapshot> getNewestFinished(Set<UUID> vaultIds, int limit) {
      VaultSnapshots data = get(ServerLifecycleHooks.getCurrentServer());
      List<VaultSnapshot> newestFirst = new ArrayList<>();

      // Walks from newest to oldest and stops once limit finished snapshots are collected, so a
      // limit of 0 loads nothing. For example, with ids matching at indexes 4, 2 and 1, all
      // finished, and a limit of 2, it loads 4 and 2 and never reads 1.
      for (int index = data.references.size() - 1; index >= 0 && newestFirst.size() < limit; index--) {
         VaultSnapshots.SnapshotReference reference = data.references.get(index);
         if (vaultIds.contains(reference.getVaultId())) {
            VaultSnapshot snapshot = data.loadSnapshot(reference);
            // A snapshot still running (no end) is skipped and does not count toward the limit.
            if (snapshot != null && snapshot.getEnd() != null) {
               newestFirst.add(snapshot);
            }
         }
      }

      return newestFirst;
   }

   public static List<VaultSnapshot> getAll() {
      return get(ServerLifecycleHooks.getCurrentServer()).collectAll();
   }

   public static void onVaultStarted(Vault vault) {
      get(ServerLifecycleHooks.getCurrentServer()).handleVaultStarted(vault);
   }

   public static void onVaultEnded(Vault vault) {
      // The history data is fetched here so handleVaultEnded can record the finished vault in the
      // same pass.
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      get(server).handleVaultEnded(vault, PlayerVaultHistoryData.get(server));
   }

   private List<VaultSnapshot> collectAll() {
      List<VaultSnapshot> result = new ArrayList<>(this.references.size());
      List<VaultSnapshots.SnapshotReference> corruptedSnapshots = new ArrayList<>();

      // Every reference is loaded, so this also fills the clean cache. A null result covers files
      // already marked corrupted as well as reads that fail now.
      for (VaultSnapshots.SnapshotReference reference : this.references) {
         VaultSnapshot snapshot = this.loadSnapshot(reference);
         if (snapshot != null) {
            result.add(snapshot);
         } else {
            corruptedSnapshots.add(reference);
         }
      }

      if (!corruptedSnapshots.isEmpty()) {
         VaultMod.LOGGER
            .warn("Found {} corrupted vault snapshots. These will be ignored to prevent crashes.", corruptedSnapshots.size());
         // Logs one grouped summary at warn level, and lists each snapshot only at debug level, so
         // large counts don't flood the log.
         this.logCorruptedSnapshotReasonSummary(corruptedSnapshots);
         for (VaultSnapshots.SnapshotReference corrupted : corruptedSnapshots) {
            VaultMod.LOGGER.debug("Corrupted snapshot: vault={}, file={}, reason={}", corrupted.getVaultId(), corrupted.getFileId(), this.getCorruptedReason(corrupted.getFileId()));
         }
      }

      return result;
   }

   private void handleVaultStarted(Vault vault) {
      UUID vaultId = vault.get(Vault.ID);
      // Each run gets a fresh random file id, and its timestamp stays 0 until handleVaultEnded
      // sets it.
      VaultSnapshots.SnapshotReference reference = new VaultSnapshots.SnapshotReference(vaultId, UUID.randomUUID(), 0L);
      VaultSnapshot snapshot = new VaultSnapshot(vault.get(Vault.VERSION)).setStart(vault);
      this.references.add(reference);
      this.referenceByVault.put(vaultId, reference);
      // This must come before putCached so the new snapshot is pinned in dirtyCache rather than
      // placed behind a soft reference.
      this.markSnapshotDirty(reference.getFileId());
      this.putCached(reference.getFileId(), snapshot);
   }

   private void handleVaultEnded(Vault vault, PlayerVaultHistoryData history) {
      // Stats are compacted on the live vault before it is handed to setEnd below.
      compactSnapshotStats(vault);
      VaultSnapshots.SnapshotReference reference = this.referenceByVault.get(vault.get(Vault.ID));
      if (reference == null) {
         VaultMod.LOGGER.warn("Unable to find vault snapshot entry for {}", vault.get(Vault.ID));
      } else {
         VaultSnapshot snapshot = this.loadSnapshot(reference);
         // If the start snapshot can't be read, a new one is started from the ending vault and the
         // file id's corruption mark and reason are cleared. The same file id is then overwritten
         // with a readable snapshot on the next save.
         if (snapshot == null) {
            snapshot = new VaultSnapshot(vault.get(Vault.VERSION)).setStart(vault);
            this.corruptedSnapshots.remove(reference.getFileId());
            this.corruptedSnapshotReasons.remove(reference.getFileId());
         }

         snapshot.setEnd(vault);
         // The time is in epoch seconds. It is copied to the reference so the manifest carries it
         // without loading the file.
         snapshot.setTimestamp(Instant.now().getEpochSecond());
         reference.setTimestamp(snapshot.getTimestamp());
         this.markSnapshotDirty(reference.getFileId());
         this.putCached(reference.getFileId(), snapshot);
         Vault end = snapshot.getEnd();
         // History is recorded only when setEnd left a non-null end.
         if (end != null) {
            history.recordFinishedVault(end);
         }
      }
   }

   /**
    * Null-safe; a vault without the STATS entry is left untouched.
    */
   private static void compactSnapshotStats(Vault vault) {
      if (vault != null && vault.has(Vault.STATS)) {
         vault.get(Vault.STATS).getMap().values().forEach(StatCollector::compactSnapshotStats);
      }
   }

   private VaultSnapshot loadSnapshot(VaultSnapshots.SnapshotReference reference) {
      return this.loadSnapshot(reference, true);
   }

   /**
    * Checks run in order: null reference, corruption mark, cache, disk. A failed disk read marks
    * the file, so later calls stop at the mark check without touching disk again.
    */
   private VaultSnapshot loadSnapshot(VaultSnapshots.SnapshotReference reference, boolean keepInCache) {
      if (reference == null) {
         return null;
      } else if (this.corruptedSnapshots.contains(reference.getFileId())) {
         return null;
      } else {
         VaultSnapshot cached = this.getCached(reference.getFileId());
         if (cached != null) {
            return cached;
         } else {
            try {
               VaultSnapshots.SnapshotLoadResult result = this.readSnapshotFile(reference);
               if (result.isSuccess()) {
                  VaultSnapshot loaded = result.getSnapshot();
                  if (keepInCache) {
                     this.putCached(reference.getFileId(), loaded);
                  }
                  // The reference timestamp follows the value read from the file; a mismatch
                  // updates it and calls m_77762_, as other state changes here do.
                  if (loaded.getTimestamp() != reference.getTimestamp()) {
                     reference.setTimestamp(loaded.getTimestamp());
                     this.m_77762_();
                  }

                  return loaded;
               } else {
                  this.markAsCorrupted(reference, result.getFailureReason());
                  return null;
               }
            } catch (Exception e) {
               VaultMod.LOGGER
                  .error(
                     "Failed to load vault snapshot for reference {}. This may indicate version compatibility issues or corrupted data.",
                     reference.getFileId(),
                     e
                  );
               this.markAsCorrupted(reference, "Unexpected snapshot load exception: " + getExceptionSummary(e));
               return null;
            }
         }
      }
   }

   /**
    * Filters against the current server's instance; failing snapshots are dropped from the
    * returned list.
    */
   public static List<VaultSnapshot> keepClientReadable(List<VaultSnapshot> snapshots) {
      return get(ServerLifecycleHooks.getCurrentServer()).filterClientReadable(snapshots);
   }

   /**
    * Removes snapshots from {@code snapshots} that will fail to deserialize on the client.
    * Already-validated vault IDs are short-circuited via {@code clientReadableVaultIds}
    * to avoid redundant decode attempts.
    */
   private List<VaultSnapshot> filterClientReadable(List<VaultSnapshot> snapshots) {
      List<VaultSnapshot> readable = new ArrayList<>(snapshots.size());

      for (VaultSnapshot snapshot : snapshots) {
         // Only finished snapshots yield an id here. Those without an end can't be remembered in
         // clientReadableVaultIds, so they are decoded on every call.
         UUID vaultId = snapshot.getEnd() != null ? snapshot.getEnd().get(Vault.ID) : null;
         if (vaultId != null && this.clientReadableVaultIds.contains(vaultId)) {
            readable.add(snapshot);
         } else {
            Optional<String> clientReadFailure = findClientReadFailure(snapshot);
            if (clientReadFailure.isEmpty()) {
               if (vaultId != null) {
                  this.clientReadableVaultIds.add(vaultId);
               }

               readable.add(snapshot);
            } else {
               // A failing snapshot is left out of the result. When its vault has a reference, it
               // is also marked corrupted, so later loadSnapshot calls return null for it too.
               VaultSnapshots.SnapshotReference reference = vaultId != null ? this.referenceByVault.get(vaultId) : null;
               if (reference != null) {
                  this.markAsCorrupted(reference, clientReadFailure.get());
               } else {
                  VaultMod.LOGGER.warn("Vault snapshot for vault {} can't be read by clients and wasn't sent: {}", vaultId, clientReadFailure.get());
               }
            }
         }
      }

      return readable;
   }

   private static Optional<String> findClientReadFailure(VaultSnapshot rawSnapshot) {
      try {
         // Decodes the raw long-array cache from position 0 with the bit-buffer constructor. The
         // decoded object is discarded; only a thrown exception counts as failure.
         new VaultSnapshot(ArrayBitBuffer.backing(rawSnapshot.getCache(), 0));
         return Optional.empty();
      } catch (Exception e) {
         return Optional.of("Reads from disk but not after being sent to a client (vault history): " + getExceptionSummary(e));
      }
   }

   private void markSnapshotDirty(UUID fileId) {
      // The id is added to the dirty set before promoteToDirty and the later putCached, because
      // putCached picks the tier from this set.
      this.dirtySnapshotFiles.add(fileId);
      this.promoteToDirty(fileId);
      this.m_77762_();
   }

   /**
    * Caches are not evicted, because loadSnapshot checks the mark before the cache lookup, so the
    * mark takes effect at once.
    */
   private void markAsCorrupted(VaultSnapshots.SnapshotReference reference, String reason) {
      UUID fileId = reference.getFileId();
      String safeReason = trimCorruptionReason(reason);
      this.corruptedSnapshots.add(fileId);
      this.corruptedSnapshotReasons.put(fileId, safeReason);
      this.m_77762_();
      VaultMod.LOGGER.info("Marked vault snapshot {} (vault={}) as corrupted to prevent future load attempts. Reason: {}", fileId, reference.getVaultId(), safeReason);
   }

   private String getCorruptedReason(UUID fileId) {
      return this.corruptedSnapshotReasons.getOrDefault(fileId, "unknown; marked before corruption reason tracking");
   }

   /**
    * Null or blank input becomes "unknown", and line breaks become spaces so a reason stays on one
    * log line. For example, a 2000-character reason becomes its first 1497 characters followed by
    * "...".
    */
   private static String trimCorruptionReason(String reason) {
      if (reason != null && !reason.isBlank()) {
         String trimmed = reason.replace('\n', ' ').replace('\r', ' ').trim();
         return trimmed.length() <= MAX_CORRUPTION_REASON_LENGTH ? trimmed : trimmed.substring(0, MAX_CORRUPTION_REASON_LENGTH - 3) + "...";
      } else {
         return "unknown";
      }
   }

   /**
    * Follows getCause to the deepest cause, stopping on a self-cause. A chain Top→Mid→Root gives
    * "Root cause: Root… | Top: Top…", and an exception with no cause gives just its own summary.
    */
   private static String getExceptionSummary(Throwable throwable) {
      if (throwable == null) {
         return "unknown";
      } else {
         Throwable root = throwable;

         while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
         }

         String summary = getSingleExceptionSummary(throwable);
         return root == throwable ? summary : "Root cause: " + getSingleExceptionSummary(root) + " | Top: " + summary;
      }
   }

   private static String getSingleExceptionSummary(Throwable throwable) {
      String message = throwable.getMessage();
      // The result is the class simple name, with ": message" added only when the message is
      // non-blank, e.g. "IOException: disk full".
      return message != null && !message.isBlank() ? throwable.getClass().getSimpleName() + ": " + message : throwable.getClass().getSimpleName();
   }

   /**
    * Groups snapshots by reason text and logs the 10 most frequent in descending count; reasons
    * with equal counts come in HashMap order. For example, 12 distinct reasons give 10 lines plus
    * one saying 2 were omitted.
    */
   private void logCorruptedSnapshotReasonSummary(List<VaultSnapshots.SnapshotReference> corruptedSnapshots) {
      Map<String, Integer> counts = new HashMap<>();
      for (VaultSnapshots.SnapshotReference reference : corruptedSnapshots) {
         counts.merge(this.getCorruptedReason(reference.getFileId()), 1, Integer::sum);
      }

      counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10L).forEach(entry ->
         VaultMod.LOGGER.warn("Corrupted vault snapshot reason: {} snapshot(s): {}", entry.getValue(), entry.getKey())
      );
      if (counts.size() > 10) {
         VaultMod.LOGGER.warn("Corrupted vault snapshot reason summary omitted {} lower-frequency reason(s)", counts.size() - 10);
      }
   }

   /**
    * First loads every reference so any unreadable file is marked before deletion. Marks whose ids
    * have no reference are deleted too.
    */
   public VaultSnapshots.DeleteCorruptedResult deleteCorruptedSnapshots() {
      int scannedReferences = this.references.size();
      for (VaultSnapshots.SnapshotReference reference : List.copyOf(this.references)) {
         this.loadSnapshot(reference);
      }

      // When nothing is marked, only the scanned count is reported and no files are touched.
      if (this.corruptedSnapshots.isEmpty()) {
         return new VaultSnapshots.DeleteCorruptedResult(scannedReferences, 0, 0, 0, 0);
      } else {
         File directory = this.getSnapshotDirectory();
         Set<UUID> deletedOrMissingFiles = new HashSet<>();
         int deletedFiles = 0;
         int missingFiles = 0;
         int failedDeletes = 0;
         for (UUID fileId : new HashSet<>(this.corruptedSnapshots)) {
            File snapshotFile = new File(directory, fileId + ".dat");
            // A missing file counts as gone, so its reference and mark are still removed. A
            // non-file path or a failed delete keeps both, so a later call retries.
            if (!snapshotFile.exists()) {
               missingFiles++;
               deletedOrMissingFiles.add(fileId);
            } else if (!snapshotFile.isFile()) {
               failedDeletes++;
               VaultMod.LOGGER.warn("Refusing to delete corrupted vault snapshot path because it is not a file: {}", snapshotFile);
            } else if (snapshotFile.delete()) {
               deletedFiles++;
               deletedOrMissingFiles.add(fileId);
            } else {
               failedDeletes++;
               VaultMod.LOGGER.warn("Failed to delete corrupted vault snapshot file {}", snapshotFile);
            }
         }

         int removedReferences = 0;
         if (!deletedOrMissingFiles.isEmpty()) {
            Iterator<VaultSnapshots.SnapshotReference> iterator = this.references.iterator();
            while (iterator.hasNext()) {
               VaultSnapshots.SnapshotReference reference = iterator.next();
               if (deletedOrMissingFiles.contains(reference.getFileId())) {
                  iterator.remove();
                  removedReferences++;
                  // The map entry is removed only if it still points at this file id, so a later
                  // reference for the same vault stays reachable.
                  VaultSnapshots.SnapshotReference current = this.referenceByVault.get(reference.getVaultId());
                  if (current != null && current.getFileId().equals(reference.getFileId())) {
                     this.referenceByVault.remove(reference.getVaultId());
                  }
               }
            }
            // Clears every trace of each gone id (mark, reason, both caches, dirty flag), so a
            // later save can't write the file again.
            for (UUID fileId : deletedOrMissingFiles) {
               this.corruptedSnapshots.remove(fileId);
               this.corruptedSnapshotReasons.remove(fileId);
               this.dirtyCache.remove(fileId);
               this.cleanCache.remove(fileId);
               this.dirtySnapshotFiles.remove(fileId);
            }
            this.m_77762_();
         }

         return new VaultSnapshots.DeleteCorruptedResult(scannedReferences, removedReferences, deletedFiles, missingFiles, failedDeletes);
      }
   }

   /**
    * Writes the manifest only: the references in list order, the corruption revision, the marked
    * ids and their reasons. The literal key strings match the constants above.
    */
   public CompoundTag m_7176_(CompoundTag nbt) {
      ListTag list = new ListTag();

      for (VaultSnapshots.SnapshotReference reference : this.references) {
         CompoundTag entry = new CompoundTag();
         entry.m_128362_("VaultId", reference.getVaultId());
         entry.m_128362_("FileId", reference.getFileId());
         entry.m_128356_("Timestamp", reference.getTimestamp());
         list.add(entry);
      }

      nbt.m_128365_("snapshot_refs", list);
      // The literal 2 equals CORRUPTION_CHECK_REVISION, which load compares against.
      nbt.m_128405_("corruption_check_revision", 2);

      // Save corrupted snapshot IDs
      if (!this.corruptedSnapshots.isEmpty()) {
         ListTag corruptedList = new ListTag();
         for (UUID corruptedId : this.corruptedSnapshots) {
            corruptedList.add(StringTag.m_129297_(corruptedId.toString()));
         }
         nbt.m_128365_("corrupted_snapshots", corruptedList);
      }

      if (!this.corruptedSnapshotReasons.isEmpty()) {
         ListTag corruptedReasonList = new ListTag();
         // Reasons are written only for ids that are still marked, and blank reasons are skipped.
         // The list is omitted when no entry remains.
         for (UUID corruptedId : this.corruptedSnapshots) {
            String reason = this.corruptedSnapshotReasons.get(corruptedId);
            if (reason != null && !reason.isBlank()) {
               CompoundTag entry = new CompoundTag();
               entry.m_128362_("FileId", corruptedId);
               entry.m_128359_("Reason", reason);
               corruptedReasonList.add(entry);
            }
         }
         if (!corruptedReasonList.isEmpty()) {
            nbt.m_128365_("corrupted_snapshot_reasons", corruptedReasonList);
         }
      }

      return nbt;
   }

   public void load(CompoundTag nbt) {
      // All state is reset first so a reload never mixes old references, caches, dirty flags or
      // marks with the new data.
      this.references.clear();
      this.referenceByVault.clear();
      this.evictAll();
      this.dirtySnapshotFiles.clear();
      this.corruptedSnapshots.clear();
      this.corruptedSnapshotReasons.clear();
      // The tag type ids follow the NBT format: 9 is a list, 10 a compound, 12 a long array and 8
      // a string. The reference list is preferred; only when it is absent is the inline long-array
      // list migrated.
      if (nbt.m_128425_("snapshot_refs", 9)) {
         ListTag list = nbt.m_128437_("snapshot_refs", 10);

         for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            VaultSnapshots.SnapshotReference reference = new VaultSnapshots.SnapshotReference(
               entry.m_128342_("VaultId"), entry.m_128342_("FileId"), entry.m_128454_("Timestamp")
            );
            this.references.add(reference);
            this.referenceByVault.put(reference.getVaultId(), reference);
         }
      } else if (nbt.m_128425_("snapshots", 9)) {
         this.convertLegacySnapshots(nbt.m_128437_("snapshots", 12));
      }

      // Any stored revision other than CORRUPTION_CHECK_REVISION drops all saved marks and
      // reasons, so those files get a fresh load attempt.
      boolean corruptionMarksStillValid = nbt.m_128451_("corruption_check_revision") == CORRUPTION_CHECK_REVISION;

      // Load corrupted snapshots
      if (corruptionMarksStillValid && nbt.m_128425_("corrupted_snapshots", 9)) {
         ListTag corruptedList = nbt.m_128437_("corrupted_snapshots", 8);
         for (int i = 0; i < corruptedList.size(); i++) {
            try {
               // An invalid UUID string is logged and skipped rather than failing the whole load.
               UUID corruptedId = UUID.fromString(corruptedList.m_128778_(i));
               this.corruptedSnapshots.add(corruptedId);
            } catch (IllegalArgumentException e) {
               VaultMod.LOGGER.warn("Invalid corrupted snapshot UUID in save data: {}", corruptedList.m_128778_(i));
            }
         }
         if (!this.corruptedSnapshots.isEmpty()) {
            VaultMod.LOGGER.info("Loaded {} corrupted snapshot IDs from save data", this.corruptedSnapshots.size());
         }
      }
      if (corruptionMarksStillValid && nbt.m_128425_("corrupted_snapshot_reasons", 9)) {
         ListTag corruptedReasonList = nbt.m_128437_("corrupted_snapshot_reasons", 10);
         for (int i = 0; i < corruptedReasonList.size(); i++) {
            CompoundTag entry = corruptedReasonList.m_128728_(i);
            // An entry without a FileId is skipped, since no UUID can be read for it.
            if (!entry.m_128403_("FileId")) {
               VaultMod.LOGGER.warn("Skipping corrupted snapshot reason entry without FileId");
               continue;
            }
            UUID fileId = entry.m_128342_("FileId");
            // A reason entry also restores the mark, so an id missing from the plain list is still
            // treated as corrupted.
            this.corruptedSnapshots.add(fileId);
            this.corruptedSnapshotReasons.put(fileId, trimCorruptionReason(entry.m_128461_("Reason")));
         }
      }
   }

   /**
    * Loads every reference not already cached, which marks unreadable files corrupted. The failure
    * count includes files that were already marked.
    */
   private void preloadCache() {
      if (this.references.isEmpty()) {
         return;
      }
      int failedLoads = 0;
      for (VaultSnapshots.SnapshotReference reference : this.references) {
         if (this.getCached(reference.getFileId()) != null) {
            continue;
         }
         // loadSnapshot() skips snapshots marked as corrupted
         VaultSnapshot snapshot = this.loadSnapshot(reference);
         if (snapshot == null) {
            failedLoads++;
         }
      }
      if (failedLoads > 0) {
         VaultMod.LOGGER.warn("Failed to preload {} vault snapshot(s) during data load.", failedLoads);
      }
   }

   /**
    * Each readable legacy entry gets a fresh file id and is marked dirty before being cached, so
    * it sits in dirtyCache and the next save writes it as its own file. Elements that aren't long
    * arrays, fail to decode or lack a start vault are dropped.
    */
   private void convertLegacySnapshots(ListTag legacyList) {
      Set<UUID> converted = new HashSet<>();

      for (int i = 0; i < legacyList.size(); i++) {
         Tag element = legacyList.get(i);
         if (element instanceof LongArrayTag longTag) {
            VaultSnapshot snapshot = this.readLegacySnapshot(longTag, i);
            if (snapshot != null && snapshot.getStart() != null) {
               UUID vaultId = snapshot.getStart().get(Vault.ID);
               VaultSnapshots.SnapshotReference reference = new VaultSnapshots.SnapshotReference(
                  vaultId, UUID.randomUUID(), snapshot.getTimestamp()
               );
               this.references.add(reference);
               this.referenceByVault.put(vaultId, reference);
               this.dirtySnapshotFiles.add(reference.getFileId());
               this.putCached(reference.getFileId(), snapshot);
               converted.add(reference.getFileId());
            }
         }
      }

      if (!converted.isEmpty()) {
         this.dirtySnapshotFiles.addAll(converted);
         // m_77762_ is called only when at least one entry was migrated.
         this.m_77762_();
         VaultMod.LOGGER.info("Migrated {} legacy vault snapshots to segmented storage.", converted.size());
      }
   }

   private VaultSnapshot readLegacySnapshot(LongArrayTag longTag, int index) {
      try {
         // Any exception from the decode is caught below, logged with the list index, and the
         // entry is skipped.
         return RetiredAddonObjectiveLayout.readWithFallback(() -> new VaultSnapshot(ArrayBitBuffer.backing(longTag.m_128851_(), 0)));
      } catch (Exception e) {
         VaultMod.LOGGER.warn("Failed to read legacy vault snapshot at index {}. Skipping entry.", index, e);
         return null;
      }
   }

   /**
    * Runs only when m_77764_ is true, in this order: manifest, then dirty snapshot files, then
    * m_77760_(false). The snapshot directory becomes vault_snapshots beside the manifest,
    * replacing any directory chosen lazily. An IOException on the manifest is logged and the
    * snapshot files are still written.
    */
   public void m_77757_(File file) {
      if (this.m_77764_()) {
        long start = System.nanoTime();
         this.snapshotDirectory = ensureDirectory(new File(file.getParentFile(), "vault_snapshots"));
         try (
            FileOutputStream fos = new FileOutputStream(file);
            FileChannel channel = fos.getChannel();
         ) {
            // The NBT is serialized into memory first, then the used part of the buffer is written
            // in one channel write; getBuf exposes the internal array, so no copy is made.
            VaultSnapshots.ArrayOutputStream array = new VaultSnapshots.ArrayOutputStream();
            try (DataOutputStream dos = new DataOutputStream(array)) {
               CompoundTag nbt = new CompoundTag();
               nbt.m_128365_("data", this.m_7176_(new CompoundTag()));
               // The manifest is stamped with the running game's world data version.
               nbt.m_128405_("DataVersion", SharedConstants.m_183709_().getWorldVersion());
               NbtIo.m_128941_(nbt, dos);
            }
            ByteBuffer buffer = ByteBuffer.wrap(array.getBuf(), 0, array.getCount());
            channel.write(buffer);
         } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save VaultSnapshots manifest", e);
         }

        this.writeDirtySnapshots();
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // Timing is logged only when the game rule is enabled; a null server skips it.
        if (srv != null && srv.m_129900_().m_46207_(ModGameRules.PRINT_SAVE_DATA_TIMING)) {
			long time = System.nanoTime() - start;
			VaultMod.LOGGER.info("VaultSnapshots saving took %f ms".formatted(time / 1_000_000d));
		}
        this.m_77760_(false);
      }
   }

   /**
    * Loops over a copy because ids are removed during the loop. A failed write leaves the id dirty
    * so the next save retries. An id with no dirtyCache entry is removed from the set without
    * being written.
    */
   private void writeDirtySnapshots() {
      if (!this.dirtySnapshotFiles.isEmpty()) {
         File directory = this.getSnapshotDirectory();

         for (UUID fileId : new HashSet<>(this.dirtySnapshotFiles)) {
            VaultSnapshot snapshot = this.dirtyCache.get(fileId);
            if (snapshot == null) {
               this.dirtySnapshotFiles.remove(fileId);
            } else {
               File snapshotFile = new File(directory, fileId + ".dat");
               if (this.writeSnapshotFile(snapshotFile, snapshot)) {
                  this.dirtySnapshotFiles.remove(fileId);
                  this.demoteToClean(fileId);
               }
            }
         }
      }
   }

   /**
    * A file holds the raw long array under "Snapshot", the resolver's key list under
    * "SnapshotKeys" when there is one, and DataVersion. It returns false only on IOException.
    */
   private boolean writeSnapshotFile(File file, VaultSnapshot snapshot) {
      ensureDirectory(file.getParentFile());

      try {
         try (
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
         ) {
            CompoundTag tag = new CompoundTag();
            tag.m_128388_("Snapshot", snapshot.getCache());
            KeyIndexResolver<Version> resolver = snapshot.getResolver();
            if (resolver != null) {
               tag.m_128365_("SnapshotKeys", resolver.writeNbt());
            }

            tag.m_128405_("DataVersion", SharedConstants.m_183709_().getWorldVersion());
            NbtIo.m_128941_(tag, dos);
            return true;
         }
      } catch (IOException e) {
         VaultMod.LOGGER.error("Failed to save vault snapshot file {}", file, e);
         return false;
      }
   }

   /**
    * Each expected problem becomes a failure result instead of an exception: a missing file, a
    * missing or wrongly typed Snapshot tag, an unreadable leading version, no resolver, a decode
    * error, or an IOException.
    */
   private VaultSnapshots.SnapshotLoadResult readSnapshotFile(VaultSnapshots.SnapshotReference reference) {
      File directory = this.getSnapshotDirectory();
      File file = new File(directory, reference.getFileId() + ".dat");
      if (!file.exists()) {
         return VaultSnapshots.SnapshotLoadResult.failure("Snapshot file does not exist: " + file);
      } else {
         try {
            VaultSnapshots.SnapshotLoadResult result;
            try (
               FileInputStream fis = new FileInputStream(file);
               DataInputStream dis = new DataInputStream(fis);
            ) {
               CompoundTag tag = NbtIo.m_128928_(dis);
               if (!tag.m_128425_("Snapshot", 12)) {
                  VaultMod.LOGGER.warn("Vault snapshot file {} is missing required data", file);
                  return VaultSnapshots.SnapshotLoadResult.failure("Snapshot file is missing required NBT long array tag 'Snapshot': " + file);
               }

               long[] cache = tag.m_128467_("Snapshot");
               // Only the leading version enum is read here; an exception from this preview read
               // is returned as a failure naming the file.
               ArrayBitBuffer preview = ArrayBitBuffer.backingFailingPastEnd(cache, 0);
               Version version;
               try {
                  version = preview.readEnum(Version.class);
               } catch (Exception e) {
                  VaultMod.LOGGER.error("Failed to read version from vault snapshot file {}. File may be corrupted.", file, e);
                  return VaultSnapshots.SnapshotLoadResult.failure("Failed to read snapshot version from " + file + ": " + getExceptionSummary(e));
               }

               preview.setPosition(0);
               KeyIndexResolver<Version> resolver = null;
               // Stored keys take priority. An invalid key list falls back to a resolver built
               // from the version. With no key list and a null version, the resolver stays null
               // and the read fails just below.
               if (tag.m_128425_("SnapshotKeys", 9)) {
                  try {
                     resolver = KeyIndexResolver.fromTag(Vault.FIELDS, version, tag.m_128437_("SnapshotKeys", 8));
                  } catch (Exception e) {
                     VaultMod.LOGGER.warn(
                        "Failed to create KeyIndexResolver from stored keys for version {} in file {}. Falling back to version-based resolver.",
                        version,
                        file,
                        e
                     );
                     resolver = this.createCompatibleResolver(version);
                  }
               } else if (version != null) {
                  resolver = this.createCompatibleResolver(version);
               }

               if (resolver == null) {
                  VaultMod.LOGGER.error("Could not create a valid KeyIndexResolver for version {} in file {}", version, file);
                  return VaultSnapshots.SnapshotLoadResult.failure("Could not create a valid KeyIndexResolver for version " + version + " in " + file);
               }

               try {
                  // readArchive receives the raw array, version and resolver, plus the reference's
                  // vault id and timestamp, which the timestamp check in loadSnapshot later
                  // compares.
                  result = VaultSnapshots.SnapshotLoadResult.success(
                     VaultSnapshot.readArchive(cache, version, resolver, reference.getVaultId(), reference.getTimestamp())
                  );
               } catch (Exception e) {
                  VaultMod.LOGGER
                     .error(
                        "Failed to deserialize VaultSnapshot from file {} (vault ID: {}) with version {}. This may indicate field registry changes between versions or corrupted data. Error: {}",
                        file,
                        reference.getVaultId(),
                        version,
                        e.getMessage(),
                        e
                     );
                  return VaultSnapshots.SnapshotLoadResult.failure(
                     "Failed to deserialize VaultSnapshot from " + file + " with version " + version + ": " + getExceptionSummary(e)
                  );
               }
            }

            return result;
         } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to read vault snapshot file {}", file, e);
            return VaultSnapshots.SnapshotLoadResult.failure("Failed to read snapshot file " + file + ": " + getExceptionSummary(e));
         }
      }
   }

   /**
    * Prefers the directory set on save. Otherwise it uses vault_snapshots under the data folder of
    * the world path from m_129843_, or a relative vault_snapshots folder when no server is
    * running. Each call reruns ensureDirectory, so a removed folder is created again.
    */
   private File getSnapshotDirectory() {
      if (this.snapshotDirectory != null) {
         return ensureDirectory(this.snapshotDirectory);
      } else {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server != null) {
            File dir = new File(server.m_129843_(LevelResource.f_78182_).resolve("data").toFile(), "vault_snapshots");
            this.snapshotDirectory = ensureDirectory(dir);
         } else {
            this.snapshotDirectory = ensureDirectory(new File("vault_snapshots"));
         }

         return this.snapshotDirectory;
      }
   }

   /**
    * Returns a {@link KeyIndexResolver} for the given version (latest if null), falling back
    * to the latest version if that fails; null if no resolver can be created.
    */
   private KeyIndexResolver<Version> createCompatibleResolver(Version version) {
      // A null version is replaced by latest before the first attempt, so both attempts then build
      // the same resolver.
      if (version == null) {
         VaultMod.LOGGER.warn("Attempted to create resolver for null version, using latest");
         version = Version.latest();
      }

      try {
         return KeyIndexResolver.of(Vault.FIELDS, version);
      } catch (Exception e) {
         VaultMod.LOGGER.warn("Failed to create KeyIndexResolver for version {}. This may indicate field registry incompatibility. Using latest version resolver as fallback.", version, e);

         try {
            Version latestVersion = Version.latest();
            return KeyIndexResolver.of(Vault.FIELDS, latestVersion);
         } catch (Exception fallbackError) {
            VaultMod.LOGGER.error("Failed to create fallback resolver with latest version. Snapshot loading will fail.", fallbackError);
            return null;
         }
      }
   }

   private static File ensureDirectory(File dir) {
      // A failed mkdirs is only logged. The File is returned anyway, so opening a file in it later
      // raises the IOException that callers already handle.
      if (dir != null && !dir.exists() && !dir.mkdirs()) {
         VaultMod.LOGGER.error("Failed to create vault snapshot directory at {}", dir.getAbsolutePath());
      }

      return dir;
   }

   public static VaultSnapshots get(MinecraftServer server) {
      // Looks up this data under the same name as DATA_NAME, passing create and the no-argument
      // constructor as the two factories.
      return server.m_129783_().m_8895_().m_164861_(VaultSnapshots::create, VaultSnapshots::new, "the_vault_VaultSnapshots");
   }

   private static VaultSnapshots create(CompoundTag tag) {
      // Loading runs right after construction, so a fresh instance starts empty before load fills
      // it.
      VaultSnapshots data = new VaultSnapshots();
      data.load(tag);
      return data;
   }

   /**
    * Success is decided only by a non-null snapshot; a failure carries the reason that
    * markAsCorrupted stores.
    */
   private static class SnapshotLoadResult {
      private final VaultSnapshot snapshot;
      private final String failureReason;

      private SnapshotLoadResult(VaultSnapshot snapshot, String failureReason) {
         this.snapshot = snapshot;
         this.failureReason = failureReason;
      }

      private static VaultSnapshots.SnapshotLoadResult success(VaultSnapshot snapshot) {
         return new VaultSnapshots.SnapshotLoadResult(snapshot, null);
      }

      private static VaultSnapshots.SnapshotLoadResult failure(String failureReason) {
         return new VaultSnapshots.SnapshotLoadResult(null, failureReason);
      }

      private boolean isSuccess() {
         return this.snapshot != null;
      }

      private VaultSnapshot getSnapshot() {
         return this.snapshot;
      }

      private String getFailureReason() {
         return this.failureReason;
      }
   }

   /**
    * vaultId and fileId are fixed. Only the timestamp changes, when a vault ends or when the
    * file's stored timestamp differs.
    */
   private static class SnapshotReference {
      @Getter
      private final UUID vaultId;
      @Getter
      private final UUID fileId;
      @Getter
      @Setter
      private long timestamp;

      private SnapshotReference(UUID vaultId, UUID fileId, long timestamp) {
         this.vaultId = vaultId;
         this.fileId = fileId;
         this.timestamp = timestamp;
      }
   }

   /**
    * Counts reported by deleteCorruptedSnapshots: references scanned, references removed, files
    * deleted, files already missing, and paths that could not be deleted.
    */
   @Getter
   public static class DeleteCorruptedResult {
      private final int scannedReferences;
      private final int removedReferences;
      private final int deletedFiles;
      private final int missingFiles;
      private final int failedDeletes;

      private DeleteCorruptedResult(int scannedReferences, int removedReferences, int deletedFiles, int missingFiles, int failedDeletes) {
         this.scannedReferences = scannedReferences;
         this.removedReferences = removedReferences;
         this.deletedFiles = deletedFiles;
         this.missingFiles = missingFiles;
         this.failedDeletes = failedDeletes;
      }

      /**
       * failedDeletes alone does not count. A missing file does count, because its reference and
       * mark are still removed.
       */
      public boolean didDeleteAnything() {
         return this.removedReferences > 0 || this.deletedFiles > 0 || this.missingFiles > 0;
      }
   }

   /**
    * Exposes ByteArrayOutputStream's protected buffer and count, so the manifest save can wrap the
    * bytes without the copy toByteArray makes. The array is usually longer than count, so only the
    * first count bytes are valid.
    */
   public static class ArrayOutputStream extends ByteArrayOutputStream {
      public byte[] getBuf() {
         return this.buf;
      }

      public int getCount() {
         return this.count;
      }
   }
}
