/*
 * Sets up the mod's networking: it builds a versioned Forge SimpleChannel, registers each message
 * class with its encoder, decoder and handler, and offers static helpers that send a message to
 * the server or to chosen clients. initialize must run before any send, because every register
 * call records the class's channel in a map, and every send helper looks the channel up there and
 * throws for an unknown class. Registration has two phases: a hand-numbered list on the main
 * channel driven by nextId, then auto-numbered registrations that fill the main channel to
 * discriminator 255 and then open an extra channel. Both ends of a connection must run the same
 * registrations in the same order, because a message is known on the wire only by its channel and
 * discriminator.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.network.message.AbilityActivityMessage;
import selnenor.vault.network.message.AbilityFocusMessage;
import selnenor.vault.network.message.AbilityKnownOnesMessage;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.AbilityQuickselectMessage;
import selnenor.vault.network.message.AbilitySelectSpecializationMessage;
import selnenor.vault.network.message.AbsorbingParticleMessage;
import selnenor.vault.network.message.ActiveEternalMessage;
import selnenor.vault.network.message.AlchemyArchiveDiscoverEffectMessage;
import selnenor.vault.network.message.AngelToggleMessage;
import selnenor.vault.network.message.AnimalJarTapMessage;
import selnenor.vault.network.message.AnimalPenParticleMessage;
import selnenor.vault.network.message.ApplyCustomisationMessage;
import selnenor.vault.network.message.ArcaneNovaParticleMessage;
import selnenor.vault.network.message.BingoScrollMessage;
import selnenor.vault.network.message.BoneStormStrikeMessage;
import selnenor.vault.network.message.BonkParticleMessage;
import selnenor.vault.network.message.BoosterPackSelectionMessage;
import selnenor.vault.network.message.BroodmotherWebNovaMessage;
import selnenor.vault.network.message.ChainingParticleMessage;
import selnenor.vault.network.message.ClientboundAbilityBurnoutMessage;
import selnenor.vault.network.message.ClientboundAirJumpMessage;
import selnenor.vault.network.message.ClientboundArchetypeMessage;
import selnenor.vault.network.message.ClientboundArtifactBossImmunityParticleMessage;
import selnenor.vault.network.message.ClientboundArtifactBossWendarrExplodeMessage;
import selnenor.vault.network.message.ClientboundAscensionForgeStateMessage;
import selnenor.vault.network.message.ClientboundBackpackPickupMessage;
import selnenor.vault.network.message.ClientboundBannerCardMessage;
import selnenor.vault.network.message.ClientboundBlastWaveParticleMessage;
import selnenor.vault.network.message.ClientboundBossFloorMessage;
import selnenor.vault.network.message.ClientboundBossStagesMessage;
import selnenor.vault.network.message.ClientboundBossSyncTraitsMessage;
import selnenor.vault.network.message.ClientboundBossWaveMessage;
import selnenor.vault.network.message.ClientboundBrazierTickerMessage;
import selnenor.vault.network.message.ClientboundCameraLockMessage;
import selnenor.vault.network.message.ClientboundCardBinderDeltaMessage;
import selnenor.vault.network.message.ClientboundCardBinderSnapshotMessage;
import selnenor.vault.network.message.ClientboundCardUpgradeResultMessage;
import selnenor.vault.network.message.ClientboundCasterGreedPowersMessage;
import selnenor.vault.network.message.ClientboundChampionMessage;
import selnenor.vault.network.message.ClientboundChampionReflectMessage;
import selnenor.vault.network.message.ClientboundCompanionEggSpawnedMessage;
import selnenor.vault.network.message.ClientboundCompassDataSyncMessage;
import selnenor.vault.network.message.ClientboundCrystalWorkbenchReportMessage;
import selnenor.vault.network.message.ClientboundCuriosScrollMessage;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.network.message.ClientboundDamageNumbersMessage;
import selnenor.vault.network.message.ClientboundDownedLegWiggleMessage;
import selnenor.vault.network.message.ClientboundDownedStateMessage;
import selnenor.vault.network.message.ClientboundDragonBreathEffectMessage;
import selnenor.vault.network.message.ClientboundEarthquakeRippleMessage;
import selnenor.vault.network.message.ClientboundEtchingCodexMessage;
import selnenor.vault.network.message.ClientboundFireballExplosionMessage;
import selnenor.vault.network.message.ClientboundGearScrappedMessage;
import selnenor.vault.network.message.ClientboundGreedHouseMessage;
import selnenor.vault.network.message.ClientboundGreedHouseTermsMessage;
import selnenor.vault.network.message.ClientboundGreedTraderSyncMessage;
import selnenor.vault.network.message.ClientboundGreedTrialEndMessage;
import selnenor.vault.network.message.ClientboundHealSpellParticleMessage;
import selnenor.vault.network.message.ClientboundHunterPositionsMessage;
import selnenor.vault.network.message.ClientboundIdentifyRevealMessage;
import selnenor.vault.network.message.ClientboundInvitePopupMessage;
import selnenor.vault.network.message.ClientboundJackpotChestsMessage;
import selnenor.vault.network.message.ClientboundPartyInvitePopupMessage;
import selnenor.vault.network.message.ClientboundVaultIntroMessage;
import selnenor.vault.network.message.ClientboundMagnetKeepListMessage;
import selnenor.vault.network.message.ClientboundMagnetModeMessage;
import selnenor.vault.network.message.ClientboundMagnetRubbishMessage;
import selnenor.vault.network.message.ClientboundMastermindReadyMessage;
import selnenor.vault.network.message.ClientboundMobEffectRemoveMessage;
import selnenor.vault.network.message.ClientboundMobEffectUpdateMessage;
import selnenor.vault.network.message.ClientboundOpenLooksMessage;
import selnenor.vault.network.message.ClientboundPatronAurasMessage;
import selnenor.vault.network.message.ClientboundPickupLineMessage;
import selnenor.vault.network.message.ClientboundPlayerKickMessage;
import selnenor.vault.network.message.ClientboundPlayerLastDamageSourceMessage;
import selnenor.vault.network.message.ClientboundPlayerLaunchMessage;
import selnenor.vault.network.message.ClientboundPylonEffectMessage;
import selnenor.vault.network.message.ClientboundRefreshSpiritExtractorMessage;
import selnenor.vault.network.message.ClientboundRefreshToolViseMessage;
import selnenor.vault.network.message.ClientboundResetCryoChamberMessage;
import selnenor.vault.network.message.ClientboundReviveProgressMessage;
import selnenor.vault.network.message.ClientboundRoomSealMessage;
import selnenor.vault.network.message.ClientboundSafePointPlaceParticleMessage;
import selnenor.vault.network.message.ClientboundScrapFilterRulesMessage;
import selnenor.vault.network.message.ClientboundSeenMessage;
import selnenor.vault.network.message.ClientboundSightParticlesFromJavelinMessage;
import selnenor.vault.network.message.ClientboundSkillAltarMessage;
import selnenor.vault.network.message.ClientboundSpawnerGhostMessage;
import selnenor.vault.network.message.ClientboundSpectatorStatusMessage;
import selnenor.vault.network.message.ClientboundStationStashStockMessage;
import selnenor.vault.network.message.ClientboundStorageChestSlotFiltersMessage;
import selnenor.vault.network.message.ClientboundStructurePreviewDataMessage;
import selnenor.vault.network.message.ClientboundSuppressorZoneMessage;
import selnenor.vault.network.message.ClientboundSyncMaxLevelMessage;
import selnenor.vault.network.message.ClientboundSyncWorldRulesMessage;
import selnenor.vault.network.message.ClientboundTESyncMessage;
import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.network.message.ClientboundThrownBlocksMessage;
import selnenor.vault.network.message.ClientboundToastMessage;
import selnenor.vault.network.message.ClientboundUpdateAltarIndexMessage;
import selnenor.vault.network.message.ClientboundUpdateDifficultyMessage;
import selnenor.vault.network.message.ClientboundUpdateTimeTrialData;
import selnenor.vault.network.message.ClientboundVaultModePickMessage;
import selnenor.vault.network.message.ClientboundVaultPouchMessage;
import selnenor.vault.network.message.ClientboundVaultStashDeltaMessage;
import selnenor.vault.network.message.ClientboundVaultStashSnapshotMessage;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;
import selnenor.vault.network.message.ClientboundVesselHoardMessage;
import selnenor.vault.network.message.CopyToClipboardMessage;
import selnenor.vault.network.message.DeckRecipeTaskProgressMessage;
import selnenor.vault.network.message.DiffuserParticleMessage;
import selnenor.vault.network.message.DiffuserUpgradedParticleMessage;
import selnenor.vault.network.message.DiscoverModifierArchiveMessage;
import selnenor.vault.network.message.DiscoverModifierScrollMessage;
import selnenor.vault.network.message.DiscoveredAlchemyEffectsMessage;
import selnenor.vault.network.message.DiscoveredColorsMessage;
import selnenor.vault.network.message.DiscoveredEmblemsMessage;
import selnenor.vault.network.message.DiscoveredTitlesMessage;
import selnenor.vault.network.message.DiscoveredTrailsMessage;
import selnenor.vault.network.message.DiscoveredWorkbenchModifierCraftsMessage;
import selnenor.vault.network.message.DivineAltarConsumeMessage;
import selnenor.vault.network.message.DungeonDifficultyOverlayMessage;
import selnenor.vault.network.message.EffectMessage;
import selnenor.vault.network.message.EntityTextureOverrideMessage;
import selnenor.vault.network.message.EtchingApplicationTableCraftMessage;
import selnenor.vault.network.message.EternalInteractionMessage;
import selnenor.vault.network.message.EternalSyncMessage;
import selnenor.vault.network.message.ExpertiseLevelMessage;
import selnenor.vault.network.message.FighterSizeMessage;
import selnenor.vault.network.message.FloatingAltarItemParticleMessage;
import selnenor.vault.network.message.ForgeParticleMessage;
import selnenor.vault.network.message.ForgeRecipeSyncMessage;
import selnenor.vault.network.message.GreedBarShockMessage;
import selnenor.vault.network.message.GreedCacheOpenedMessage;
import selnenor.vault.network.message.GreedChestOpenedMessage;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.network.message.GreedSealBrokenMessage;
import selnenor.vault.network.message.GreedTaxmanMessage;
import selnenor.vault.network.message.GreedTierUpMessage;
import selnenor.vault.network.message.GreedTimeGainedMessage;
import selnenor.vault.network.message.GreedTreeMessage;
import selnenor.vault.network.message.GreedTrialMessage;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.network.message.GreedWagerPlacedMessage;
import selnenor.vault.network.message.HistoricFavoritesMessage;
import selnenor.vault.network.message.ImbuementConfirmMessage;
import selnenor.vault.network.message.ImbuementSelectionMessage;
import selnenor.vault.network.message.InfusedMobDeathParticleMessage;
import selnenor.vault.network.message.InvalidConfigsMessage;
import selnenor.vault.network.message.JewelPouchSelectionMessage;
import selnenor.vault.network.message.KnownExpertisesMessage;
import selnenor.vault.network.message.KnownPrestigePowersMessage;
import selnenor.vault.network.message.KnownTalentsMessage;
import selnenor.vault.network.message.LuckyHitDamageParticleMessage;
import selnenor.vault.network.message.LuckyHitLeechParticleMessage;
import selnenor.vault.network.message.LuckyHitManaParticleMessage;
import selnenor.vault.network.message.LuckyHitParticleMessage;
import selnenor.vault.network.message.LuckyHitSweepingParticleMessage;
import selnenor.vault.network.message.LuckyHitVortexParticleMessage;
import selnenor.vault.network.message.MobCritParticleMessage;
import selnenor.vault.network.message.ModifierWorkbenchCraftMessage;
import selnenor.vault.network.message.MonolithIgniteMessage;
import selnenor.vault.network.message.MultiJumpMessage;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.network.message.OmegaShardGlobalTradeMessage;
import selnenor.vault.network.message.OmegaStatueUIMessage;
import selnenor.vault.network.message.OpenCardDeckMessage;
import selnenor.vault.network.message.OpenClientScreenMessage;
import selnenor.vault.network.message.OpenInventoryContainerMessage;
import selnenor.vault.network.message.OpenSpectatorScreenMessage;
import selnenor.vault.network.message.OpenVaultSnapshotMessage;
import selnenor.vault.network.message.PartyMembersMessage;
import selnenor.vault.network.message.PartyStatusMessage;
import selnenor.vault.network.message.PatreonDisplaySettingsMessage;
import selnenor.vault.network.message.PatreonGearStatsSyncMessage;
import selnenor.vault.network.message.PersonalVaultRequestCraftMessage;
import selnenor.vault.network.message.PlayerDamageMultiplierMessage;
import selnenor.vault.network.message.PlayerParticleTrailMessage;
import selnenor.vault.network.message.PlayerSnapshotMessage;
import selnenor.vault.network.message.PlayerStatisticsMessage;
import selnenor.vault.network.message.PrestigePowerLevelMessage;
import selnenor.vault.network.message.ProficiencyMessage;
import selnenor.vault.network.message.ReclamationConfirmMessage;
import selnenor.vault.network.message.ReclamationExtractMessage;
import selnenor.vault.network.message.RecyclerParticleMessage;
import selnenor.vault.network.message.RemoveTeamTasksMessage;
import selnenor.vault.network.message.RenameUIMessage;
import selnenor.vault.network.message.RequestCompanionDataMessage;
import selnenor.vault.network.message.RequestSpectatorListMessage;
import selnenor.vault.network.message.ResearchMessage;
import selnenor.vault.network.message.ResearchTreeMessage;
import selnenor.vault.network.message.RetributionParticleMessage;
import selnenor.vault.network.message.SandEventContributorMessage;
import selnenor.vault.network.message.SandEventUpdateMessage;
import selnenor.vault.network.message.ScaleDataSyncMessage;
import selnenor.vault.network.message.ScavengerAltarConsumeMessage;
import selnenor.vault.network.message.SchematicTerminalPlaceMessage;
import selnenor.vault.network.message.SchematicTerminalUpdateMessage;
import selnenor.vault.network.message.ServerBoundPersonalVaultUnlockMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.network.message.ServerboundAddHistoricFavoriteMessage;
import selnenor.vault.network.message.ServerboundAirJumpMessage;
import selnenor.vault.network.message.ClientboundAltarExoticPreferenceMessage;
import selnenor.vault.network.message.ServerboundAltarExoticPreferenceMessage;
import selnenor.vault.network.message.ServerboundAscensionForgeActionMessage;
import selnenor.vault.network.message.ServerboundBlacksmithingMessage;
import selnenor.vault.network.message.ServerboundBoardUnlockSeenMessage;
import selnenor.vault.network.message.ServerboundCardBinderActionMessage;
import selnenor.vault.network.message.ServerboundCardDeckUpgradeMessage;
import selnenor.vault.network.message.ServerboundCardForgeActionMessage;
import selnenor.vault.network.message.ServerboundChangeDifficultyMessage;
import selnenor.vault.network.message.ServerboundChangeSpectatorMessage;
import selnenor.vault.network.message.ServerboundCompanionReleaseMessage;
import selnenor.vault.network.message.ServerboundCompanionRelicRemoveMessage;
import selnenor.vault.network.message.ServerboundCompanionRenameMessage;
import selnenor.vault.network.message.ServerboundCompanionSkinChangeMessage;
import selnenor.vault.network.message.ServerboundCompanionVariantChangeMessage;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.network.message.ServerboundCrystalWorkbenchActionMessage;
import selnenor.vault.network.message.ServerboundCuriosScrollMessage;
import selnenor.vault.network.message.ServerboundDownedLegWiggleMessage;
import selnenor.vault.network.message.ServerboundDragonPathNodeUpdateMessage;
import selnenor.vault.network.message.ServerboundEtchingBuyMessage;
import selnenor.vault.network.message.ServerboundGreedHouseMessage;
import selnenor.vault.network.message.ServerboundGreedRushPickMessage;
import selnenor.vault.network.message.ServerboundGreedTraderBuyMessage;
import selnenor.vault.network.message.ServerboundGreedTraderResetMessage;
import selnenor.vault.network.message.ServerboundGreedTreeLearnMessage;
import selnenor.vault.network.message.ServerboundGreedTreeRespecMessage;
import selnenor.vault.network.message.ServerboundInventoryLayoutStyleMessage;
import selnenor.vault.network.message.ServerboundInviteResponseMessage;
import selnenor.vault.network.message.ServerboundLeaveGreedTrialMessage;
import selnenor.vault.network.message.ServerboundMagnetKeepListMessage;
import selnenor.vault.network.message.ServerboundMagnetPreferencesMessage;
import selnenor.vault.network.message.ServerboundMagnetToggleMessage;
import selnenor.vault.network.message.ServerboundOpenAbilitiesMessage;
import selnenor.vault.network.message.ServerboundOpenArchetypesMessage;
import selnenor.vault.network.message.ServerboundOpenExpertisesMessage;
import selnenor.vault.network.message.ServerboundOpenGreedMessage;
import selnenor.vault.network.message.ServerboundOpenHistoricMessage;
import selnenor.vault.network.message.ServerboundOpenPrestigePowersMessage;
import selnenor.vault.network.message.ServerboundOpenResearchesMessage;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;
import selnenor.vault.network.message.ServerboundOpenTalentsMessage;
import selnenor.vault.network.message.ServerboundOpenVaultExitMessage;
import selnenor.vault.network.message.ServerboundPersonalVaultTabMessage;
import selnenor.vault.network.message.ServerboundPickVaultModeMessage;
import selnenor.vault.network.message.ServerboundPickaxeOffsetKeyMessage;
import selnenor.vault.network.message.ServerboundPlaceMapMarkerMessage;
import selnenor.vault.network.message.ServerboundPrestigeLearnMessage;
import selnenor.vault.network.message.ServerboundPrestigePowerToggleMessage;
import selnenor.vault.network.message.ServerboundRebirthMessage;
import selnenor.vault.network.message.ServerboundRenameEternalMessage;
import selnenor.vault.network.message.ServerboundResetBlackMarketTradesMessage;
import selnenor.vault.network.message.ServerboundReviveAttemptMessage;
import selnenor.vault.network.message.ServerboundRoyaleSelectLootMessage;
import selnenor.vault.network.message.ServerboundRoyaleSelectTrinketMessage;
import selnenor.vault.network.message.ServerboundRuneAltarSummonMessage;
import selnenor.vault.network.message.ServerboundScrapFilterRulesMessage;
import selnenor.vault.network.message.ServerboundSealerStartCraftingMessage;
import selnenor.vault.network.message.ServerboundSeenMessage;
import selnenor.vault.network.message.ServerboundSelectArchetypeMessage;
import selnenor.vault.network.message.ServerboundSelectPresetMessage;
import selnenor.vault.network.message.ServerboundSendSnapshotLinkMessage;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.network.message.ServerboundSlimeBounceMessage;
import selnenor.vault.network.message.ServerboundStationStashPutMessage;
import selnenor.vault.network.message.ServerboundStopSpectatorModeMessage;
import selnenor.vault.network.message.ServerboundStorageChestOrganiseMessage;
import selnenor.vault.network.message.ServerboundStorageChestPipesMessage;
import selnenor.vault.network.message.ServerboundStorageChestSlotFilterMessage;
import selnenor.vault.network.message.ServerboundStructurePreviewRequestMessage;
import selnenor.vault.network.message.ServerboundTeamActionMessage;
import selnenor.vault.network.message.ServerboundTerrariumReleaseMessage;
import selnenor.vault.network.message.ServerboundTerrariumRenameMessage;
import selnenor.vault.network.message.ServerboundTerrariumTabChangeMessage;
import selnenor.vault.network.message.ServerboundTerrariumThemeChangeMessage;
import selnenor.vault.network.message.ServerboundToggleEternalPlayerSkinMessage;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;
import selnenor.vault.network.message.ServerboundUpdateBlacklistMessage;
import selnenor.vault.network.message.ServerboundUseCompanionTemporalMessage;
import selnenor.vault.network.message.ServerboundUseGodCharmTemporalMessage;
import selnenor.vault.network.message.ServerboundVaultStashActionMessage;
import selnenor.vault.network.message.ServerboundVaultStashShareMessage;
import selnenor.vault.network.message.ServerboundVoidCrucibleTabMessage;
import selnenor.vault.network.message.ServerboundWallGripMessage;
import selnenor.vault.network.message.ServerboundWardrobeSwapMessage;
import selnenor.vault.network.message.ServerboundWardrobeTabMessage;
import selnenor.vault.network.message.ServerboundWardrobeToggleSolidRenderMessage;
import selnenor.vault.network.message.ServerboundWearLookMessage;
import selnenor.vault.network.message.ShardGlobalTradeMessage;
import selnenor.vault.network.message.ShardTradeMessage;
import selnenor.vault.network.message.ShardTradeTradeMessage;
import selnenor.vault.network.message.ShockedParticleMessage;
import selnenor.vault.network.message.ShockingCollisionParticleMessage;
import selnenor.vault.network.message.SpawnDungeonBossMessage;
import selnenor.vault.network.message.SpiritExtractorMessage;
import selnenor.vault.network.message.StartSpectatingPlayerMessage;
import selnenor.vault.network.message.StepHeightMessage;
import selnenor.vault.network.message.StonefallFrostParticleMessage;
import selnenor.vault.network.message.StonefallParticleMessage;
import selnenor.vault.network.message.StunnedParticleMessage;
import selnenor.vault.network.message.SummonElixirOrbMessage;
import selnenor.vault.network.message.SummonGreedPixelsMessage;
import selnenor.vault.network.message.SummonTeamTaskScoreboardMessage;
import selnenor.vault.network.message.SyncGreedDataMessage;
import selnenor.vault.network.message.SyncHorderushShardsMessage;
import selnenor.vault.network.message.SyncOverSizedContentMessage;
import selnenor.vault.network.message.SyncOverSizedStackMessage;
import selnenor.vault.network.message.TalentLevelMessage;
import selnenor.vault.network.message.TauntParticleMessage;
import selnenor.vault.network.message.ToolMessage;
import selnenor.vault.network.message.TrappedMobChestParticlesMessage;
import selnenor.vault.network.message.UnboxingStationClaimMessage;
import selnenor.vault.network.message.UniqueWardrobeDisplayMessage;
import selnenor.vault.network.message.UniqueWardrobeSkinMessage;
import selnenor.vault.network.message.UniqueWardrobeSyncMessage;
import selnenor.vault.network.message.UpdateAchievementDataMessage;
import selnenor.vault.network.message.UpdateAllTeamTasksMessage;
import selnenor.vault.network.message.UpdateChallengeDataMessage;
import selnenor.vault.network.message.UpdateCompanionDataMessage;
import selnenor.vault.network.message.UpdateGodAltarDataMessage;
import selnenor.vault.network.message.UpdateParadoxDataMessage;
import selnenor.vault.network.message.UpdatePersonalVaultDataMessage;
import selnenor.vault.network.message.UpdateTeamTasksMessage;
import selnenor.vault.network.message.UpdateTitlesDataMessage;
import selnenor.vault.network.message.UpdateWorldZonesDataMessage;
import selnenor.vault.network.message.VaultArtisanRequestModificationMessage;
import selnenor.vault.network.message.VaultEnchanterEnchantMessage;
import selnenor.vault.network.message.VaultEnhancementRequestMessage;
import selnenor.vault.network.message.VaultForgeRequestCraftMessage;
import selnenor.vault.network.message.VaultLevelMessage;
import selnenor.vault.network.message.VaultMessage;
import selnenor.vault.network.message.VaultPlayerHistoricDataMessage;
import selnenor.vault.network.message.VaultPlayerStatsMessage;
import selnenor.vault.network.message.VaultRulesRequestMessage;
import selnenor.vault.network.message.VaultRulesResponseMessage;
import selnenor.vault.network.message.VaultRulesUpdateMessage;
import selnenor.vault.network.message.VaultSealerRequestModificationMessage;
import selnenor.vault.network.message.VoidCrucibleGhostSlotMessage;
import selnenor.vault.network.message.WendarrSparkParticleMessage;
import selnenor.vault.network.message.WorldListUpdateMessage;
import selnenor.vault.network.message.alchemy.ServerboundAlchemyStationSlotMessage;
import selnenor.vault.network.message.augment.AugmentStationCraftMessage;
import selnenor.vault.network.message.augment.DiscoveredThemesSyncMessage;
import selnenor.vault.network.message.bounty.ClientboundBountyBoardMessage;
import selnenor.vault.network.message.bounty.ClientboundBountyProgressMessage;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage;
import selnenor.vault.network.message.greed.ClientboundTierChallengesMessage;
import selnenor.vault.network.message.greed.ServerboundTierChallengeClaimMessage;
import selnenor.vault.network.message.potion.ServerboundPotionCycleModeMessage;
import selnenor.vault.network.message.potion.ServerboundPotionDrinkMessage;
import selnenor.vault.network.message.potion.ServerboundPotionEquipMessage;
import selnenor.vault.network.message.quest.QuestCompleteMessage;
import selnenor.vault.network.message.quest.QuestDebugModeMessage;
import selnenor.vault.network.message.quest.QuestProgressMessage;
import selnenor.vault.network.message.quest.QuestRequestSyncMessage;
import selnenor.vault.network.message.quest.QuestSyncMessage;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.network.message.transmog.SelectDiscoveredModelMessage;
import selnenor.vault.util.ModVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * All state is static and is filled in by initialize, so the class works as one registry shared by
 * every caller that sends a message. The numbering counters are never reset, so each register call
 * continues from wherever the previous one stopped.
 */
public class ModNetwork {

    /**
     * The protocol version is read once, when the class loads. The chain finds the mod container
     * with id "the_vault", takes its version (a Maven ArtifactVersion) and keeps only the
     * qualifier part. Optional.map turns a null result into an empty Optional, so the fallback "1"
     * is used both when no such mod is loaded and when the version has no qualifier. The main
     * channel and every auto channel share this one value.
     */
    private static final ModVersion VERSION = ModList.get()
            .getModContainerById("the_vault")
            .map(ModContainer::getModInfo)
            .map(IModInfo::getVersion)
            .map(ArtifactVersion::getQualifier)
            .map(ModVersion::new)
            .orElse(new ModVersion("1"));

    /**
     * Each channel needs a name, a version supplier and two acceptance predicates. Forge sends the
     * toString value as this side's protocol version, and it passes the remote side's version
     * string to VERSION::accepted, which is used for both the client check and the server check.
     * Whether two versions are compatible is therefore decided only by ModVersion.accepted. If it
     * rejects the remote string, the connection is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            VaultMod.id("network"),
            VERSION::toString, VERSION::accepted, VERSION::accepted
    );

    /**
     * The channel each message class was registered on, used to pick the channel when sending.
     */
    private static final Map<Class<?>, SimpleChannel> MESSAGE_CHANNELS = new HashMap<>();

    /**
     * SimpleChannel writes a message's discriminator as one unsigned byte, so a single channel can
     * hold ids 0 through 255. The hand-numbered list uses ids 0 to 231, which leaves 256 - 232 =
     * 24 auto slots on the main channel before a new channel has to be opened.
     */
    private static final int MAX_DISCRIMINATOR = 256;
    /**
     * Stays null until initialize points it at CHANNEL after the hand-numbered list. After that,
     * it is replaced each time the auto register overload runs out of discriminators. Auto
     * registrations always go to the channel held here.
     */
    private static SimpleChannel currentAutoChannel;
    /**
     * Next discriminator to hand out on currentAutoChannel. It starts from ID, which is 232, so it
     * reaches 256 after 24 auto registrations. That value triggers a new channel and a reset to 0.
     */
    private static int currentAutoId;
    /**
     * Counts the extra channels opened so far. It is incremented before use, so the first extra
     * channel is named network_auto_1. With the registrations in initialize it ends at 1.
     */
    private static int autoChannelSuffix = 0;

    /**
     * Counter behind nextId, used only by the hand-numbered phase on CHANNEL. Auto registrations
     * read it once and never advance it, so after initialize it stays at 232 whatever the number
     * of auto messages.
     */
    private static int ID = 0;

    /**
     * Runs the entire registration in a fixed order: hand-numbered ids 0 to 231 on CHANNEL, then
     * auto ids 232 to 255 on CHANNEL, then auto ids from 0 on network_auto_1. The counters are
     * never reset, so a second call would number everything again from where the first call
     * stopped, not from zero. Client and server must both call it with the same code, or the same
     * discriminator would mean different classes on each side.
     */
    public static void initialize() {
        // Logs the same version string that the channels send in the handshake, so the logs of
        // both ends can be compared when a connection is refused.
        VaultMod.LOGGER.info("Initializing network. Version: {}", VERSION.toString());

        // nextId() is evaluated while the arguments are built, so ids follow source order exactly:
        // this class gets 0 and each later line gets one more. Moving, inserting or deleting a
        // line in this phase changes the id of every registration after it. It also changes where
        // the auto phase starts.
        register(CHANNEL, nextId(), ServerboundOpenStatisticsMessage.class, ServerboundOpenStatisticsMessage::encode, ServerboundOpenStatisticsMessage::decode, ServerboundOpenStatisticsMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenAbilitiesMessage.class, ServerboundOpenAbilitiesMessage::encode, ServerboundOpenAbilitiesMessage::decode, ServerboundOpenAbilitiesMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenTalentsMessage.class, ServerboundOpenTalentsMessage::encode, ServerboundOpenTalentsMessage::decode, ServerboundOpenTalentsMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenExpertisesMessage.class, ServerboundOpenExpertisesMessage::encode, ServerboundOpenExpertisesMessage::decode, ServerboundOpenExpertisesMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenResearchesMessage.class, ServerboundOpenResearchesMessage::encode, ServerboundOpenResearchesMessage::decode, ServerboundOpenResearchesMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenArchetypesMessage.class, ServerboundOpenArchetypesMessage::encode, ServerboundOpenArchetypesMessage::decode, ServerboundOpenArchetypesMessage::handle);
        // Worked count: the six lines above use ids 0 through 5, so this registration gets id 6 on
        // CHANNEL.
        register(CHANNEL, nextId(), VaultLevelMessage.class, VaultLevelMessage::encode, VaultLevelMessage::decode, VaultLevelMessage::handle);
        register(CHANNEL, nextId(), TalentLevelMessage.class, TalentLevelMessage::encode, TalentLevelMessage::decode, TalentLevelMessage::handle);
        register(CHANNEL, nextId(), ExpertiseLevelMessage.class, ExpertiseLevelMessage::encode, ExpertiseLevelMessage::decode, ExpertiseLevelMessage::handle);
        register(CHANNEL, nextId(), ResearchMessage.class, ResearchMessage::encode, ResearchMessage::decode, ResearchMessage::handle);
        register(CHANNEL, nextId(), ResearchTreeMessage.class, ResearchTreeMessage::encode, ResearchTreeMessage::decode, ResearchTreeMessage::handle);
        // Gets id 11. The ability group that begins here runs on through id 17 at the end of this
        // block.
        register(CHANNEL, nextId(), ServerboundAbilityKeyMessage.class, ServerboundAbilityKeyMessage::encode, ServerboundAbilityKeyMessage::decode, ServerboundAbilityKeyMessage::handle);
        register(CHANNEL, nextId(), ServerboundAbilitySelectMessage.class, ServerboundAbilitySelectMessage::encode, ServerboundAbilitySelectMessage::decode, ServerboundAbilitySelectMessage::handle);
        // Gets id 13, between the select message at 12 and the specialization message at 14.
        register(CHANNEL, nextId(), AbilityLevelMessage.class, AbilityLevelMessage::encode, AbilityLevelMessage::decode, AbilityLevelMessage::handle);
        register(CHANNEL, nextId(), AbilitySelectSpecializationMessage.class, AbilitySelectSpecializationMessage::encode, AbilitySelectSpecializationMessage::decode, AbilitySelectSpecializationMessage::handle);
        register(CHANNEL, nextId(), AbilityKnownOnesMessage.class, AbilityKnownOnesMessage::encode, AbilityKnownOnesMessage::decode, AbilityKnownOnesMessage::handle);
        register(CHANNEL, nextId(), AbilityFocusMessage.class, AbilityFocusMessage::encode, AbilityFocusMessage::decode, AbilityFocusMessage::handle);
        register(CHANNEL, nextId(), AbilityActivityMessage.class, AbilityActivityMessage::encode, AbilityActivityMessage::decode, AbilityActivityMessage::handle);

        // Gets id 18. Blank lines between groups do not skip ids; the grouping is only visual, and
        // only the explicit bare nextId() calls further down leave gaps.
        register(CHANNEL, nextId(), FighterSizeMessage.class, FighterSizeMessage::encode, FighterSizeMessage::decode, FighterSizeMessage::handle);
        register(CHANNEL, nextId(), RenameUIMessage.class, RenameUIMessage::encode, RenameUIMessage::decode, RenameUIMessage::handle);
        register(CHANNEL, nextId(), StepHeightMessage.class, StepHeightMessage::encode, StepHeightMessage::decode, StepHeightMessage::handle);
        register(CHANNEL, nextId(), OmegaStatueUIMessage.class, OmegaStatueUIMessage::encode, OmegaStatueUIMessage::decode, OmegaStatueUIMessage::handle);
        register(CHANNEL, nextId(), AbilityQuickselectMessage.class, AbilityQuickselectMessage::encode, AbilityQuickselectMessage::decode, AbilityQuickselectMessage::handle);
        register(CHANNEL, nextId(), AngelToggleMessage.class, AngelToggleMessage::encode, AngelToggleMessage::decode, AngelToggleMessage::handle);
        register(CHANNEL, nextId(), ServerboundMagnetToggleMessage.class, ServerboundMagnetToggleMessage::encode, ServerboundMagnetToggleMessage::decode, ServerboundMagnetToggleMessage::handle);

        // Gets id 25. This block of twelve covers ids 25 through 36.
        register(CHANNEL, nextId(), PlayerStatisticsMessage.class, PlayerStatisticsMessage::encode, PlayerStatisticsMessage::decode, PlayerStatisticsMessage::handle);
        register(CHANNEL, nextId(), PartyStatusMessage.class, PartyStatusMessage::encode, PartyStatusMessage::decode, PartyStatusMessage::handle);
        register(CHANNEL, nextId(), PartyMembersMessage.class, PartyMembersMessage::encode, PartyMembersMessage::decode, PartyMembersMessage::handle);
        register(CHANNEL, nextId(), SandEventUpdateMessage.class, SandEventUpdateMessage::encode, SandEventUpdateMessage::decode, SandEventUpdateMessage::handle);
        register(CHANNEL, nextId(), SandEventContributorMessage.class, SandEventContributorMessage::encode, SandEventContributorMessage::decode, SandEventContributorMessage::handle);
        register(CHANNEL, nextId(), EffectMessage.class, EffectMessage::encode, EffectMessage::decode, EffectMessage::handle);
        register(CHANNEL, nextId(), KnownTalentsMessage.class, KnownTalentsMessage::encode, KnownTalentsMessage::decode, KnownTalentsMessage::handle);
        register(CHANNEL, nextId(), KnownExpertisesMessage.class, KnownExpertisesMessage::encode, KnownExpertisesMessage::decode, KnownExpertisesMessage::handle);
        register(CHANNEL, nextId(), ShardTradeMessage.class, ShardTradeMessage::encode, ShardTradeMessage::decode, ShardTradeMessage::handle);
        register(CHANNEL, nextId(), ShardTradeTradeMessage.class, ShardTradeTradeMessage::encode, ShardTradeTradeMessage::decode, ShardTradeTradeMessage::handle);
        register(CHANNEL, nextId(), SyncOverSizedStackMessage.class, SyncOverSizedStackMessage::encode, SyncOverSizedStackMessage::decode, SyncOverSizedStackMessage::handle);
        register(CHANNEL, nextId(), SyncOverSizedContentMessage.class, SyncOverSizedContentMessage::encode, SyncOverSizedContentMessage::decode, SyncOverSizedContentMessage::handle);

        // Gets id 37. This group of five runs to id 41.
        register(CHANNEL, nextId(), EternalInteractionMessage.class, EternalInteractionMessage::encode, EternalInteractionMessage::decode, EternalInteractionMessage::handle);
        register(CHANNEL, nextId(), EternalSyncMessage.class, EternalSyncMessage::encode, EternalSyncMessage::decode, EternalSyncMessage::handle);
        register(CHANNEL, nextId(), ShardGlobalTradeMessage.class, ShardGlobalTradeMessage::encode, ShardGlobalTradeMessage::decode, ShardGlobalTradeMessage::handle);
        register(CHANNEL, nextId(), OmegaShardGlobalTradeMessage.class, OmegaShardGlobalTradeMessage::encode, OmegaShardGlobalTradeMessage::decode, OmegaShardGlobalTradeMessage::handle);
        register(CHANNEL, nextId(), ActiveEternalMessage.class, ActiveEternalMessage::encode, ActiveEternalMessage::decode, ActiveEternalMessage::handle);

        // Gets id 42, a group of one registration.
        register(CHANNEL, nextId(), PlayerDamageMultiplierMessage.class, PlayerDamageMultiplierMessage::encode, PlayerDamageMultiplierMessage::decode, PlayerDamageMultiplierMessage::handle);

        // Gets id 43, just before the three nested VaultMessage types.
        register(CHANNEL, nextId(), WorldListUpdateMessage.class, WorldListUpdateMessage::encode, WorldListUpdateMessage::decode, WorldListUpdateMessage::handle);
        // Nested types are separate classes, so Sync, ClockSync and Unload each get their own id
        // (44, 45 and 46) and their own map entry. getChannel matches the exact runtime class, so
        // each nested type is found under its own key.
        register(CHANNEL, nextId(), VaultMessage.Sync.class, VaultMessage.Sync::encode, VaultMessage.Sync::decode, VaultMessage.Sync::handle);
        register(CHANNEL, nextId(), VaultMessage.ClockSync.class, VaultMessage.ClockSync::encode, VaultMessage.ClockSync::decode, VaultMessage.ClockSync::handle);
        register(CHANNEL, nextId(), VaultMessage.Unload.class, VaultMessage.Unload::encode, VaultMessage.Unload::decode, VaultMessage.Unload::handle);

        // Gets id 47. The two curios scroll classes that follow take 48 and 49, one id for each
        // direction-named class.
        register(CHANNEL, nextId(), InvalidConfigsMessage.class, InvalidConfigsMessage::encode, InvalidConfigsMessage::decode, InvalidConfigsMessage::handle);
        register(CHANNEL, nextId(), ClientboundCuriosScrollMessage.class, ClientboundCuriosScrollMessage::encode, ClientboundCuriosScrollMessage::decode, ClientboundCuriosScrollMessage::handle);
        register(CHANNEL, nextId(), ServerboundCuriosScrollMessage.class, ServerboundCuriosScrollMessage::encode, ServerboundCuriosScrollMessage::decode, ServerboundCuriosScrollMessage::handle);

        // Gets id 50. This block of twelve runs to id 61.
        register(CHANNEL, nextId(), PlayerSnapshotMessage.class, PlayerSnapshotMessage::encode, PlayerSnapshotMessage::decode, PlayerSnapshotMessage::handle);
        register(CHANNEL, nextId(), MultiJumpMessage.class, MultiJumpMessage::encode, MultiJumpMessage::decode, MultiJumpMessage::handle);
        register(CHANNEL, nextId(), SelectDiscoveredModelMessage.class, SelectDiscoveredModelMessage::encode, SelectDiscoveredModelMessage::decode, SelectDiscoveredModelMessage::handle);
        register(CHANNEL, nextId(), DiscoveredEntriesMessage.class, DiscoveredEntriesMessage::encode, DiscoveredEntriesMessage::decode, DiscoveredEntriesMessage::handle);
        register(CHANNEL, nextId(), ProficiencyMessage.class, ProficiencyMessage::encode, ProficiencyMessage::decode, ProficiencyMessage::handle);
        register(CHANNEL, nextId(), ServerboundRenameEternalMessage.class, ServerboundRenameEternalMessage::encode, ServerboundRenameEternalMessage::decode, ServerboundRenameEternalMessage::handle);
        register(CHANNEL, nextId(), ServerboundResetBlackMarketTradesMessage.class, ServerboundResetBlackMarketTradesMessage::encode, ServerboundResetBlackMarketTradesMessage::decode, ServerboundResetBlackMarketTradesMessage::handle);
        register(CHANNEL, nextId(), ServerboundToggleEternalPlayerSkinMessage.class, ServerboundToggleEternalPlayerSkinMessage::encode, ServerboundToggleEternalPlayerSkinMessage::decode, ServerboundToggleEternalPlayerSkinMessage::handle);
        register(CHANNEL, nextId(), VaultForgeRequestCraftMessage.class, VaultForgeRequestCraftMessage::encode, VaultForgeRequestCraftMessage::decode, VaultForgeRequestCraftMessage::handle);
        register(CHANNEL, nextId(), VaultArtisanRequestModificationMessage.class, VaultArtisanRequestModificationMessage::encode, VaultArtisanRequestModificationMessage::decode, VaultArtisanRequestModificationMessage::handle);
        register(CHANNEL, nextId(), ClientboundArchetypeMessage.class, ClientboundArchetypeMessage::encode, ClientboundArchetypeMessage::decode, ClientboundArchetypeMessage::handle);
        register(CHANNEL, nextId(), ServerboundSelectArchetypeMessage.class, ServerboundSelectArchetypeMessage::encode, ServerboundSelectArchetypeMessage::decode, ServerboundSelectArchetypeMessage::handle);

        // The S2C and C2S nested types are two classes with ids 62 and 63. Each one is encoded and
        // dispatched only through its own registration.
        register(CHANNEL, nextId(), VaultPlayerStatsMessage.S2C.class, VaultPlayerStatsMessage.S2C::encode, VaultPlayerStatsMessage.S2C::decode, VaultPlayerStatsMessage.S2C::handle);
        register(CHANNEL, nextId(), VaultPlayerStatsMessage.C2S.class, VaultPlayerStatsMessage.C2S::encode, VaultPlayerStatsMessage.C2S::decode, VaultPlayerStatsMessage.C2S::handle);

        // Gets id 64, and the next line gets 65.
        register(CHANNEL, nextId(), ServerboundOpenVaultExitMessage.class, ServerboundOpenVaultExitMessage::encode, ServerboundOpenVaultExitMessage::decode, ServerboundOpenVaultExitMessage::handle);
        register(CHANNEL, nextId(), SpiritExtractorMessage.class, SpiritExtractorMessage::encode, SpiritExtractorMessage::decode, SpiritExtractorMessage::handle);

        // Gets id 66, and the divine altar message gets 67.
        register(CHANNEL, nextId(), ScavengerAltarConsumeMessage.class, ScavengerAltarConsumeMessage::encode, ScavengerAltarConsumeMessage::decode, ScavengerAltarConsumeMessage::handle);
        register(CHANNEL, nextId(), DivineAltarConsumeMessage.class, DivineAltarConsumeMessage::encode, DivineAltarConsumeMessage::decode, DivineAltarConsumeMessage::handle);

        // The Serverbound and Clientbound difficulty classes are registered separately, with ids
        // 68 and 69. This call passes no direction, so the name prefix is the only sign here of
        // which way each one travels.
        register(CHANNEL, nextId(), ServerboundChangeDifficultyMessage.class, ServerboundChangeDifficultyMessage::encode, ServerboundChangeDifficultyMessage::decode, ServerboundChangeDifficultyMessage::handle);
        register(CHANNEL, nextId(), ClientboundUpdateDifficultyMessage.class, ClientboundUpdateDifficultyMessage::encode, ClientboundUpdateDifficultyMessage::decode, ClientboundUpdateDifficultyMessage::handle);

        // Gets id 70. The five registrations in this block use ids 70 through 74.
        register(CHANNEL, nextId(), RecyclerParticleMessage.class, RecyclerParticleMessage::encode, RecyclerParticleMessage::decode, RecyclerParticleMessage::handle);
        register(CHANNEL, nextId(), ForgeParticleMessage.class, ForgeParticleMessage::encode, ForgeParticleMessage::decode, ForgeParticleMessage::handle);
        register(CHANNEL, nextId(), MonolithIgniteMessage.class, MonolithIgniteMessage::encode, MonolithIgniteMessage::decode, MonolithIgniteMessage::handle);
        register(CHANNEL, nextId(), DiffuserParticleMessage.class, DiffuserParticleMessage::encode, DiffuserParticleMessage::decode, DiffuserParticleMessage::handle);
        register(CHANNEL, nextId(), DiffuserUpgradedParticleMessage.class, DiffuserUpgradedParticleMessage::encode, DiffuserUpgradedParticleMessage::decode, DiffuserUpgradedParticleMessage::handle);

        // Gets id 75, a group of one.
        register(CHANNEL, nextId(), ClientboundUpdateAltarIndexMessage.class, ClientboundUpdateAltarIndexMessage::encode, ClientboundUpdateAltarIndexMessage::decode, ClientboundUpdateAltarIndexMessage::handle);

        // Gets id 76. The historic group runs to id 79, and its S2C nested type is the one at 77.
        register(CHANNEL, nextId(), ServerboundOpenHistoricMessage.class, ServerboundOpenHistoricMessage::encode, ServerboundOpenHistoricMessage::decode, ServerboundOpenHistoricMessage::handle);
        register(CHANNEL, nextId(), VaultPlayerHistoricDataMessage.S2C.class, VaultPlayerHistoricDataMessage.S2C::encode, VaultPlayerHistoricDataMessage.S2C::decode, VaultPlayerHistoricDataMessage.S2C::handle);
        register(CHANNEL, nextId(), HistoricFavoritesMessage.class, HistoricFavoritesMessage::encode, HistoricFavoritesMessage::decode, HistoricFavoritesMessage::handle);
        register(CHANNEL, nextId(), ServerboundAddHistoricFavoriteMessage.class, ServerboundAddHistoricFavoriteMessage::encode, ServerboundAddHistoricFavoriteMessage::decode, ServerboundAddHistoricFavoriteMessage::handle);

        // Gets id 80. This group of five ends at id 84.
        register(CHANNEL, nextId(), OpenVaultSnapshotMessage.S2C.class, OpenVaultSnapshotMessage.S2C::encode, OpenVaultSnapshotMessage.S2C::decode, OpenVaultSnapshotMessage.S2C::handle);
        register(CHANNEL, nextId(), ServerboundSendSnapshotLinkMessage.class, ServerboundSendSnapshotLinkMessage::encode, ServerboundSendSnapshotLinkMessage::decode, ServerboundSendSnapshotLinkMessage::handle);
        register(CHANNEL, nextId(), ServerboundPickaxeOffsetKeyMessage.class, ServerboundPickaxeOffsetKeyMessage::encode, ServerboundPickaxeOffsetKeyMessage::decode, ServerboundPickaxeOffsetKeyMessage::handle);
        register(CHANNEL, nextId(), TrappedMobChestParticlesMessage.class, TrappedMobChestParticlesMessage::encode, TrappedMobChestParticlesMessage::decode, TrappedMobChestParticlesMessage::handle);
        register(CHANNEL, nextId(), ClientboundResetCryoChamberMessage.class, ClientboundResetCryoChamberMessage::encode, ClientboundResetCryoChamberMessage::decode, ClientboundResetCryoChamberMessage::handle);

        // Gets id 85. This run of nineteen registrations uses ids 85 through 103.
        register(CHANNEL, nextId(), ChainingParticleMessage.class, ChainingParticleMessage::encode, ChainingParticleMessage::decode, ChainingParticleMessage::handle);
        register(CHANNEL, nextId(), ShockedParticleMessage.class, ShockedParticleMessage::encode, ShockedParticleMessage::decode, ShockedParticleMessage::handle);
        register(CHANNEL, nextId(), ShockingCollisionParticleMessage.class, ShockingCollisionParticleMessage::encode, ShockingCollisionParticleMessage::decode, ShockingCollisionParticleMessage::handle);
        register(CHANNEL, nextId(), FloatingAltarItemParticleMessage.class, FloatingAltarItemParticleMessage::encode, FloatingAltarItemParticleMessage::decode, FloatingAltarItemParticleMessage::handle);
        register(CHANNEL, nextId(), AbsorbingParticleMessage.class, AbsorbingParticleMessage::encode, AbsorbingParticleMessage::decode, AbsorbingParticleMessage::handle);
        register(CHANNEL, nextId(), NovaParticleMessage.class, NovaParticleMessage::encode, NovaParticleMessage::decode, NovaParticleMessage::handle);
        register(CHANNEL, nextId(), WendarrSparkParticleMessage.class, WendarrSparkParticleMessage::encode, WendarrSparkParticleMessage::decode, WendarrSparkParticleMessage::handle);
        register(CHANNEL, nextId(), StonefallFrostParticleMessage.class, StonefallFrostParticleMessage::encode, StonefallFrostParticleMessage::decode, StonefallFrostParticleMessage::handle);
        register(CHANNEL, nextId(), StonefallParticleMessage.class, StonefallParticleMessage::encode, StonefallParticleMessage::decode, StonefallParticleMessage::handle);
        register(CHANNEL, nextId(), StunnedParticleMessage.class, StunnedParticleMessage::encode, StunnedParticleMessage::decode, StunnedParticleMessage::handle);
        register(CHANNEL, nextId(), TauntParticleMessage.class, TauntParticleMessage::encode, TauntParticleMessage::decode, TauntParticleMessage::handle);
        register(CHANNEL, nextId(), MobCritParticleMessage.class, MobCritParticleMessage::encode, MobCritParticleMessage::decode, MobCritParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitParticleMessage.class, LuckyHitParticleMessage::encode, LuckyHitParticleMessage::decode, LuckyHitParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitSweepingParticleMessage.class, LuckyHitSweepingParticleMessage::encode, LuckyHitSweepingParticleMessage::decode, LuckyHitSweepingParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitManaParticleMessage.class, LuckyHitManaParticleMessage::encode, LuckyHitManaParticleMessage::decode, LuckyHitManaParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitLeechParticleMessage.class, LuckyHitLeechParticleMessage::encode, LuckyHitLeechParticleMessage::decode, LuckyHitLeechParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitDamageParticleMessage.class, LuckyHitDamageParticleMessage::encode, LuckyHitDamageParticleMessage::decode, LuckyHitDamageParticleMessage::handle);
        register(CHANNEL, nextId(), LuckyHitVortexParticleMessage.class, LuckyHitVortexParticleMessage::encode, LuckyHitVortexParticleMessage::decode, LuckyHitVortexParticleMessage::handle);
        register(CHANNEL, nextId(), BonkParticleMessage.class, BonkParticleMessage::encode, BonkParticleMessage::decode, BonkParticleMessage::handle);

        // Gets id 104. The two refresh messages after it take 105 and 106.
        register(CHANNEL, nextId(), ClientboundDragonBreathEffectMessage.class, ClientboundDragonBreathEffectMessage::encode, ClientboundDragonBreathEffectMessage::decode, ClientboundDragonBreathEffectMessage::handle);
        register(CHANNEL, nextId(), ClientboundRefreshToolViseMessage.class, ClientboundRefreshToolViseMessage::encode, ClientboundRefreshToolViseMessage::decode, ClientboundRefreshToolViseMessage::handle);
        register(CHANNEL, nextId(), ClientboundRefreshSpiritExtractorMessage.class, ClientboundRefreshSpiritExtractorMessage::encode, ClientboundRefreshSpiritExtractorMessage::decode, ClientboundRefreshSpiritExtractorMessage::handle);

        // Gets id 107, a group of one.
        register(CHANNEL, nextId(), ClientboundPlayerLastDamageSourceMessage.class, ClientboundPlayerLastDamageSourceMessage::encode, ClientboundPlayerLastDamageSourceMessage::decode, ClientboundPlayerLastDamageSourceMessage::handle);

        // The nested Offset type gets id 108. This block runs to id 121.
        register(CHANNEL, nextId(), ToolMessage.Offset.class, ToolMessage.Offset::encode, ToolMessage.Offset::decode, ToolMessage.Offset::handle);
        register(CHANNEL, nextId(), ForgeRecipeSyncMessage.class, ForgeRecipeSyncMessage::encode, ForgeRecipeSyncMessage::decode, ForgeRecipeSyncMessage::handle);
        register(CHANNEL, nextId(), ServerboundWardrobeSwapMessage.class, ServerboundWardrobeSwapMessage::encode, ServerboundWardrobeSwapMessage::decode, ServerboundWardrobeSwapMessage::handle);
        register(CHANNEL, nextId(), ServerboundWardrobeToggleSolidRenderMessage.class, ServerboundWardrobeToggleSolidRenderMessage::encode, ServerboundWardrobeToggleSolidRenderMessage::decode, ServerboundWardrobeToggleSolidRenderMessage::handle);
        register(CHANNEL, nextId(), SummonElixirOrbMessage.class, SummonElixirOrbMessage::encode, SummonElixirOrbMessage::decode, SummonElixirOrbMessage::handle);
        register(CHANNEL, nextId(), ServerboundWardrobeTabMessage.class, ServerboundWardrobeTabMessage::encode, ServerboundWardrobeTabMessage::decode, ServerboundWardrobeTabMessage::handle);
        register(CHANNEL, nextId(), VaultEnhancementRequestMessage.class, VaultEnhancementRequestMessage::encode, VaultEnhancementRequestMessage::decode, VaultEnhancementRequestMessage::handle);
        register(CHANNEL, nextId(), ImbuementConfirmMessage.class, ImbuementConfirmMessage::encode, ImbuementConfirmMessage::decode, ImbuementConfirmMessage::handle);
        register(CHANNEL, nextId(), ImbuementSelectionMessage.class, ImbuementSelectionMessage::encode, ImbuementSelectionMessage::decode, ImbuementSelectionMessage::handle);
        register(CHANNEL, nextId(), ReclamationExtractMessage.class, ReclamationExtractMessage::encode, ReclamationExtractMessage::decode, ReclamationExtractMessage::handle);
        register(CHANNEL, nextId(), DiscoveredWorkbenchModifierCraftsMessage.class, DiscoveredWorkbenchModifierCraftsMessage::encode, DiscoveredWorkbenchModifierCraftsMessage::decode, DiscoveredWorkbenchModifierCraftsMessage::handle);
        register(CHANNEL, nextId(), DiscoveredAlchemyEffectsMessage.class, DiscoveredAlchemyEffectsMessage::encode, DiscoveredAlchemyEffectsMessage::decode, DiscoveredAlchemyEffectsMessage::handle);
        register(CHANNEL, nextId(), ModifierWorkbenchCraftMessage.class, ModifierWorkbenchCraftMessage::encode, ModifierWorkbenchCraftMessage::decode, ModifierWorkbenchCraftMessage::handle);
        register(CHANNEL, nextId(), VaultEnchanterEnchantMessage.class, VaultEnchanterEnchantMessage::encode, VaultEnchanterEnchantMessage::decode, VaultEnchanterEnchantMessage::handle);
        // These two calls use up ids 122 and 123 without registering any class, so
        // QuestSyncMessage still gets 124. No class is mapped to either id.
        nextId(); // skipped id, keeps the following ids unchanged
        nextId(); // skipped id, keeps the following ids unchanged

        // Gets id 124. This block runs without gaps to id 144.
        register(CHANNEL, nextId(), QuestSyncMessage.class, QuestSyncMessage::encode, QuestSyncMessage::decode, QuestSyncMessage::handle);
        register(CHANNEL, nextId(), QuestCompleteMessage.class, QuestCompleteMessage::encode, QuestCompleteMessage::decode, QuestCompleteMessage::handle);
        register(CHANNEL, nextId(), QuestRequestSyncMessage.class, QuestRequestSyncMessage::encode, QuestRequestSyncMessage::decode, QuestRequestSyncMessage::handle);
        register(CHANNEL, nextId(), QuestProgressMessage.class, QuestProgressMessage::encode, QuestProgressMessage::decode, QuestProgressMessage::handle);
        register(CHANNEL, nextId(), QuestDebugModeMessage.class, QuestDebugModeMessage::encode, QuestDebugModeMessage::decode, QuestDebugModeMessage::handle);
        register(CHANNEL, nextId(), ClientboundToastMessage.class, ClientboundToastMessage::encode, ClientboundToastMessage::decode, ClientboundToastMessage::handle);
        register(CHANNEL, nextId(), ClientboundMobEffectUpdateMessage.class, ClientboundMobEffectUpdateMessage::encode, ClientboundMobEffectUpdateMessage::decode, ClientboundMobEffectUpdateMessage::handle);
        register(CHANNEL, nextId(), ClientboundMobEffectRemoveMessage.class, ClientboundMobEffectRemoveMessage::encode, ClientboundMobEffectRemoveMessage::decode, ClientboundMobEffectRemoveMessage::handle);
        register(CHANNEL, nextId(), ClientboundHunterPositionsMessage.class, ClientboundHunterPositionsMessage::encode, ClientboundHunterPositionsMessage::decode, ClientboundHunterPositionsMessage::handle);
        register(CHANNEL, nextId(), ClientboundSightParticlesFromJavelinMessage.class, ClientboundSightParticlesFromJavelinMessage::encode, ClientboundSightParticlesFromJavelinMessage::decode, ClientboundSightParticlesFromJavelinMessage::handle);
        register(CHANNEL, nextId(), ClientboundFireballExplosionMessage.class, ClientboundFireballExplosionMessage::encode, ClientboundFireballExplosionMessage::decode, ClientboundFireballExplosionMessage::handle);
        register(CHANNEL, nextId(), ClientboundChampionMessage.class, ClientboundChampionMessage::encode, ClientboundChampionMessage::decode, ClientboundChampionMessage::handle);
        register(CHANNEL, nextId(), ClientboundTESyncMessage.class, ClientboundTESyncMessage::encode, ClientboundTESyncMessage::decode, ClientboundTESyncMessage::handle);
        register(CHANNEL, nextId(), ClientboundBossStagesMessage.class, ClientboundBossStagesMessage::encode, ClientboundBossStagesMessage::decode, ClientboundBossStagesMessage::handle);
        register(CHANNEL, nextId(), ClientboundArtifactBossImmunityParticleMessage.class, ClientboundArtifactBossImmunityParticleMessage::encode, ClientboundArtifactBossImmunityParticleMessage::decode, ClientboundArtifactBossImmunityParticleMessage::handle);
        register(CHANNEL, nextId(), UpdateParadoxDataMessage.class, UpdateParadoxDataMessage::encode, UpdateParadoxDataMessage::decode, UpdateParadoxDataMessage::handle);
        register(CHANNEL, nextId(), ClientboundArtifactBossWendarrExplodeMessage.class, ClientboundArtifactBossWendarrExplodeMessage::encode, ClientboundArtifactBossWendarrExplodeMessage::decode, ClientboundArtifactBossWendarrExplodeMessage::handle);
        register(CHANNEL, nextId(), UpdateGodAltarDataMessage.class, UpdateGodAltarDataMessage::encode, UpdateGodAltarDataMessage::decode, UpdateGodAltarDataMessage::handle);
        register(CHANNEL, nextId(), AlchemyArchiveDiscoverEffectMessage.class, AlchemyArchiveDiscoverEffectMessage::encode, AlchemyArchiveDiscoverEffectMessage::decode, AlchemyArchiveDiscoverEffectMessage::handle);
        register(CHANNEL, nextId(), DiscoverModifierArchiveMessage.class, DiscoverModifierArchiveMessage::encode, DiscoverModifierArchiveMessage::decode, DiscoverModifierArchiveMessage::handle);
        register(CHANNEL, nextId(), DiscoverModifierScrollMessage.class, DiscoverModifierScrollMessage::encode, DiscoverModifierScrollMessage::decode, DiscoverModifierScrollMessage::handle);
        // Ids 145 and 146 are used up here, and nothing is registered under them.
        nextId(); // skipped id, keeps the following ids unchanged
        nextId(); // skipped id, keeps the following ids unchanged
        // Gets id 147. This block of seventeen ends at id 163.
        register(CHANNEL, nextId(), UpdateTitlesDataMessage.class, UpdateTitlesDataMessage::encode, UpdateTitlesDataMessage::decode, UpdateTitlesDataMessage::handle);
        register(CHANNEL, nextId(), PlayerParticleTrailMessage.class, PlayerParticleTrailMessage::encode, PlayerParticleTrailMessage::decode, PlayerParticleTrailMessage::handle);
        register(CHANNEL, nextId(), ClientboundSafePointPlaceParticleMessage.class, ClientboundSafePointPlaceParticleMessage::encode, ClientboundSafePointPlaceParticleMessage::decode, ClientboundSafePointPlaceParticleMessage::handle);
        register(CHANNEL, nextId(), UpdateAchievementDataMessage.class, UpdateAchievementDataMessage::encode, UpdateAchievementDataMessage::decode, UpdateAchievementDataMessage::handle);
        register(CHANNEL, nextId(), ClientboundHealSpellParticleMessage.class, ClientboundHealSpellParticleMessage::encode, ClientboundHealSpellParticleMessage::decode, ClientboundHealSpellParticleMessage::handle);
        register(CHANNEL, nextId(), BingoScrollMessage.class, BingoScrollMessage::encode, BingoScrollMessage::decode, BingoScrollMessage::handle);
        register(CHANNEL, nextId(), ClientboundBossSyncTraitsMessage.class, ClientboundBossSyncTraitsMessage::encode, ClientboundBossSyncTraitsMessage::decode, ClientboundBossSyncTraitsMessage::handle);
        register(CHANNEL, nextId(), BoosterPackSelectionMessage.class, BoosterPackSelectionMessage::encode, BoosterPackSelectionMessage::decode, BoosterPackSelectionMessage::handle);
        register(CHANNEL, nextId(), JewelPouchSelectionMessage.class, JewelPouchSelectionMessage::encode, JewelPouchSelectionMessage::decode, JewelPouchSelectionMessage::handle);
        register(CHANNEL, nextId(), OpenCardDeckMessage.class, OpenCardDeckMessage::encode, OpenCardDeckMessage::decode, OpenCardDeckMessage::handle);
        register(CHANNEL, nextId(), OpenClientScreenMessage.class, OpenClientScreenMessage::encode, OpenClientScreenMessage::decode, OpenClientScreenMessage::handle);
        register(CHANNEL, nextId(), UpdateAllTeamTasksMessage.class, UpdateAllTeamTasksMessage::encode, UpdateAllTeamTasksMessage::decode, UpdateAllTeamTasksMessage::handle);
        register(CHANNEL, nextId(), UpdateTeamTasksMessage.class, UpdateTeamTasksMessage::encode, UpdateTeamTasksMessage::decode, UpdateTeamTasksMessage::handle);
        register(CHANNEL, nextId(), RemoveTeamTasksMessage.class, RemoveTeamTasksMessage::encode, RemoveTeamTasksMessage::decode, RemoveTeamTasksMessage::handle);
        register(CHANNEL, nextId(), UpdateWorldZonesDataMessage.class, UpdateWorldZonesDataMessage::encode, UpdateWorldZonesDataMessage::decode, UpdateWorldZonesDataMessage::handle);
        register(CHANNEL, nextId(), SummonTeamTaskScoreboardMessage.class, SummonTeamTaskScoreboardMessage::encode, SummonTeamTaskScoreboardMessage::decode, SummonTeamTaskScoreboardMessage::handle);
        register(CHANNEL, nextId(), UpdateChallengeDataMessage.class, UpdateChallengeDataMessage::encode, UpdateChallengeDataMessage::decode, UpdateChallengeDataMessage::handle);

        // Gets id 164.
        register(CHANNEL, nextId(), RetributionParticleMessage.class, RetributionParticleMessage::encode, RetributionParticleMessage::decode, RetributionParticleMessage::handle);

        // Gets id 165. This long block of forty-seven registrations ends at id 211.
        register(CHANNEL, nextId(), VoidCrucibleGhostSlotMessage.class, VoidCrucibleGhostSlotMessage::encode, VoidCrucibleGhostSlotMessage::decode, VoidCrucibleGhostSlotMessage::handle);
        register(CHANNEL, nextId(), ServerboundVoidCrucibleTabMessage.class, ServerboundVoidCrucibleTabMessage::encode, ServerboundVoidCrucibleTabMessage::decode, ServerboundVoidCrucibleTabMessage::handle);
        // The C2S and S2C nested types take ids 167 and 168. Each must be sent as its own nested
        // class, because getChannel looks up the exact class.
        register(CHANNEL, nextId(), PatreonDisplaySettingsMessage.C2S.class, PatreonDisplaySettingsMessage.C2S::encode, PatreonDisplaySettingsMessage.C2S::decode, PatreonDisplaySettingsMessage.C2S::handle);
        register(CHANNEL, nextId(), PatreonDisplaySettingsMessage.S2C.class, PatreonDisplaySettingsMessage.S2C::encode, PatreonDisplaySettingsMessage.S2C::decode, PatreonDisplaySettingsMessage.S2C::handle);
        register(CHANNEL, nextId(), PatreonGearStatsSyncMessage.class, PatreonGearStatsSyncMessage::encode, PatreonGearStatsSyncMessage::decode, PatreonGearStatsSyncMessage::handle);
        register(CHANNEL, nextId(), ServerboundUpdateBlacklistMessage.class, ServerboundUpdateBlacklistMessage::encode, ServerboundUpdateBlacklistMessage::decode, ServerboundUpdateBlacklistMessage::handle);
        register(CHANNEL, nextId(), CopyToClipboardMessage.class, CopyToClipboardMessage::encode, CopyToClipboardMessage::decode, CopyToClipboardMessage::handle);
        register(CHANNEL, nextId(), VaultRulesUpdateMessage.class, VaultRulesUpdateMessage::encode, VaultRulesUpdateMessage::decode, VaultRulesUpdateMessage::handle);
        register(CHANNEL, nextId(), VaultRulesRequestMessage.class, VaultRulesRequestMessage::encode, VaultRulesRequestMessage::decode, VaultRulesRequestMessage::handle);
        register(CHANNEL, nextId(), VaultRulesResponseMessage.class, VaultRulesResponseMessage::encode, VaultRulesResponseMessage::decode, VaultRulesResponseMessage::handle);
        register(CHANNEL, nextId(), ClientboundSyncMaxLevelMessage.class, ClientboundSyncMaxLevelMessage::encode, ClientboundSyncMaxLevelMessage::decode, ClientboundSyncMaxLevelMessage::handle);
        register(CHANNEL, nextId(), KnownPrestigePowersMessage.class, KnownPrestigePowersMessage::encode, KnownPrestigePowersMessage::decode, KnownPrestigePowersMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenPrestigePowersMessage.class, ServerboundOpenPrestigePowersMessage::encode, ServerboundOpenPrestigePowersMessage::decode, ServerboundOpenPrestigePowersMessage::handle);
        register(CHANNEL, nextId(), PrestigePowerLevelMessage.class, PrestigePowerLevelMessage::encode, PrestigePowerLevelMessage::decode, PrestigePowerLevelMessage::handle);
        register(CHANNEL, nextId(), ServerboundPrestigePowerToggleMessage.class, ServerboundPrestigePowerToggleMessage::encode, ServerboundPrestigePowerToggleMessage::decode, ServerboundPrestigePowerToggleMessage::handle);
        register(CHANNEL, nextId(), SyncGreedDataMessage.class, SyncGreedDataMessage::encode, SyncGreedDataMessage::decode, SyncGreedDataMessage::handle);
        register(CHANNEL, nextId(), UpdatePersonalVaultDataMessage.class, UpdatePersonalVaultDataMessage::encode, UpdatePersonalVaultDataMessage::decode, UpdatePersonalVaultDataMessage::handle);
        register(CHANNEL, nextId(), ServerboundPersonalVaultTabMessage.class, ServerboundPersonalVaultTabMessage::encode, ServerboundPersonalVaultTabMessage::decode, ServerboundPersonalVaultTabMessage::handle);
        register(CHANNEL, nextId(), ServerBoundPersonalVaultUnlockMessage.class, ServerBoundPersonalVaultUnlockMessage::encode, ServerBoundPersonalVaultUnlockMessage::decode, ServerBoundPersonalVaultUnlockMessage::handle);
        register(CHANNEL, nextId(), PersonalVaultRequestCraftMessage.class, PersonalVaultRequestCraftMessage::encode, PersonalVaultRequestCraftMessage::decode, PersonalVaultRequestCraftMessage::handle);
        register(CHANNEL, nextId(), ServerboundStopSpectatorModeMessage.class, ServerboundStopSpectatorModeMessage::encode, ServerboundStopSpectatorModeMessage::decode, ServerboundStopSpectatorModeMessage::handle);
        register(CHANNEL, nextId(), ServerboundChangeSpectatorMessage.class, ServerboundChangeSpectatorMessage::encode, ServerboundChangeSpectatorMessage::decode, ServerboundChangeSpectatorMessage::handle);
        register(CHANNEL, nextId(), RequestSpectatorListMessage.class, RequestSpectatorListMessage::encode, RequestSpectatorListMessage::decode, RequestSpectatorListMessage::handle);
        register(CHANNEL, nextId(), OpenSpectatorScreenMessage.class, OpenSpectatorScreenMessage::encode, OpenSpectatorScreenMessage::decode, OpenSpectatorScreenMessage::handle);
        register(CHANNEL, nextId(), StartSpectatingPlayerMessage.class, StartSpectatingPlayerMessage::encode, StartSpectatingPlayerMessage::decode, StartSpectatingPlayerMessage::handle);
        register(CHANNEL, nextId(), ClientboundCompanionEggSpawnedMessage.class, ClientboundCompanionEggSpawnedMessage::encode, ClientboundCompanionEggSpawnedMessage::decode, ClientboundCompanionEggSpawnedMessage::handle);
        register(CHANNEL, nextId(), ServerboundCompanionSkinChangeMessage.class, ServerboundCompanionSkinChangeMessage::encode, ServerboundCompanionSkinChangeMessage::decode, ServerboundCompanionSkinChangeMessage::handle);
        register(CHANNEL, nextId(), ServerboundSelectPresetMessage.class, ServerboundSelectPresetMessage::encode, ServerboundSelectPresetMessage::decode, ServerboundSelectPresetMessage::handle);
        register(CHANNEL, nextId(), ServerboundRoyaleSelectTrinketMessage.class, ServerboundRoyaleSelectTrinketMessage::encode, ServerboundRoyaleSelectTrinketMessage::decode, ServerboundRoyaleSelectTrinketMessage::handle);
        register(CHANNEL, nextId(), ServerboundRoyaleSelectLootMessage.class, ServerboundRoyaleSelectLootMessage::encode, ServerboundRoyaleSelectLootMessage::decode, ServerboundRoyaleSelectLootMessage::handle);
        register(CHANNEL, nextId(), ClientboundSpectatorStatusMessage.class, ClientboundSpectatorStatusMessage::encode, ClientboundSpectatorStatusMessage::decode, ClientboundSpectatorStatusMessage::handle);
        register(CHANNEL, nextId(), UpdateCompanionDataMessage.class, UpdateCompanionDataMessage::encode, UpdateCompanionDataMessage::decode, UpdateCompanionDataMessage::handle);
        register(CHANNEL, nextId(), ServerboundCompanionRelicRemoveMessage.class, ServerboundCompanionRelicRemoveMessage::encode, ServerboundCompanionRelicRemoveMessage::decode, ServerboundCompanionRelicRemoveMessage::handle);
        register(CHANNEL, nextId(), ServerboundUseCompanionTemporalMessage.class, ServerboundUseCompanionTemporalMessage::encode, ServerboundUseCompanionTemporalMessage::decode, ServerboundUseCompanionTemporalMessage::handle);
        register(CHANNEL, nextId(), ServerboundUseGodCharmTemporalMessage.class, ServerboundUseGodCharmTemporalMessage::encode, ServerboundUseGodCharmTemporalMessage::decode, ServerboundUseGodCharmTemporalMessage::handle);
        register(CHANNEL, nextId(), EtchingApplicationTableCraftMessage.class, EtchingApplicationTableCraftMessage::encode, EtchingApplicationTableCraftMessage::decode, EtchingApplicationTableCraftMessage::handle);
        register(CHANNEL, nextId(), RequestCompanionDataMessage.class, RequestCompanionDataMessage::encode, RequestCompanionDataMessage::decode, RequestCompanionDataMessage::handle);
        register(CHANNEL, nextId(), OpenInventoryContainerMessage.class, OpenInventoryContainerMessage::encode, OpenInventoryContainerMessage::decode, OpenInventoryContainerMessage::handle);
        // The FullUpdate and ObjectiveUpdate nested types get ids 203 and 204.
        register(CHANNEL, nextId(), ClientboundUpdateTimeTrialData.FullUpdate.class, ClientboundUpdateTimeTrialData.FullUpdate::encode, ClientboundUpdateTimeTrialData.FullUpdate::decode, ClientboundUpdateTimeTrialData.FullUpdate::handle);
        register(CHANNEL, nextId(), ClientboundUpdateTimeTrialData.ObjectiveUpdate.class, ClientboundUpdateTimeTrialData.ObjectiveUpdate::encode, ClientboundUpdateTimeTrialData.ObjectiveUpdate::decode, ClientboundUpdateTimeTrialData.ObjectiveUpdate::handle);
        register(CHANNEL, nextId(), UnboxingStationClaimMessage.class, UnboxingStationClaimMessage::encode, UnboxingStationClaimMessage::decode, UnboxingStationClaimMessage::handle);
        register(CHANNEL, nextId(), ServerboundCompanionVariantChangeMessage.class, ServerboundCompanionVariantChangeMessage::encode, ServerboundCompanionVariantChangeMessage::decode, ServerboundCompanionVariantChangeMessage::handle);
        register(CHANNEL, nextId(), ServerboundCompanionRenameMessage.class, ServerboundCompanionRenameMessage::encode, ServerboundCompanionRenameMessage::decode, ServerboundCompanionRenameMessage::handle);
        register(CHANNEL, nextId(), ServerboundCompassModeSelectMessage.class, ServerboundCompassModeSelectMessage::encode, ServerboundCompassModeSelectMessage::decode, ServerboundCompassModeSelectMessage::handle);
        register(CHANNEL, nextId(), ClientboundCompassDataSyncMessage.class, ClientboundCompassDataSyncMessage::encode, ClientboundCompassDataSyncMessage::decode, ClientboundCompassDataSyncMessage::handle);
        register(CHANNEL, nextId(), DungeonDifficultyOverlayMessage.class, DungeonDifficultyOverlayMessage::encode, DungeonDifficultyOverlayMessage::decode, DungeonDifficultyOverlayMessage::handle);
        register(CHANNEL, nextId(), ServerboundDragonPathNodeUpdateMessage.class, ServerboundDragonPathNodeUpdateMessage::encode, ServerboundDragonPathNodeUpdateMessage::decode, ServerboundDragonPathNodeUpdateMessage::handle);
        // Ids 212 and 213 are used up here, and no class is registered under them.
        nextId(); // skipped id, keeps the following ids unchanged
        nextId(); // skipped id, keeps the following ids unchanged
        // Gets id 214. This last hand-numbered block ends at id 231.
        register(CHANNEL, nextId(), EntityTextureOverrideMessage.class, EntityTextureOverrideMessage::encode, EntityTextureOverrideMessage::decode, EntityTextureOverrideMessage::handle);
        register(CHANNEL, nextId(), SyncHorderushShardsMessage.class, SyncHorderushShardsMessage::encode, SyncHorderushShardsMessage::decode, SyncHorderushShardsMessage::handle);
        register(CHANNEL, nextId(), SpawnDungeonBossMessage.class, SpawnDungeonBossMessage::encode, SpawnDungeonBossMessage::decode, SpawnDungeonBossMessage::handle);
        register(CHANNEL, nextId(), DeckRecipeTaskProgressMessage.class, DeckRecipeTaskProgressMessage::encode, DeckRecipeTaskProgressMessage::decode, DeckRecipeTaskProgressMessage::handle);
        register(CHANNEL, nextId(), ArcaneNovaParticleMessage.class, ArcaneNovaParticleMessage::encode, ArcaneNovaParticleMessage::decode, ArcaneNovaParticleMessage::handle);
        register(CHANNEL, nextId(), SchematicTerminalPlaceMessage.class, SchematicTerminalPlaceMessage::encode, SchematicTerminalPlaceMessage::decode, SchematicTerminalPlaceMessage::handle);
        register(CHANNEL, nextId(), SchematicTerminalUpdateMessage.class, SchematicTerminalUpdateMessage::encode, SchematicTerminalUpdateMessage::decode, SchematicTerminalUpdateMessage::handle);
        register(CHANNEL, nextId(), ClientboundBackpackPickupMessage.class, ClientboundBackpackPickupMessage::encode, ClientboundBackpackPickupMessage::decode, ClientboundBackpackPickupMessage::handle);
        register(CHANNEL, nextId(), GreedTreeMessage.class, GreedTreeMessage::encode, GreedTreeMessage::decode, GreedTreeMessage::handle);
        register(CHANNEL, nextId(), ServerboundOpenGreedMessage.class, ServerboundOpenGreedMessage::encode, ServerboundOpenGreedMessage::decode, ServerboundOpenGreedMessage::handle);
        register(CHANNEL, nextId(), ServerboundRebirthMessage.class, ServerboundRebirthMessage::encode, ServerboundRebirthMessage::decode, ServerboundRebirthMessage::handle);
        register(CHANNEL, nextId(), DiscoveredTitlesMessage.class, DiscoveredTitlesMessage::encode, DiscoveredTitlesMessage::decode, DiscoveredTitlesMessage::handle);
        register(CHANNEL, nextId(), DiscoveredTrailsMessage.class, DiscoveredTrailsMessage::encode, DiscoveredTrailsMessage::decode, DiscoveredTrailsMessage::handle);
        register(CHANNEL, nextId(), DiscoveredEmblemsMessage.class, DiscoveredEmblemsMessage::encode, DiscoveredEmblemsMessage::decode, DiscoveredEmblemsMessage::handle);
        register(CHANNEL, nextId(), DiscoveredColorsMessage.class, DiscoveredColorsMessage::encode, DiscoveredColorsMessage::decode, DiscoveredColorsMessage::handle);
        register(CHANNEL, nextId(), ServerboundStructurePreviewRequestMessage.class, ServerboundStructurePreviewRequestMessage::encode, ServerboundStructurePreviewRequestMessage::decode, ServerboundStructurePreviewRequestMessage::handle);
        register(CHANNEL, nextId(), ClientboundStructurePreviewDataMessage.class, ClientboundStructurePreviewDataMessage::encode, ClientboundStructurePreviewDataMessage::decode, ClientboundStructurePreviewDataMessage::handle);
        // This is the last hand-numbered registration, at id 231. After this call ID holds 232,
        // which is where auto numbering begins.
        register(CHANNEL, nextId(), InfusedMobDeathParticleMessage.class, InfusedMobDeathParticleMessage::encode, InfusedMobDeathParticleMessage::decode, InfusedMobDeathParticleMessage::handle);

        // Switch to auto-channels for new messages
        currentAutoChannel = CHANNEL;
        // Copying ID makes auto numbering continue directly after the hand ids on the same
        // channel, without overlap. Worked numbers: 232 is copied here, so 24 auto messages fit on
        // CHANNEL. Adding one hand registration above would move every auto id by one and push one
        // more auto message onto network_auto_1.
        currentAutoId = ID;

        // Auto registration chooses the channel and id itself. This first one lands on CHANNEL
        // with id 232, and the one on the next line gets 233.
        register(ServerboundPlaceMapMarkerMessage.class, ServerboundPlaceMapMarkerMessage::encode, ServerboundPlaceMapMarkerMessage::decode, ServerboundPlaceMapMarkerMessage::handle);
        register(ClientboundSuppressorZoneMessage.class, ClientboundSuppressorZoneMessage::encode, ClientboundSuppressorZoneMessage::decode, ClientboundSuppressorZoneMessage::handle);
        
        // Gets id 234 on CHANNEL. The two registrations after it take 235 and 236.
        register(ClientboundInvitePopupMessage.class, ClientboundInvitePopupMessage::encode, ClientboundInvitePopupMessage::decode, ClientboundInvitePopupMessage::handle);
        register(ClientboundCameraLockMessage.class, ClientboundCameraLockMessage::encode, ClientboundCameraLockMessage::decode, ClientboundCameraLockMessage::handle);
        register(ServerboundInviteResponseMessage.class, ServerboundInviteResponseMessage::encode, ServerboundInviteResponseMessage::decode, ServerboundInviteResponseMessage::handle);

        // === Downed messages ===
        register(ClientboundDownedStateMessage.class, ClientboundDownedStateMessage::encode, ClientboundDownedStateMessage::decode, ClientboundDownedStateMessage::handle);
        // Gets id 238 on CHANNEL, right after the downed-state message at 237. This group of six
        // ends at 242.
        register(ClientboundReviveProgressMessage.class, ClientboundReviveProgressMessage::encode, ClientboundReviveProgressMessage::decode, ClientboundReviveProgressMessage::handle);
        register(ClientboundDownedLegWiggleMessage.class, ClientboundDownedLegWiggleMessage::encode, ClientboundDownedLegWiggleMessage::decode, ClientboundDownedLegWiggleMessage::handle);
        register(ServerboundDownedLegWiggleMessage.class, ServerboundDownedLegWiggleMessage::encode, ServerboundDownedLegWiggleMessage::decode, ServerboundDownedLegWiggleMessage::handle);
        register(ServerboundReviveAttemptMessage.class, ServerboundReviveAttemptMessage::encode, ServerboundReviveAttemptMessage::decode, ServerboundReviveAttemptMessage::handle);
        register(ServerboundCompanionReleaseMessage.class, ServerboundCompanionReleaseMessage::encode, ServerboundCompanionReleaseMessage::decode, ServerboundCompanionReleaseMessage::handle);
        
        // === Merchant messages ===
        register(ClientboundGreedTraderSyncMessage.class, ClientboundGreedTraderSyncMessage::encode, ClientboundGreedTraderSyncMessage::decode, ClientboundGreedTraderSyncMessage::handle);

        // === Terrarium messages ===
        register(ServerboundTerrariumTabChangeMessage.class, ServerboundTerrariumTabChangeMessage::encode, ServerboundTerrariumTabChangeMessage::decode, ServerboundTerrariumTabChangeMessage::handle);
        // Gets id 245 on CHANNEL. The terrarium group covers ids 244 through 247.
        register(ServerboundTerrariumThemeChangeMessage.class, ServerboundTerrariumThemeChangeMessage::encode, ServerboundTerrariumThemeChangeMessage::decode, ServerboundTerrariumThemeChangeMessage::handle);
        register(ServerboundTerrariumRenameMessage.class, ServerboundTerrariumRenameMessage::encode, ServerboundTerrariumRenameMessage::decode, ServerboundTerrariumRenameMessage::handle);
        register(ServerboundTerrariumReleaseMessage.class, ServerboundTerrariumReleaseMessage::encode, ServerboundTerrariumReleaseMessage::decode, ServerboundTerrariumReleaseMessage::handle);

        // === Animal jar / pen messages ===
        register(AnimalPenParticleMessage.class, AnimalPenParticleMessage::encode, AnimalPenParticleMessage::decode, AnimalPenParticleMessage::handle);
        // Gets id 249 on CHANNEL, after the pen particle message at 248.
        register(AnimalJarTapMessage.class, AnimalJarTapMessage::encode, AnimalJarTapMessage::decode, AnimalJarTapMessage::handle);

        // === Scale messages ===
        register(ScaleDataSyncMessage.class, ScaleDataSyncMessage::encode, ScaleDataSyncMessage::decode, ScaleDataSyncMessage::handle);

        // === Greed trial end ===
        register(ClientboundGreedTrialEndMessage.class, ClientboundGreedTrialEndMessage::encode, ClientboundGreedTrialEndMessage::decode, ClientboundGreedTrialEndMessage::handle);

        // === Broodmother web nova ===
        register(BroodmotherWebNovaMessage.class, BroodmotherWebNovaMessage::encode, BroodmotherWebNovaMessage::decode, BroodmotherWebNovaMessage::handle);

        // Gets id 253 on CHANNEL. The wardrobe trio that starts here uses the last three slots,
        // 253 to 255.
        register(UniqueWardrobeSyncMessage.class, UniqueWardrobeSyncMessage::encode, UniqueWardrobeSyncMessage::decode, UniqueWardrobeSyncMessage::handle);
        register(UniqueWardrobeDisplayMessage.class, UniqueWardrobeDisplayMessage::encode, UniqueWardrobeDisplayMessage::decode, UniqueWardrobeDisplayMessage::handle);
        // This is the last slot on the main channel, id 255, and afterwards currentAutoId is 256.
        // Inserting any auto registration above this line would push this message onto
        // network_auto_1 as well.
        register(UniqueWardrobeSkinMessage.class, UniqueWardrobeSkinMessage::encode, UniqueWardrobeSkinMessage::decode, UniqueWardrobeSkinMessage::handle);

        // currentAutoId is 256 here, so this call opens network_auto_1 and registers this class
        // there with id 0. This class and all later ones are sent on that channel; getChannel
        // finds them through the map.
        register(ReclamationConfirmMessage.class, ReclamationConfirmMessage::encode, ReclamationConfirmMessage::decode, ReclamationConfirmMessage::handle);
        register(DiscoveredThemesSyncMessage.class, DiscoveredThemesSyncMessage::encode, DiscoveredThemesSyncMessage::decode, DiscoveredThemesSyncMessage::handle);
        // Gets id 2 on network_auto_1.
        register(ClientboundEarthquakeRippleMessage.class, ClientboundEarthquakeRippleMessage::encode, ClientboundEarthquakeRippleMessage::decode, ClientboundEarthquakeRippleMessage::handle);
        register(ClientboundBlastWaveParticleMessage.class, ClientboundBlastWaveParticleMessage::encode, ClientboundBlastWaveParticleMessage::decode, ClientboundBlastWaveParticleMessage::handle);

        // Greed progression system
        register(SummonGreedPixelsMessage.class, SummonGreedPixelsMessage::encode, SummonGreedPixelsMessage::decode, SummonGreedPixelsMessage::handle);
        // Gets id 5 on network_auto_1, after the pixels message at 4. The greed block ends at 14.
        register(GreedTierUpMessage.class, GreedTierUpMessage::encode, GreedTierUpMessage::decode, GreedTierUpMessage::handle);
        register(GreedCacheOpenedMessage.class, GreedCacheOpenedMessage::encode, GreedCacheOpenedMessage::decode, GreedCacheOpenedMessage::handle);
        register(GreedWagerPlacedMessage.class, GreedWagerPlacedMessage::encode, GreedWagerPlacedMessage::decode, GreedWagerPlacedMessage::handle);
        register(GreedChestOpenedMessage.class, GreedChestOpenedMessage::encode, GreedChestOpenedMessage::decode, GreedChestOpenedMessage::handle);
        register(GreedPixelBurstMessage.class, GreedPixelBurstMessage::encode, GreedPixelBurstMessage::decode, GreedPixelBurstMessage::handle);
        register(GreedTimeGainedMessage.class, GreedTimeGainedMessage::encode, GreedTimeGainedMessage::decode, GreedTimeGainedMessage::handle);
        register(GreedBarShockMessage.class, GreedBarShockMessage::encode, GreedBarShockMessage::decode, GreedBarShockMessage::handle);
        register(GreedSealBrokenMessage.class, GreedSealBrokenMessage::encode, GreedSealBrokenMessage::decode, GreedSealBrokenMessage::handle);
        register(GreedTaxmanMessage.class, GreedTaxmanMessage::encode, GreedTaxmanMessage::decode, GreedTaxmanMessage::handle);
        register(GreedTrialMessage.class, GreedTrialMessage::encode, GreedTrialMessage::decode, GreedTrialMessage::handle);
        
        // Team messages
        register(ClientboundTeamMessage.class, ClientboundTeamMessage::encode, ClientboundTeamMessage::decode, ClientboundTeamMessage::handle);
        // Gets id 16 on network_auto_1. The team message just before it has 15.
        register(ClientboundTeamFeedMessage.class, ClientboundTeamFeedMessage::encode, ClientboundTeamFeedMessage::decode, ClientboundTeamFeedMessage::handle);
        register(ClientboundBannerCardMessage.class, ClientboundBannerCardMessage::encode, ClientboundBannerCardMessage::decode, ClientboundBannerCardMessage::handle);
        register(ServerboundTeamActionMessage.class, ServerboundTeamActionMessage::encode, ServerboundTeamActionMessage::decode, ServerboundTeamActionMessage::handle);
        // Gets id 19 on network_auto_1.
        register(ClientboundDamageNumbersMessage.class, ClientboundDamageNumbersMessage::encode, ClientboundDamageNumbersMessage::decode, ClientboundDamageNumbersMessage::handle);
        register(ServerboundStorageChestPipesMessage.class, ServerboundStorageChestPipesMessage::encode, ServerboundStorageChestPipesMessage::decode, ServerboundStorageChestPipesMessage::handle);
        register(ServerboundStorageChestSlotFilterMessage.class, ServerboundStorageChestSlotFilterMessage::encode, ServerboundStorageChestSlotFilterMessage::decode, ServerboundStorageChestSlotFilterMessage::handle);
        register(ClientboundStorageChestSlotFiltersMessage.class, ClientboundStorageChestSlotFiltersMessage::encode, ClientboundStorageChestSlotFiltersMessage::decode, ClientboundStorageChestSlotFiltersMessage::handle);
        register(ServerboundGreedTreeLearnMessage.class, ServerboundGreedTreeLearnMessage::encode, ServerboundGreedTreeLearnMessage::decode, ServerboundGreedTreeLearnMessage::handle);
        register(ServerboundGreedTreeRespecMessage.class, ServerboundGreedTreeRespecMessage::encode, ServerboundGreedTreeRespecMessage::decode, ServerboundGreedTreeRespecMessage::handle);
        register(ServerboundPrestigeLearnMessage.class, ServerboundPrestigeLearnMessage::encode, ServerboundPrestigeLearnMessage::decode, ServerboundPrestigeLearnMessage::handle);
        register(ServerboundBoardUnlockSeenMessage.class, ServerboundBoardUnlockSeenMessage::encode, ServerboundBoardUnlockSeenMessage::decode, ServerboundBoardUnlockSeenMessage::handle);
        register(ServerboundBountyBoardActionMessage.class, ServerboundBountyBoardActionMessage::encode, ServerboundBountyBoardActionMessage::decode, ServerboundBountyBoardActionMessage::handle);
        register(ClientboundBountyBoardMessage.class, ClientboundBountyBoardMessage::encode, ClientboundBountyBoardMessage::decode, ClientboundBountyBoardMessage::handle);
        register(ClientboundBountyProgressMessage.class, ClientboundBountyProgressMessage::encode, ClientboundBountyProgressMessage::decode, ClientboundBountyProgressMessage::handle);
        register(ClientboundBossFloorMessage.class, ClientboundBossFloorMessage::encode, ClientboundBossFloorMessage::decode, ClientboundBossFloorMessage::handle);
        register(ClientboundBossWaveMessage.class, ClientboundBossWaveMessage::encode, ClientboundBossWaveMessage::decode, ClientboundBossWaveMessage::handle);
        register(ClientboundVesselHoardMessage.class, ClientboundVesselHoardMessage::encode, ClientboundVesselHoardMessage::decode, ClientboundVesselHoardMessage::handle);
        register(ClientboundVesselEffectMessage.class, ClientboundVesselEffectMessage::encode, ClientboundVesselEffectMessage::decode, ClientboundVesselEffectMessage::handle);
        register(ServerboundEtchingBuyMessage.class, ServerboundEtchingBuyMessage::encode, ServerboundEtchingBuyMessage::decode, ServerboundEtchingBuyMessage::handle);
        register(ServerboundGreedRushPickMessage.class, ServerboundGreedRushPickMessage::encode, ServerboundGreedRushPickMessage::decode, ServerboundGreedRushPickMessage::handle);
        register(ServerboundCardBinderActionMessage.class, ServerboundCardBinderActionMessage::encode, ServerboundCardBinderActionMessage::decode, ServerboundCardBinderActionMessage::handle);
        register(ClientboundCardBinderSnapshotMessage.class, ClientboundCardBinderSnapshotMessage::encode, ClientboundCardBinderSnapshotMessage::decode, ClientboundCardBinderSnapshotMessage::handle);
        register(ClientboundCardBinderDeltaMessage.class, ClientboundCardBinderDeltaMessage::encode, ClientboundCardBinderDeltaMessage::decode, ClientboundCardBinderDeltaMessage::handle);
        register(ClientboundChampionReflectMessage.class, ClientboundChampionReflectMessage::encode, ClientboundChampionReflectMessage::decode, ClientboundChampionReflectMessage::handle);
        register(ServerboundToolStationActionMessage.class, ServerboundToolStationActionMessage::encode, ServerboundToolStationActionMessage::decode, ServerboundToolStationActionMessage::handle);
        register(ClientboundCurrencyStockMessage.class, ClientboundCurrencyStockMessage::encode, ClientboundCurrencyStockMessage::decode, ClientboundCurrencyStockMessage::handle);
        register(ServerboundCrystalWorkbenchActionMessage.class, ServerboundCrystalWorkbenchActionMessage::encode, ServerboundCrystalWorkbenchActionMessage::decode, ServerboundCrystalWorkbenchActionMessage::handle);
        register(ClientboundCrystalWorkbenchReportMessage.class, ClientboundCrystalWorkbenchReportMessage::encode, ClientboundCrystalWorkbenchReportMessage::decode, ClientboundCrystalWorkbenchReportMessage::handle);
        register(ServerboundSkillAltarMessage.class, ServerboundSkillAltarMessage::encode, ServerboundSkillAltarMessage::decode, ServerboundSkillAltarMessage::handle);
        register(ClientboundSkillAltarMessage.class, ClientboundSkillAltarMessage::encode, ClientboundSkillAltarMessage::decode, ClientboundSkillAltarMessage::handle);
        register(ClientboundVaultModePickMessage.class, ClientboundVaultModePickMessage::encode, ClientboundVaultModePickMessage::decode, ClientboundVaultModePickMessage::handle);
        register(ServerboundPickVaultModeMessage.class, ServerboundPickVaultModeMessage::encode, ServerboundPickVaultModeMessage::decode, ServerboundPickVaultModeMessage::handle);
        register(ServerboundInventoryLayoutStyleMessage.class, ServerboundInventoryLayoutStyleMessage::encode, ServerboundInventoryLayoutStyleMessage::decode, ServerboundInventoryLayoutStyleMessage::handle);
        // Gets id 49 on network_auto_1. The claim message on the next line has 50.
        register(ClientboundTierChallengesMessage.class, ClientboundTierChallengesMessage::encode, ClientboundTierChallengesMessage::decode, ClientboundTierChallengesMessage::handle);
        register(ServerboundTierChallengeClaimMessage.class, ServerboundTierChallengeClaimMessage::encode, ServerboundTierChallengeClaimMessage::decode, ServerboundTierChallengeClaimMessage::handle);
        register(ServerboundAscensionForgeActionMessage.class, ServerboundAscensionForgeActionMessage::encode, ServerboundAscensionForgeActionMessage::decode, ServerboundAscensionForgeActionMessage::handle);
        register(ClientboundAscensionForgeStateMessage.class, ClientboundAscensionForgeStateMessage::encode, ClientboundAscensionForgeStateMessage::decode, ClientboundAscensionForgeStateMessage::handle);
        register(ServerboundWearLookMessage.class, ServerboundWearLookMessage::encode, ServerboundWearLookMessage::decode, ServerboundWearLookMessage::handle);
        register(ClientboundOpenLooksMessage.class, ClientboundOpenLooksMessage::encode, ClientboundOpenLooksMessage::decode, ClientboundOpenLooksMessage::handle);
        register(ClientboundSeenMessage.class, ClientboundSeenMessage::encode, ClientboundSeenMessage::decode, ClientboundSeenMessage::handle);
        register(ServerboundSeenMessage.class, ServerboundSeenMessage::encode, ServerboundSeenMessage::decode, ServerboundSeenMessage::handle);
        register(ClientboundPatronAurasMessage.class, ClientboundPatronAurasMessage::encode, ClientboundPatronAurasMessage::decode, ClientboundPatronAurasMessage::handle);
        register(ClientboundScrapFilterRulesMessage.class, ClientboundScrapFilterRulesMessage::encode, ClientboundScrapFilterRulesMessage::decode, ClientboundScrapFilterRulesMessage::handle);
        register(ServerboundScrapFilterRulesMessage.class, ServerboundScrapFilterRulesMessage::encode, ServerboundScrapFilterRulesMessage::decode, ServerboundScrapFilterRulesMessage::handle);
        register(ClientboundGearScrappedMessage.class, ClientboundGearScrappedMessage::encode, ClientboundGearScrappedMessage::decode, ClientboundGearScrappedMessage::handle);
        register(ClientboundVaultStashSnapshotMessage.class, ClientboundVaultStashSnapshotMessage::encode, ClientboundVaultStashSnapshotMessage::decode, ClientboundVaultStashSnapshotMessage::handle);
        register(ClientboundVaultStashDeltaMessage.class, ClientboundVaultStashDeltaMessage::encode, ClientboundVaultStashDeltaMessage::decode, ClientboundVaultStashDeltaMessage::handle);
        register(ServerboundVaultStashActionMessage.class, ServerboundVaultStashActionMessage::encode, ServerboundVaultStashActionMessage::decode, ServerboundVaultStashActionMessage::handle);
        register(ClientboundStationStashStockMessage.class, ClientboundStationStashStockMessage::encode, ClientboundStationStashStockMessage::decode, ClientboundStationStashStockMessage::handle);
        register(ServerboundStationStashPutMessage.class, ServerboundStationStashPutMessage::encode, ServerboundStationStashPutMessage::decode, ServerboundStationStashPutMessage::handle);
        register(ServerboundStorageChestOrganiseMessage.class, ServerboundStorageChestOrganiseMessage::encode, ServerboundStorageChestOrganiseMessage::decode, ServerboundStorageChestOrganiseMessage::handle);
        register(ServerboundBlacksmithingMessage.class, ServerboundBlacksmithingMessage::encode, ServerboundBlacksmithingMessage::decode, ServerboundBlacksmithingMessage::handle);
        register(ClientboundSyncWorldRulesMessage.class, ClientboundSyncWorldRulesMessage::encode, ClientboundSyncWorldRulesMessage::decode, ClientboundSyncWorldRulesMessage::handle);
        register(ServerboundCardDeckUpgradeMessage.class, ServerboundCardDeckUpgradeMessage::encode, ServerboundCardDeckUpgradeMessage::decode, ServerboundCardDeckUpgradeMessage::handle);
        register(ClientboundCardUpgradeResultMessage.class, ClientboundCardUpgradeResultMessage::encode, ClientboundCardUpgradeResultMessage::decode, ClientboundCardUpgradeResultMessage::handle);
        register(ClientboundAbilityBurnoutMessage.class, ClientboundAbilityBurnoutMessage::encode, ClientboundAbilityBurnoutMessage::decode, ClientboundAbilityBurnoutMessage::handle);
        register(ServerboundRuneAltarSummonMessage.class, ServerboundRuneAltarSummonMessage::encode, ServerboundRuneAltarSummonMessage::decode, ServerboundRuneAltarSummonMessage::handle);
        register(ClientboundPickupLineMessage.class, ClientboundPickupLineMessage::encode, ClientboundPickupLineMessage::decode, ClientboundPickupLineMessage::handle);
        register(ClientboundCasterGreedPowersMessage.class, ClientboundCasterGreedPowersMessage::encode, ClientboundCasterGreedPowersMessage::decode, ClientboundCasterGreedPowersMessage::handle);
        register(ClientboundMastermindReadyMessage.class, ClientboundMastermindReadyMessage::encode, ClientboundMastermindReadyMessage::decode, ClientboundMastermindReadyMessage::handle);
        register(ServerboundLeaveGreedTrialMessage.class, ServerboundLeaveGreedTrialMessage::encode, ServerboundLeaveGreedTrialMessage::decode, ServerboundLeaveGreedTrialMessage::handle);
        register(ServerboundPotionDrinkMessage.class, ServerboundPotionDrinkMessage::encode, ServerboundPotionDrinkMessage::decode, ServerboundPotionDrinkMessage::handle);
        register(ServerboundPotionEquipMessage.class, ServerboundPotionEquipMessage::encode, ServerboundPotionEquipMessage::decode, ServerboundPotionEquipMessage::handle);
        register(ServerboundPotionCycleModeMessage.class, ServerboundPotionCycleModeMessage::encode, ServerboundPotionCycleModeMessage::decode, ServerboundPotionCycleModeMessage::handle);
        register(ClientboundPylonEffectMessage.class, ClientboundPylonEffectMessage::encode, ClientboundPylonEffectMessage::decode, ClientboundPylonEffectMessage::handle);
        register(ServerboundAlchemyStationSlotMessage.class, ServerboundAlchemyStationSlotMessage::encode, ServerboundAlchemyStationSlotMessage::decode, ServerboundAlchemyStationSlotMessage::handle);
        register(ClientboundEtchingCodexMessage.class, ClientboundEtchingCodexMessage::encode, ClientboundEtchingCodexMessage::decode, ClientboundEtchingCodexMessage::handle);
        register(ServerboundGreedHouseMessage.class, ServerboundGreedHouseMessage::encode, ServerboundGreedHouseMessage::decode, ServerboundGreedHouseMessage::handle);
        register(ClientboundGreedHouseMessage.class, ClientboundGreedHouseMessage::encode, ClientboundGreedHouseMessage::decode, ClientboundGreedHouseMessage::handle);
        register(ClientboundGreedHouseTermsMessage.class, ClientboundGreedHouseTermsMessage::encode, ClientboundGreedHouseTermsMessage::decode, ClientboundGreedHouseTermsMessage::handle);
        register(ClientboundVaultPouchMessage.class, ClientboundVaultPouchMessage::encode, ClientboundVaultPouchMessage::decode, ClientboundVaultPouchMessage::handle);
        register(ClientboundIdentifyRevealMessage.class, ClientboundIdentifyRevealMessage::encode, ClientboundIdentifyRevealMessage::decode, ClientboundIdentifyRevealMessage::handle);
        register(ClientboundBrazierTickerMessage.class, ClientboundBrazierTickerMessage::encode, ClientboundBrazierTickerMessage::decode, ClientboundBrazierTickerMessage::handle);
        register(ClientboundJackpotChestsMessage.class, ClientboundJackpotChestsMessage::encode, ClientboundJackpotChestsMessage::decode, ClientboundJackpotChestsMessage::handle);
        // Gets id 90 on network_auto_1, the last one before the appended block.
        register(ClientboundPlayerLaunchMessage.class, ClientboundPlayerLaunchMessage::encode, ClientboundPlayerLaunchMessage::decode, ClientboundPlayerLaunchMessage::handle);

        // Messages that code sends but that had no registration; appended so no existing id moves.
        register(ServerboundAirJumpMessage.class, ServerboundAirJumpMessage::encode, ServerboundAirJumpMessage::decode, ServerboundAirJumpMessage::handle);
        // Gets id 92 on network_auto_1, right after the serverbound air jump message at 91.
        register(ClientboundAirJumpMessage.class, ClientboundAirJumpMessage::encode, ClientboundAirJumpMessage::decode, ClientboundAirJumpMessage::handle);
        register(ServerboundWallGripMessage.class, ServerboundWallGripMessage::encode, ServerboundWallGripMessage::decode, ServerboundWallGripMessage::handle);
        register(ServerboundSlimeBounceMessage.class, ServerboundSlimeBounceMessage::encode, ServerboundSlimeBounceMessage::decode, ServerboundSlimeBounceMessage::handle);
        register(ClientboundThrownBlocksMessage.class, ClientboundThrownBlocksMessage::encode, ClientboundThrownBlocksMessage::decode, ClientboundThrownBlocksMessage::handle);
        register(ClientboundSpawnerGhostMessage.class, ClientboundSpawnerGhostMessage::encode, ClientboundSpawnerGhostMessage::decode, ClientboundSpawnerGhostMessage::handle);
        register(ClientboundRoomSealMessage.class, ClientboundRoomSealMessage::encode, ClientboundRoomSealMessage::decode, ClientboundRoomSealMessage::handle);
        register(ClientboundPlayerKickMessage.class, ClientboundPlayerKickMessage::encode, ClientboundPlayerKickMessage::decode, ClientboundPlayerKickMessage::handle);
        register(ServerboundMagnetKeepListMessage.class, ServerboundMagnetKeepListMessage::encode, ServerboundMagnetKeepListMessage::decode, ServerboundMagnetKeepListMessage::handle);
        register(ClientboundMagnetKeepListMessage.class, ClientboundMagnetKeepListMessage::encode, ClientboundMagnetKeepListMessage::decode, ClientboundMagnetKeepListMessage::handle);
        register(ClientboundMagnetModeMessage.class, ClientboundMagnetModeMessage::encode, ClientboundMagnetModeMessage::decode, ClientboundMagnetModeMessage::handle);
        register(ClientboundMagnetRubbishMessage.class, ClientboundMagnetRubbishMessage::encode, ClientboundMagnetRubbishMessage::decode, ClientboundMagnetRubbishMessage::handle);
        register(ServerboundMagnetPreferencesMessage.class, ServerboundMagnetPreferencesMessage::encode, ServerboundMagnetPreferencesMessage::decode, ServerboundMagnetPreferencesMessage::handle);
        register(ServerboundAltarExoticPreferenceMessage.class, ServerboundAltarExoticPreferenceMessage::encode, ServerboundAltarExoticPreferenceMessage::decode, ServerboundAltarExoticPreferenceMessage::handle);
        register(ClientboundAltarExoticPreferenceMessage.class, ClientboundAltarExoticPreferenceMessage::encode, ClientboundAltarExoticPreferenceMessage::decode, ClientboundAltarExoticPreferenceMessage::handle);
        register(ServerboundVaultStashShareMessage.class, ServerboundVaultStashShareMessage::encode, ServerboundVaultStashShareMessage::decode, ServerboundVaultStashShareMessage::handle);
        register(ServerboundSealerStartCraftingMessage.class, ServerboundSealerStartCraftingMessage::encode, ServerboundSealerStartCraftingMessage::decode, ServerboundSealerStartCraftingMessage::handle);
        register(VaultSealerRequestModificationMessage.class, VaultSealerRequestModificationMessage::encode, VaultSealerRequestModificationMessage::decode, VaultSealerRequestModificationMessage::handle);
        register(ServerboundGreedTraderBuyMessage.class, ServerboundGreedTraderBuyMessage::encode, ServerboundGreedTraderBuyMessage::decode, ServerboundGreedTraderBuyMessage::handle);
        register(ServerboundGreedTraderResetMessage.class, ServerboundGreedTraderResetMessage::encode, ServerboundGreedTraderResetMessage::decode, ServerboundGreedTraderResetMessage::handle);
        register(GreedUnlockNodeMessage.class, GreedUnlockNodeMessage::encode, GreedUnlockNodeMessage::decode, GreedUnlockNodeMessage::handle);
        register(ServerboundCardForgeActionMessage.class, ServerboundCardForgeActionMessage::encode, ServerboundCardForgeActionMessage::decode, ServerboundCardForgeActionMessage::handle);
        register(BoneStormStrikeMessage.class, BoneStormStrikeMessage::encode, BoneStormStrikeMessage::decode, BoneStormStrikeMessage::handle);
        register(AugmentStationCraftMessage.class, AugmentStationCraftMessage::encode, AugmentStationCraftMessage::decode, AugmentStationCraftMessage::handle);
        register(ApplyCustomisationMessage.class, ApplyCustomisationMessage::encode, ApplyCustomisationMessage::decode, ApplyCustomisationMessage::handle);
        register(ClientboundVaultIntroMessage.class, ClientboundVaultIntroMessage::encode, ClientboundVaultIntroMessage::decode, ClientboundVaultIntroMessage::handle);
        // This last registration gets id 117 on network_auto_1. That channel then holds 118
        // messages, so 138 more could be added before a network_auto_2 would be opened.
        register(ClientboundPartyInvitePopupMessage.class, ClientboundPartyInvitePopupMessage::encode, ClientboundPartyInvitePopupMessage::decode, ClientboundPartyInvitePopupMessage::handle);
    }

    /**
     * Post-increment: returns the current value, then advances it, so the first call yields 0. It
     * is public, so any call made before initialize would shift every hand-numbered id. Calls made
     * after initialize do not affect auto numbering.
     */
    public static int nextId() {
        return ID++;
    }

    /**
     * Keeps the channel registration and the class-to-channel map entry together, so every class
     * that can be decoded can also be sent through the helpers. Both the hand-numbered path and
     * the auto path end here.
     */
    private static <MSG> void register(
            SimpleChannel channel, int id, Class<MSG> clazz,
            BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
            BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        // This registerMessage overload takes no NetworkDirection. The encoder runs when a message
        // is sent, and the decoder and handler run when a packet with this id arrives on this
        // channel.
        channel.registerMessage(id, clazz, encoder, decoder, handler);
        // The map is keyed by class, so registering the same class again replaces its entry. Sends
        // then go through the channel used last.
        MESSAGE_CHANNELS.put(clazz, channel);
    }

    /**
     * Precondition: initialize must already have set currentAutoChannel. Before that,
     * currentAutoId is 0, so no channel is opened, and the call reaches registerMessage on a null
     * channel and throws NullPointerException. Each call uses one discriminator on the current
     * auto channel.
     */
    public static <MSG> void register(Class<MSG> clazz, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        // Open a new channel once the current one runs out of discriminators
        if (currentAutoId >= MAX_DISCRIMINATOR) {
            // The suffix is incremented before the name is built, so the extra channels are called
            // network_auto_1, network_auto_2 and so on. Each one uses the same version supplier
            // and predicates as CHANNEL, so all channels accept or refuse a remote side together.
            currentAutoChannel = NetworkRegistry.newSimpleChannel(
                    VaultMod.id("network_auto_" + (++autoChannelSuffix)),
                    VERSION::toString, VERSION::accepted, VERSION::accepted
            );
            // A new channel starts numbering again at 0, so the same discriminator can mean
            // different classes on different channels.
            currentAutoId = 0;
        }
        // Uses the current value and then advances it. A full channel is only noticed at the start
        // of the next call.
        register(currentAutoChannel, currentAutoId++, clazz, encoder, decoder, handler);
    }

    /**
     * Looks up the exact runtime class, so an instance of a subclass of a registered class is not
     * found and causes an IllegalArgumentException. A null message throws a NullPointerException
     * from getClass. Every send helper below starts here, so a class missing from initialize fails
     * when it is sent, not when it is received.
     */
    public static <MSG> SimpleChannel getChannel(MSG message) {
        SimpleChannel channel = MESSAGE_CHANNELS.get(message.getClass());
        if (channel == null) {
            throw new IllegalArgumentException("Unknown network message: " + message.getClass().getName());
        }
        return channel;
    }

    /**
     * Sends from the client to the server on the message's own channel.
     */
    public static <MSG> void sendToServer(MSG message) {
        getChannel(message).sendToServer(message);
    }

    /**
     * Delivers to one server player. The player is passed through a supplier because
     * PacketDistributor targets take one.
     */
    public static <MSG> void sendTo(MSG message, ServerPlayer player) {
        getChannel(message).send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Sends over an explicit connection in the given direction, without using a PacketDistributor.
     */
    public static <MSG> void sendTo(MSG message, Connection connection, NetworkDirection direction) {
        getChannel(message).sendTo(message, connection, direction);
    }

    /**
     * Takes any ready-made PacketTarget, for destinations the helpers below do not cover.
     */
    public static <MSG> void send(MSG message, PacketDistributor.PacketTarget target) {
        getChannel(message).send(target, message);
    }

    /**
     * Sends to every player connected to the server.
     */
    public static <MSG> void sendToAll(MSG message) {
        getChannel(message).send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * TRACKING_ENTITY reaches the players whose clients track the entity. A player entity does not
     * receive its own message through this target; the AND_SELF variant below adds it.
     */
    public static <MSG> void sendTracking(MSG message, Entity entity) {
        getChannel(message).send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    /**
     * Same as sendTracking, but if the entity is a player, that player also receives the message.
     */
    public static <MSG> void sendTrackingAndSelf(MSG message, Entity entity) {
        getChannel(message).send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    /**
     * Reaches the players whose clients are tracking the given chunk.
     */
    public static <MSG> void sendTrackingChunk(MSG message, LevelChunk chunk) {
        getChannel(message).send(PacketDistributor.TRACKING_CHUNK.with(() -> chunk), message);
    }

    /**
     * Reaches every player in the given dimension.
     */
    public static <MSG> void sendDimension(MSG message, ResourceKey<Level> dimension) {
        getChannel(message).send(PacketDistributor.DIMENSION.with(() -> dimension), message);
    }

    /**
     * A TargetPoint holds a position, a radius and a dimension, and it can exclude one player.
     * Players inside that radius receive the message.
     */
    public static <MSG> void sendNear(MSG message, PacketDistributor.TargetPoint target) {
        getChannel(message).send(PacketDistributor.NEAR.with(() -> target), message);
    }

    /**
     * Wraps the message into a vanilla Packet for the given direction on its own channel. The
     * caller can then send or bundle it like any built-in packet.
     */
    public static <MSG> Packet<?> toVanillaPacket(MSG message, NetworkDirection direction) {
        return getChannel(message).toVanillaPacket(message, direction);
    }

}
