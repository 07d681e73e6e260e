/*
 * What the transaction info property shows of one transaction: its node ID and, for each side it
 * has, the connection and the ID the transaction has there; a side it lacks stays -1.
 */
package acp.control;

public class TransactionInfo {

	private int nodeTransactionId = -1;
	private int initiatorConnectionId = -1;
	private int initiatorConnectionTransactionId = -1;
	private int recipientConnectionId = -1;
	private int recipientConnectionTransactionId = -1;

	public void setNodeTransactionId(int nodeTransactionId) {
		this.nodeTransactionId = nodeTransactionId;
	}

	public void setInitiatorConnectionId(int initiatorConnectionId) {
		this.initiatorConnectionId = initiatorConnectionId;
	}

	public void setInitiatorConnectionTransactionId(int initiatorConnectionTransactionId) {
		this.initiatorConnectionTransactionId = initiatorConnectionTransactionId;
	}

	public void setRecipientConnectionId(int recipientConnectionId) {
		this.recipientConnectionId = recipientConnectionId;
	}

	public void setRecipientConnectionTransactionId(int recipientConnectionTransactionId) {
		this.recipientConnectionTransactionId = recipientConnectionTransactionId;
	}

	@Override
	public String toString() {
		return nodeTransactionId + ": initiator " + initiatorConnectionId + "/" + initiatorConnectionTransactionId
				+ ", recipient " + recipientConnectionId + "/" + recipientConnectionTransactionId;
	}
}
