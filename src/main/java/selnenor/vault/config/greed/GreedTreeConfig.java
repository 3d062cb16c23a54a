/*
 * Builds the greed skill tree from greed/greed_tree, indexes it and answers lookups about its
 * nodes, trees, rings and links. Either Gson fills the exposed fields and onLoad indexes them, or
 * reset builds a default tree from the greed nodes config plus one node per greed power and then
 * indexes that. buildIndex rebuilds four lookup maps and a list of load errors from the raw lists,
 * checking trees, then nodes, then cluster rings, then links, since each pass reads what the one
 * before filled. isValid fails the load when any error was collected, and the query methods read
 * only the indexed maps and the economy.
 */
package selnenor.vault.config.greed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.StringUtils;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.greed.node.CryonicFocusGreedNode;
import selnenor.vault.greed.node.GearAttributeGreedNode;
import selnenor.vault.greed.node.ImbuementChanceGreedNode;
import selnenor.vault.greed.node.XpGainGreedNode;
import selnenor.vault.greed.tree.GreedTreeNodeKind;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public class GreedTreeConfig extends Config {

	/**
	 * Id that the index requires for the single core node; getCore, getCenterNodeId and the
	 * default tree all use it.
	 */
	public static final String CORE_NODE_ID = "core";

	/**
	 * The accent colour of the core node, and the fallback for nodes without a tree colour.
	 */
	public static final int GOLD_COLOR = 0xFFB42E;

	@Expose
	private Economy economy;
	@Expose
	private List<Tree> trees;
	@Expose
	private List<Node> nodes;
	@Expose
	private List<List<String>> links;
	/**
	 * How a radial view spaces its rings; absent unless the file sets one.
	 */
	@Expose
	@Nullable
	private AutoLayout autoLayout;

	/**
	 * Filled by buildIndex in file order; when two nodes share an id, the later one stays here and
	 * an error is recorded.
	 */
	private final Map<String, Node> nodesById = new LinkedHashMap<>();
	/**
	 * Holds only trees with both an id and a colour.
	 */
	private final Map<String, Tree> treesById = new LinkedHashMap<>();
	/**
	 * Ring nodes grouped under the id of their centre, in nodesById order; a node naming an
	 * invalid centre is left out.
	 */
	private final Map<String, List<Node>> membersByCentre = new HashMap<>();
	/**
	 * Undirected adjacency built from valid links: each link adds both ends to each other's set,
	 * and a repeated link adds nothing new.
	 */
	private final Map<String, Set<String>> neighboursById = new HashMap<>();
	/**
	 * Messages gathered by each index pass; cleared at the start of buildIndex and read by
	 * isValid.
	 */
	private final List<String> loadErrors = new ArrayList<>();

	@Override
	public String getName() {
		return "greed/greed_tree";
	}

	// Queries ---------------------------------------------------------------------------------------------------------

	public Economy getEconomy() {
		return this.economy;
	}

	public Collection<Node> getNodes() {
		return Collections.unmodifiableCollection(this.nodesById.values());
	}

	public Optional<Node> getNode(String id) {
		return Optional.ofNullable(this.nodesById.get(id));
	}

	public Node getCore() {
		return this.nodesById.get(CORE_NODE_ID);
	}

	/** The node a view of the tree centres on: the core. */
	public String getCenterNodeId() {
		return CORE_NODE_ID;
	}

	@Nullable
	public AutoLayout getAutoLayout() {
		return this.autoLayout;
	}

	public Optional<Tree> getTree(@Nullable String id) {
		return id == null ? Optional.empty() : Optional.ofNullable(this.treesById.get(id));
	}

	public List<Node> getClusterMembers(String centreId) {
		// A node that is no centre, or an unknown id, gets an empty list rather than null.
		return this.membersByCentre.getOrDefault(centreId, Collections.emptyList());
	}

	public Set<String> getNeighbours(String id) {
		return this.neighboursById.getOrDefault(id, Collections.emptySet());
	}

	public List<List<String>> getLinks() {
		return Collections.unmodifiableList(this.links);
	}

	/**
	 * The cost of a node — its own {@code cost}, or its kind's tariff when it has none.
	 */
	public int getCost(Node node) {
		// An explicit cost wins even when it is 0; otherwise the core is free and the other kinds
		// take the economy's tariff, so a major node without a cost costs costMajor, which is 1
		// unless the file sets it.
		if (node.cost != null) {
			return node.cost;
		}
		return switch (node.getKind()) {
			case CORE -> 0;
			case MINOR -> this.economy.costMinor;
			case MAJOR -> this.economy.costMajor;
			case ULTIMATE -> this.economy.costUltimate;
		};
	}

	/**
	 * The number of the cluster's ring nodes an activation needs — its own {@code need}, or the whole ring.
	 */
	public int getNeed(Node centre) {
		int ring = this.getClusterMembers(centre.id).size();
		if (centre.need == null) {
			return ring;
		}
		// With a ring of 5 nodes, an absent need gives 5, a need of 7 is clamped to 5 and a need
		// of -2 to 0; indexClusters also records a load error for a need above the ring.
		return Math.max(0, Math.min(centre.need, ring));
	}

	/**
	 * The accent colour of a node — gold for the core, its cluster centre's colour for a ring node, the mix of both
	 * trees' colours for a bridge, and otherwise its tree's colour.
	 */
	public int getAccentColor(Node node) {
		if (node.getKind() == GreedTreeNodeKind.CORE) {
			return GOLD_COLOR;
		}
		// A ring node takes its centre's colour through a recursive call, so it follows whichever
		// rule the centre falls under; an unknown centre id gives gold.
		if (node.center != null) {
			return this.getNode(node.center).map(this::getAccentColor).orElse(GOLD_COLOR);
		}
		if (node.isBridge()) {
			// Both bridge entries are read by index; if either lookup finds no tree, the colour
			// falls back to gold.
			Optional<Tree> first = this.getTree(node.bridge.get(0));
			Optional<Tree> second = this.getTree(node.bridge.get(1));
			if (first.isPresent() && second.isPresent()) {
				return mixColors(first.get().getColorValue(), second.get().getColorValue());
			}
			return GOLD_COLOR;
		}
		// A node with no tree, or an unknown one, also gets gold through the empty Optional.
		return this.getTree(node.tree).map(Tree::getColorValue).orElse(GOLD_COLOR);
	}

	/**
	 * The name shown for the node's branch — the tree's name, or both trees' for a bridge, "Greed" for the core.
	 */
	public String getTreeName(Node node) {
		if (node.getKind() == GreedTreeNodeKind.CORE) {
			return "Greed";
		}
		// A ring node is named after its centre's branch; if the centre id is not indexed, the
		// node itself is used.
		Node cluster = node.center != null ? this.nodesById.getOrDefault(node.center, node) : node;
		if (cluster.isBridge()) {
			// An unknown bridge tree falls back to its raw id, so the bridge text is never empty.
			return this.getTree(cluster.bridge.get(0)).map(Tree::getName).orElse(cluster.bridge.get(0)) + " + "
					+ this.getTree(cluster.bridge.get(1)).map(Tree::getName).orElse(cluster.bridge.get(1));
		}
		// A plain node without a known tree gets an empty name, unlike the bridge case.
		return this.getTree(cluster.tree).map(Tree::getName).orElse("");
	}

	private static int mixColors(int a, int b) {
		// Averages each 8-bit channel with integer division and keeps only the low 24 bits: mixing
		// 0xFF0000 and 0x0000FF gives 0x7F007F, since 255 / 2 is 127.
		int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
		int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
		int per_blue = ((a & 0xFF) + (b & 0xFF)) / 2;
		return (r << 16) | (g << 8) | per_blue;
	}

	// Loading ---------------------------------------------------------------------------------------------------------

	@Override
	protected void onLoad(@Nullable Config oldConfigInstance) {
		// Gson has already filled the exposed fields, so only the derived maps need building here.
		this.buildIndex();
	}

	@Override
	protected boolean isValid() {
		// Every load error is logged and fails the load.
		if (this.loadErrors.isEmpty()) {
			return true;
		}
		this.loadErrors.forEach(message -> VaultMod.LOGGER.error("greed/greed_tree.json: {}", message));
		return false;
	}

	@Override
	protected void reset() {
		this.economy = new Economy();
		this.trees = new ArrayList<>();
		this.nodes = new ArrayList<>();
		this.links = new ArrayList<>();

		// The core node is the least that indexNodes accepts.
		Node core = new Node();
		core.id = CORE_NODE_ID;
		core.kind = GreedTreeNodeKind.CORE.getConfigName();
		core.name = "Greed";
		core.description = "Where every path starts. Each greed tier you reach gives you Greed Points to spend.";
		core.icon = "greed_core";
		this.nodes.add(core);

		// Then the nodes of greed/greed_nodes.json, whose effects live there: each is linked to its parents (its top
		// root is the core) and set on a ring by its depth, with the gear attributes this version registers.
		Map<String, Integer> depths = new HashMap<>();
		List<GreedNode> joined = new ArrayList<>();
		for (GreedNode greedNode : ModConfigs.GREED_NODES.getNodes().values()) {
			// Depth is one more than the first parent's, and roots are 0: root A, B under A and C
			// under B give 0, 1 and 2. A parent not yet visited in iteration order counts as 0, so
			// its child lands on ring 1. All parents still become links below.
			depths.put(greedNode.getId(), greedNode.isRoot() ? 0 : depths.getOrDefault(greedNode.getParentId(), 0) + 1);
			if (!greedNode.isRoot()) {
				joined.add(greedNode);
			}
		}
		for (GreedNode greedNode : joined) {
			int depth = depths.get(greedNode.getId());
			// Nodes sharing a depth split a full circle evenly in their order within joined: four
			// nodes at depth 1 get the angles 0, π/2, π and 3π/2, and at 60 units per depth the
			// first two land at (60, 0) and (0, 60).
			List<GreedNode> ring = joined.stream().filter(other -> depths.get(other.getId()) == depth).toList();
			double angle = 2 * Math.PI * ring.indexOf(greedNode) / ring.size();
			Node node = new Node();
			node.id = greedNode.getId();
			node.kind = GreedTreeNodeKind.MINOR.getConfigName();
			node.name = greedNode.getName();
			node.x = (int) Math.round(Math.cos(angle) * 60 * depth);
			node.y = (int) Math.round(Math.sin(angle) * 60 * depth);
			if (greedNode instanceof GearAttributeGreedNode gear) {
				node.attributes = new ArrayList<>();
				for (GearAttributeGreedNode.GearAttributeEntry entry : gear.getEntries()) {
					// Entries whose attribute id is not in the registry are dropped here rather
					// than left for resolveAttributes to report.
					if (VaultGearAttributeRegistry.getAttribute(entry.attributeId) != null) {
						AttributeValue value = new AttributeValue();
						value.attribute = entry.attributeId;
						// Booleans stay booleans and every other value is treated as a Number,
						// matching the primitive kinds resolveAttributes accepts.
						value.value = entry.value instanceof Boolean flag ? new JsonPrimitive(flag) : new JsonPrimitive((Number) entry.value);
						node.attributes.add(value);
					}
				}
			}
			// The XP gain, imbuement chance and cryonic focus nodes give the greed attributes that GreedNodeHelper reads.
			if (greedNode instanceof XpGainGreedNode xpGain) {
				// Each of these branches assigns a one-element list, replacing whatever the gear
				// branch built.
				node.attributes = List.of(attributeValue(ModGearAttributes.GREED_XP_GAIN, new JsonPrimitive(xpGain.getXpMultiplier())));
			} else if (greedNode instanceof ImbuementChanceGreedNode imbuement) {
				node.attributes = List.of(attributeValue(ModGearAttributes.GREED_IMBUEMENT_CHANCE, new JsonPrimitive(imbuement.getImbuementChance())));
			} else if (greedNode instanceof CryonicFocusGreedNode) {
				node.attributes = List.of(attributeValue(ModGearAttributes.GREED_CRYONIC_LEGENDARY, new JsonPrimitive(true)));
			}
			this.nodes.add(node);
			// A parent at depth 0 is a root and never becomes a node itself, so the link goes to
			// the core instead; every other parent links by its own id.
			greedNode.getParentIds().forEach(parentId -> this.links.add(List.of(depths.get(parentId) == 0 ? CORE_NODE_ID : parentId, node.id)));
		}

		// One node for each greed power that GreedTreeMechanics and CasterGreedPowers read, linked to the core on a ring
		// outside the others.
		Map<VaultGearAttribute<?>, JsonPrimitive> powers = new LinkedHashMap<>();
		powers.put(ModGearAttributes.GREED_CARNAGE, new JsonPrimitive(true));
		powers.put(ModGearAttributes.GREED_VIRTUOSO, new JsonPrimitive(true));
		powers.put(ModGearAttributes.GREED_CHAMPION_LOOT, new JsonPrimitive(true));
		powers.put(ModGearAttributes.GREED_WARDEN, new JsonPrimitive(200));
		powers.put(ModGearAttributes.GREED_ALL_DAMAGE, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_ALL_DAMAGE_CHAMPION, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_ALL_DAMAGE_GREED_MOB, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_RIPOSTE, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_EXECUTIONER, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_BOUNTY_HUNTER, new JsonPrimitive(0.2));
		powers.put(ModGearAttributes.GREED_VICTORS_EDGE, new JsonPrimitive(0.2));
		powers.put(ModGearAttributes.GREED_SPELLBLADE, new JsonPrimitive(0.4));
		powers.put(ModGearAttributes.GREED_OVERKILL, new JsonPrimitive(4.0));
		powers.put(ModGearAttributes.GREED_MIGHT_OF_HERCULES, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_LUCKY_SEVEN, new JsonPrimitive(0.07));
		powers.put(ModGearAttributes.GREED_PARRY, new JsonPrimitive(5));
		powers.put(ModGearAttributes.GREED_MOB_DAMAGE_REDUCTION, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_TOUGHNESS, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_TOUGHNESS_GREED_MOB, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_STAND_TOGETHER, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_LIFEBANE, new JsonPrimitive(0.05));
		powers.put(ModGearAttributes.GREED_TAX_SHELTER, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_TAXMAN_BOUNTY, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_SEAL_DISCOUNT, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_TRADER_DISCOUNT, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_BAR_GAIN, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_CHEST_DOUBLE_CHANCE, new JsonPrimitive(0.1));
		powers.put(ModGearAttributes.GREED_LIFELINE, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_MASTERMIND, new JsonPrimitive(0.25));
		powers.put(ModGearAttributes.GREED_UNTOUCHABLE, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_FLASHPOINT, new JsonPrimitive(0.5));
		powers.put(ModGearAttributes.GREED_CRESCENDO, new JsonPrimitive(0.1));
		// The powers sit one ring beyond the deepest greed node: with depths up to 2 the ring is 3
		// and the radius 180, and with no greed nodes at all it is 1.
		int ring = depths.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
		int index = 0;
		for (Map.Entry<VaultGearAttribute<?>, JsonPrimitive> power : powers.entrySet()) {
			// Powers split the circle evenly in the map's insertion order, which the LinkedHashMap
			// keeps the same on each reset.
			double angle = 2 * Math.PI * index++ / powers.size();
			Node node = new Node();
			// The id drops the first six characters, the length of "greed_", from the string that
			// call returns; the name turns underscores into spaces and capitalises only the first
			// letter, so lucky_seven would show as "Lucky seven".
			node.id = power.getKey().getRegistryName().m_135815_().substring("greed_".length());
			node.kind = GreedTreeNodeKind.MINOR.getConfigName();
			node.name = StringUtils.capitalize(node.id.replace('_', ' '));
			node.x = (int) Math.round(Math.cos(angle) * 60 * ring);
			node.y = (int) Math.round(Math.sin(angle) * 60 * ring);
			node.attributes = List.of(attributeValue(power.getKey(), power.getValue()));
			this.nodes.add(node);
			// Each power links only to the core.
			this.links.add(List.of(CORE_NODE_ID, node.id));
		}

		// Indexing the defaults the same way as a loaded file fills the maps and records any
		// error, such as an id shared by a greed node and a power.
		this.buildIndex();
	}

	private static AttributeValue attributeValue(VaultGearAttribute<?> attribute, JsonElement value) {
		AttributeValue entry = new AttributeValue();
		// The registry name is stored so that resolveAttributes can look the attribute up again
		// during indexing.
		entry.attribute = attribute.getRegistryName();
		entry.value = value;
		return entry;
	}

	private void buildIndex() {
		// Clearing first lets buildIndex run again after a reload or reset without keeping entries
		// or errors from the previous run.
		this.nodesById.clear();
		this.treesById.clear();
		this.membersByCentre.clear();
		this.neighboursById.clear();
		this.loadErrors.clear();

		// Each missing section is replaced so the passes below and getCost never meet null; only a
		// missing economy and a missing or empty node list also count as errors.
		if (this.economy == null) {
			this.loadErrors.add("missing \"economy\"");
			this.economy = new Economy();
		}
		if (this.trees == null) {
			this.trees = new ArrayList<>();
		}
		if (this.nodes == null || this.nodes.isEmpty()) {
			this.loadErrors.add("no \"nodes\" (a greed_tree.json from before 4.0.0?)");
			this.nodes = new ArrayList<>();
		}
		if (this.links == null) {
			this.links = new ArrayList<>();
		}

		// The order matters: nodes check tree ids against treesById, clusters look centres up in
		// nodesById and read resolved kinds, and links need every node id indexed.
		this.indexTrees();
		this.indexNodes();
		this.indexClusters();
		this.indexLinks();
	}

	private void indexTrees() {
		for (Tree tree : this.trees) {
			// A tree missing its id or colour stays out of treesById, so nodes naming it also
			// report an unknown tree.
			if (tree.id == null || tree.color == null) {
				this.loadErrors.add("every tree needs an \"id\" and a \"color\"");
				continue;
			}
			this.treesById.put(tree.id, tree);
		}
	}

	private void indexNodes() {
		for (Node node : this.nodes) {
			if (node.id == null || node.id.isBlank()) {
				this.loadErrors.add("a node has no \"id\"");
				continue;
			}
			// put returns the previous node for a repeated id, so the later node replaces the
			// earlier one in the index and the clash is recorded.
			if (this.nodesById.put(node.id, node) != null) {
				this.loadErrors.add("the node id \"" + node.id + "\" is used twice");
			}
			// Kind and attributes are resolved even for a duplicate, so each listed node carries
			// its own resolved values.
			node.resolveKind(this.loadErrors);
			node.resolveAttributes(this.loadErrors);
			if (node.tree != null && !this.treesById.containsKey(node.tree)) {
				this.loadErrors.add("node \"" + node.id + "\" belongs to the unknown tree \"" + node.tree + "\"");
			}
			// A bridge must have exactly two entries and both must be indexed tree ids, which
			// indexTrees has already filled.
			if (node.bridge != null && (node.bridge.size() != 2 || !this.treesById.keySet().containsAll(node.bridge))) {
				this.loadErrors.add("bridge node \"" + node.id + "\" must name two known trees");
			}
		}

		Node core = this.nodesById.get(CORE_NODE_ID);
		// Counting over nodesById ignores a core replaced by a duplicate id; the check fails when
		// the core id is missing, is not of kind CORE, or another node also has kind CORE.
		long cores = this.nodesById.values().stream().filter(node -> node.getKind() == GreedTreeNodeKind.CORE).count();
		if (core == null || core.getKind() != GreedTreeNodeKind.CORE || cores != 1) {
			this.loadErrors.add("there must be exactly one core node, with the id \"" + CORE_NODE_ID + "\"");
		}
	}

	private void indexClusters() {
		for (Node node : this.nodesById.values()) {
			if (node.center == null) {
				continue;
			}
			Node centre = this.nodesById.get(node.center);
			// A node naming a missing or non-centre node is recorded as an error and kept out of
			// every ring.
			if (centre == null || !centre.getKind().isClusterCentre()) {
				this.loadErrors.add("node \"" + node.id + "\" sits in the ring of \"" + node.center
					+ "\", which is not a Major or Ultimate node");
				continue;
			}
			this.membersByCentre.computeIfAbsent(centre.id, id -> new ArrayList<>()).add(node);
		}
		// This second loop runs after all rings are filled, so each centre's need is compared with
		// its full ring size.
		for (Node node : this.nodesById.values()) {
			int ring = this.getClusterMembers(node.id).size();
			if (node.need != null && node.getKind().isClusterCentre() && node.need > ring) {
				this.loadErrors.add("node \"" + node.id + "\" needs " + node.need + " ring nodes but its ring has " + ring);
			}
		}
	}

	private void indexLinks() {
		for (List<String> link : this.links) {
			// A link is rejected when it is null, does not have exactly two ends, joins a node to
			// itself or names an unindexed id; rejected links stay in links and getLinks, but add
			// no neighbours.
			if (link == null || link.size() != 2 || link.get(0).equals(link.get(1))
				|| !this.nodesById.containsKey(link.get(0)) || !this.nodesById.containsKey(link.get(1))) {
				this.loadErrors.add("the link " + link + " must join two different known nodes");
				continue;
			}
			this.neighboursById.computeIfAbsent(link.get(0), id -> new LinkedHashSet<>()).add(link.get(1));
			this.neighboursById.computeIfAbsent(link.get(1), id -> new LinkedHashSet<>()).add(link.get(0));
		}
	}

	// Entities --------------------------------------------------------------------------------------------------------

	public static class Economy {

		/**
		 * These initial values form the economy that reset and buildIndex fall back to when the
		 * file has none.
		 */
		@Expose
		private int pointsPerTier = 3;
		/**
		 * Per-kind tariffs that getCost uses for nodes without their own cost.
		 */
		@Expose
		private int costMinor = 1;
		@Expose
		private int costMajor = 1;
		@Expose
		private int costUltimate = 3;
		@Expose
		private int freeRespecsPerTier = 1;
		@Expose
		private int respecCoinCost = 50;
		@Expose
		private int respecCoinStep = 50;

		public int getPointsPerTier() {
			return this.pointsPerTier;
		}

		public int getFreeRespecsPerTier() {
			return this.freeRespecsPerTier;
		}

		public int getRespecCoinCost() {
			return this.respecCoinCost;
		}

		public int getRespecCoinStep() {
			return this.respecCoinStep;
		}

	}

	public static class AutoLayout {

		/**
		 * Applies when the file sets autoLayout but gives no spacing.
		 */
		@Expose
		private float spacing = 80.0F;

		/** The distance between two rings of a radial view. */
		public float getSpacing() {
			return this.spacing;
		}

	}

	public static class Tree {

		@Expose
		private String id;
		@Expose
		private String name;
		@Expose
		private TextColor color;

		public String getId() {
			return this.id;
		}

		public String getName() {
			// Without a name the id is shown, so getTreeName still has text for a known tree.
			return this.name != null ? this.name : this.id;
		}

		public int getColorValue() {
			// Trees reached through getTree always have a colour, since indexTrees skips those
			// without one.
			return this.color != null ? this.color.m_131265_() : GOLD_COLOR;
		}

	}

	public static class Node {

		@Expose
		private String id;
		/**
		 * Branch the node belongs to; indexNodes reports an id missing from treesById.
		 */
		@Expose
		@Nullable
		private String tree;
		/**
		 * Two tree ids for a node joining two branches; its colour and name use them instead of
		 * tree.
		 */
		@Expose
		@Nullable
		private List<String> bridge;
		@Expose
		private String kind;
		/**
		 * Id of the centre node whose ring this node sits in.
		 */
		@Expose
		@Nullable
		private String center;
		/**
		 * How many ring nodes a centre needs; getNeed handles absent and out-of-range values.
		 */
		@Expose
		@Nullable
		private Integer need;
		@Expose
		@Nullable
		private Integer cost;
		/**
		 * Used as given; reset derives it from ring radius and angle.
		 */
		@Expose
		private int x;
		@Expose
		private int y;
		@Expose
		private String name;
		@Expose
		private String description;
		@Expose
		private String icon;
		/**
		 * Raw entries as read; only resolvedAttributes, filled during indexing, is exposed.
		 */
		@Expose
		@Nullable
		private List<AttributeValue> attributes;
		@Expose
		private int skillPoints;

		/**
		 * Stays MINOR until resolveKind succeeds, and keeps its earlier value when the kind is
		 * unknown.
		 */
		private GreedTreeNodeKind resolvedKind = GreedTreeNodeKind.MINOR;
		/**
		 * Rebuilt by resolveAttributes on each index, so a reload does not duplicate entries.
		 */
		private final List<VaultGearAttributeInstance<?>> resolvedAttributes = new ArrayList<>();

		public String getId() {
			return this.id;
		}

		public GreedTreeNodeKind getKind() {
			return this.resolvedKind;
		}

		@Nullable
		public String getCentreId() {
			return this.center;
		}

		public boolean isBridge() {
			// An empty bridge list counts as no bridge here, though indexNodes still reports it
			// for not naming two trees.
			return this.bridge != null && !this.bridge.isEmpty();
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		public String getName() {
			return this.name != null ? this.name : this.id;
		}

		public String getDescription() {
			return this.description != null ? this.description : "";
		}

		public ResourceLocation getIconTexture() {
			// Falls back to the node id as the texture name when no icon is given.
			return VaultMod.id("textures/gui/greed-nodes/" + (this.icon != null ? this.icon : this.id) + ".png");
		}

		public List<VaultGearAttributeInstance<?>> getAttributes() {
			return Collections.unmodifiableList(this.resolvedAttributes);
		}

		public int getSkillPoints() {
			return this.skillPoints;
		}

		private void resolveKind(List<String> loadErrors) {
			Optional<GreedTreeNodeKind> kind = GreedTreeNodeKind.fromConfigName(this.kind);
			// An unknown or absent kind is only reported; the node keeps its previous resolved
			// kind.
			if (kind.isEmpty()) {
				loadErrors.add("node \"" + this.id + "\" has the unknown kind \"" + this.kind
					+ "\" (core, minor, major or ultimate)");
				return;
			}
			this.resolvedKind = kind.get();
		}

		private void resolveAttributes(List<String> loadErrors) {
			this.resolvedAttributes.clear();
			if (this.attributes == null) {
				return;
			}
			for (AttributeValue entry : this.attributes) {
				VaultGearAttribute<?> attribute =
					entry.attribute == null ? null : VaultGearAttributeRegistry.getAttribute(entry.attribute);
				if (attribute == null) {
					loadErrors.add("node \"" + this.id + "\" uses the unknown attribute \"" + entry.attribute + "\"");
					continue;
				}
				// A JSON object is read as NBT and decoded by the attribute's own type; strings,
				// arrays and JSON null are rejected below.
				if (entry.value instanceof JsonObject nbt) {
					this.addStructuredAttribute(attribute, nbt, loadErrors);
					continue;
				}
				if (!(entry.value instanceof JsonPrimitive primitive) || primitive.isString()) {
					loadErrors.add("node \"" + this.id + "\" needs a number, true/false or an object as the value of \""
						+ entry.attribute + "\"");
					continue;
				}
				// Booleans and numbers are passed on unchanged, so the cast and the write decide
				// whether the attribute's type accepts them.
				Object value =
					primitive.isBoolean() ? primitive.getAsBoolean() : primitive.getAsNumber();
				try {
					VaultGearAttributeInstance<?> instance = VaultGearAttributeInstance.cast(attribute, value);
					writeValueAsNbt(instance); // writing the value checks that it fits the attribute's type
					this.resolvedAttributes.add(instance);
				} catch (ClassCastException e) {
					loadErrors.add("node \"" + this.id + "\" has a value of the wrong type for \"" + entry.attribute + "\"");
				}
			}
		}

		private <T> void addStructuredAttribute(VaultGearAttribute<T> attribute, JsonObject json, List<String> loadErrors) {
			try {
				// orElseThrow turns an unreadable object into NoSuchElementException, which the
				// RuntimeException catch reports like any decoding failure.
				Tag nbt = Adapters.GENERIC_NBT.readJson(json).orElseThrow();
				VaultGearAttributeInstance<T> instance = new VaultGearAttributeInstance<>(attribute, attribute.getType().nbtRead(nbt));
				writeValueAsNbt(instance); // writing the value checks that it can be written back
				this.resolvedAttributes.add(instance);
			} catch (RuntimeException e) {
				loadErrors.add("node \"" + this.id + "\" has an object value that doesn't fit \""
					+ attribute.getRegistryName() + "\" (" + e + ")");
			}
		}

		private static <T> void writeValueAsNbt(VaultGearAttributeInstance<T> instance) {
			// The written NBT is discarded; only an exception from a mismatched value matters.
			instance.getAttribute().getType().nbtWrite(instance.getValue());
		}

	}

	public static class AttributeValue {

		@Expose
		private ResourceLocation attribute;
		@Expose
		private JsonElement value;

	}

}
