/*
 * Ties a connection to a map from the transaction IDs used on that connection to the node's own
 * transaction IDs. Incoming transactions keep the ID the peer chose, while outgoing ones get a
 * fresh ID from the 24-bit range 0 to 0xFFFFFF.
 */
package acp.server;

import java.util.Collection;

public class ConnectionRecord {

	private final IConnection connection;
	private final IdMap<Integer> transactionMap;

	public ConnectionRecord(IConnection connection) {
		this.connection = connection;
		transactionMap = new IdMap<Integer>(0, 0xFFFFFF); // Dolny limit 0.
	}

	public IConnection getConnection() {
		return connection;
	}

	public void addIngoingTransaction(int connectionTransactionId,
			int nodeTransactionId) {

		transactionMap.addValueWithId(connectionTransactionId, nodeTransactionId);

	}

	public int addOutgoingTransaction(int nodeTransactionId) {
		return transactionMap.addValue(nodeTransactionId);
	}

	/**
	 * For an unknown ID the map returns null, which throws NullPointerException when it is unboxed
	 * to int, so check containsTransaction first.
	 */
	public int getNodeTransactionId(int connectionTransactionId) {
		return transactionMap.getValue(connectionTransactionId);
	}

	public boolean containsTransaction(int connectionTransactionId) {
		return transactionMap.containsId(connectionTransactionId);
	}

	public void removeTransaction(int connectionTransactionId) {
		transactionMap.popValue(connectionTransactionId);

	}

	public Collection<Integer> getNodeTransactionIds() {
		return transactionMap.getValues();
	}
}
