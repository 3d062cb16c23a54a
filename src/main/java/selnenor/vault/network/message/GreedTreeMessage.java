/*
 * Syncs a GreedTree and a greed coin count to the client. encode packs the tree bit by bit into an
 * ArrayBitBuffer and sends it as a long array. decode rebuilds it into a fresh GreedTree before
 * reading the remaining fields. The handler then passes the whole message to
 * ClientGreedTreeData.updateTree on the work queue, and the getters expose the decoded values.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.GreedTree;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class GreedTreeMessage
{
	private final GreedTree tree;
	private final int greedCoinCount;
	/** True when this sync answers an explicit request from the client. */
	private final boolean answersRequest;

	public GreedTreeMessage(GreedTree tree, int greedCoinCount, boolean answersRequest)
	{
		this.tree = tree;
		this.greedCoinCount = greedCoinCount;
		this.answersRequest = answersRequest;
	}

	public boolean answersRequest()
	{
		return this.answersRequest;
	}

	public GreedTree getTree()
	{
		return this.tree;
	}

	public int getGreedCoinCount()
	{
		return this.greedCoinCount;
	}

	public static void encode(GreedTreeMessage message, FriendlyByteBuf buffer)
	{
		// writeBits and readBits must agree on the bit layout, since the receiver gets only the
		// packed longs with no field boundaries.
		ArrayBitBuffer bits = ArrayBitBuffer.empty();

		message.tree.writeBits(bits);

		// The long array goes first; decode must read it before the coin count and the flag.
		buffer.m_130091_(bits.toLongArray());
		buffer.m_130130_(message.greedCoinCount);
		buffer.writeBoolean(message.answersRequest);
	}

	public static GreedTreeMessage decode(FriendlyByteBuf buffer)
	{
		// The tree reads from the unpacked array, not from the network buffer, so readBits cannot
		// consume the coin count and flag that follow.
		BitBuffer buf = ArrayBitBuffer.backing(buffer.m_178381_(), 0);

		GreedTree tree = new GreedTree();
		tree.readBits(buf);

		return new GreedTreeMessage(tree, buffer.m_130242_(), buffer.readBoolean());
	}

	public static void handle(GreedTreeMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// The whole message, answersRequest included, goes to updateTree once the queued work
		// runs.
		context.enqueueWork(() -> ClientGreedTreeData.updateTree(message));
		context.setPacketHandled(true);
	}
}
