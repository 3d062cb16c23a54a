/*
 * Registers a JSON codec with Config for each config value type, guarded by a static flag so the
 * work happens at most once. Most types go through bridge, which wraps the type's IJsonAdapter in
 * a write lambda and a read lambda. The rest pass ready-made serializer and deserializer objects
 * straight to Config.registerJsonCodec. Calls are serialised on the class lock, so a second caller
 * waits and then finds the flag set.
 */
package selnenor.vault.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import selnenor.vault.config.customisation.CustomisationDiscovery;

import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardScaler;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.core.vault.challenge.horderush.shop.ShopItem;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.pandora.PandoraAction;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.roll.DoubleRoll;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.quest.type.CheckmarkQuest;
import selnenor.vault.quest.type.CollectionQuest;
import selnenor.vault.quest.type.GreedProgressQuest;
import selnenor.vault.quest.type.SpendPrestigePointQuest;
import selnenor.vault.quest.type.TaskQuest;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.task.Task;

import java.util.Map;
import java.util.Optional;

/**
 * Teaches Config.GSON the JSON forms of the mod's own value types that configs hold: rolls,
 * entity and block filters, skills, tasks, challenge actions, curses, Pandora actions, cards, deck modifiers and horde rush
 * shop items take the forms their data adapters define; gear modifier groups, unlock requirements, scavenger tasks and quests have
 * their own serializers.
 * Runs once, before the first config is read.
 */
public final class ConfigAdapters {

    /**
     * Read and written only inside the synchronized register, so every access happens under the
     * class lock.
     */
    private static boolean registered;

    private ConfigAdapters() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Set before any registration runs, so a call to register made while these registrations
        // are still running returns at once instead of registering twice.
        registered = true;

        // Each of these pairs a type with the adapter whose JSON form it uses for both writing and
        // reading.
        bridge(IntRoll.class, Adapters.INT_ROLL);
        bridge(FloatRoll.class, Adapters.FLOAT_ROLL);
        bridge(DoubleRoll.class, Adapters.DOUBLE_ROLL);
        bridge(EntityPredicate.class, Adapters.ENTITY_PREDICATE);
        bridge(PartialEntity.class, Adapters.PARTIAL_ENTITY);
        bridge(TilePredicate.class, Adapters.TILE_PREDICATE);
        bridge(Skill.class, Adapters.SKILL);
        bridge(Task.class, Adapters.TASK);
        bridge(ChallengeAction.class, Adapters.CHALLENGE_ACTION);
        bridge(ChallengeCurse.class, Adapters.CHALLENGE_CURSE);
        bridge(PandoraAction.class, Adapters.PANDORA_ACTION);
        bridge(CardEntry.Config.class, CardEntry.Config.ADAPTER);
        bridge(CardScaler.class, CardScaler.ADAPTER);
        bridge(DeckModifier.class, DeckModifier.ADAPTER);
        bridge(ShopItem.class, ShopItem.ADAPTER);
        // The objective's adapter lives on CrystalData rather than on CrystalObjective itself.
        bridge(CrystalObjective.class, CrystalData.OBJECTIVE);

        // This type has separate serializer and deserializer constants, unlike the groups below,
        // which use one object for both roles.
        Config.registerJsonCodec(CustomisationDiscovery.class, CustomisationDiscovery.SERIALIZER, CustomisationDiscovery.DESERIALIZER);
        // One Serializer instance is passed as both the serializer and the deserializer.
        VaultGearTierConfig.AttributeGroup.Serializer attributeGroups = new VaultGearTierConfig.AttributeGroup.Serializer();
        Config.registerJsonCodec(VaultGearTierConfig.AttributeGroup.class, attributeGroups, attributeGroups);
        EtchingTierConfig.EtchingAttributeGroup.Serializer etchingGroups = new EtchingTierConfig.EtchingAttributeGroup.Serializer();
        Config.registerJsonCodec(EtchingTierConfig.EtchingAttributeGroup.class, etchingGroups, etchingGroups);
        ScavengerConfig.TaskSerializer scavengeTasks = new ScavengerConfig.TaskSerializer();
        Config.registerJsonCodec(ScavengeTask.class, scavengeTasks, scavengeTasks);
        // Maps each quest type key to the constructor the codec uses for it. Map.of throws if two
        // keys are equal or any key or value is null, so a clash between the constants and the two
        // literal keys would make register fail.
        Quest.Codec quests = new Quest.Codec(Map.of(
            CheckmarkQuest.CHECKMARK, CheckmarkQuest::new,
            CollectionQuest.COLLECTION, CollectionQuest::new,
            "greed_progress", GreedProgressQuest::new,
            "task", TaskQuest::new,
            SpendPrestigePointQuest.SPEND_PRESTIGE_POINT, SpendPrestigePointQuest::new));
        Config.registerJsonCodec(Quest.class, quests, quests);
    }

    /** Uses a data adapter's JSON form; a value it cannot read fails the file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void bridge(Class<T> type, IJsonAdapter adapter) {
        Config.registerJsonCodec(type,
            (src, typeOfSrc, context) -> {
                // The second argument is passed as null throughout; the adapter answers with an
                // Optional.
                Optional<?> written = adapter.writeJson(src, null);
                // An adapter that writes nothing produces JSON null rather than an error.
                return written.isPresent() ? (JsonElement) written.get() : JsonNull.INSTANCE;
            },
            (json, typeOfT, context) -> {
                // An adapter can throw ClassCastException on input of the wrong shape; it is
                // rethrown as a JsonParseException naming the type and the JSON, for example
                // "Invalid IntRoll: [1,2]".
                Optional<?> read;
                try {
                    read = adapter.readJson(json, null);
                } catch (ClassCastException e) {
                    throw new JsonParseException("Invalid " + type.getSimpleName() + ": " + json, e);
                }
                // An empty result fails with the same message but no cause.
                if (read.isEmpty()) {
                    throw new JsonParseException("Invalid " + type.getSimpleName() + ": " + json);
                }
                // An unchecked cast: it relies on the adapter registered for type producing a T.
                return (T) read.get();
            });
    }
}
