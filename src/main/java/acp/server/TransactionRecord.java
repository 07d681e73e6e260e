/*
 * Holds the server-side state of one transaction: its node transaction id, its handle, the time of
 * its last activity, a lock flag, and references to the transaction on the initiator and recipient
 * connections. getTransactionInfo and getTransactionReferences build new snapshots from whichever
 * references are set and skip null ones. The lock flag is not reentrant, so lock and unlock must
 * alternate, and each one throws when called out of turn.
 */
package acp.server;

import acp.control.TransactionInfo;

import java.util.LinkedList;
import java.util.List;

public class TransactionRecord
{
    /**
     * Marks a record whose node id has not been assigned yet. The value lies outside the MIN to
     * MAX range, so it cannot equal an id within that range.
     */
    public static final int    NONE_NODE_TRANSACTION_ID = -1;

    public static final int    MIN_NODE_TRANSACTION_ID = 0;

    public static final int    MAX_NODE_TRANSACTION_ID = Integer.MAX_VALUE;

    private TransactionHandleImpl handle;
    private boolean locked = false;
    /**
     * Stays 0 until setLastActivityTime is called, and the unit is whatever the caller passes.
     */
    private long lastActivityTime = 0;
    private int nodeTransactionId = NONE_NODE_TRANSACTION_ID;

    private TransactionReference initiatorTransactionReference = null;
    private TransactionReference recipientTransactionReference = null;

    /**
     * Throws instead of waiting when the record is already locked, so it flags exclusive use
     * rather than blocking for it.
     */
    public void lock()
    {
        if (locked)
            throw new RuntimeException("Transaction is already locked");

        locked = true;
    }

    public void unlock()
    {
        if (!locked)
            throw new RuntimeException("Transaction is not locked");

        locked = false;
    }

    public long  getLastActivityTime()
    {
        return lastActivityTime;
    }

    public void setLastActivityTime(long time)
    {
        this.lastActivityTime = time;
    }

    public ITransactionHandle getHandle()
    {
        return handle;
    }

    public void setTransactionHandle(TransactionHandleImpl handle)
    {
        this.handle = handle;
    }
    
    public TransactionInfo getTransactionInfo()
    {
        // When a reference is null, its connection fields keep whatever TransactionInfo starts
        // with.
        TransactionInfo info = new TransactionInfo();
        info.setNodeTransactionId(nodeTransactionId);
        if (initiatorTransactionReference != null)
        {
            info.setInitiatorConnectionId(initiatorTransactionReference.getConnectionId());
            info.setInitiatorConnectionTransactionId(initiatorTransactionReference.getConnectionTransactionId());
        }
        if (recipientTransactionReference != null)
        {
            info.setRecipientConnectionId(recipientTransactionReference.getConnectionId());
            info.setRecipientConnectionTransactionId(recipientTransactionReference.getConnectionTransactionId());
        }
        return info;
    }

    public TransactionReference getInitiatorTransactionReference()
    {
        return initiatorTransactionReference;
    }

    public void setInitiatorTransactionReference(TransactionReference initiatorTransactionReference)
    {
        this.initiatorTransactionReference = initiatorTransactionReference;
    }

    public TransactionReference getRecipientTransactionReference()
    {
        return recipientTransactionReference;
    }

    public void setRecipientTransactionReference(TransactionReference recipientTransactionReference)
    {
        this.recipientTransactionReference = recipientTransactionReference;
    }
    
    public Iterable<TransactionReference> getTransactionReferences()
    {
        // Each call returns a new list with zero, one or two entries, with the initiator first,
        // and changes to that list do not reach the record.
        List<TransactionReference> references = new LinkedList<>();
        if (initiatorTransactionReference != null)
            references.add(initiatorTransactionReference);
        if (recipientTransactionReference != null)
            references.add(recipientTransactionReference);
        return references;
    }

    public int getNodeTransactionId()
    {
        return nodeTransactionId;
    }

    public void setNodeTransactionId(int nodeTransactionId)
    {
        this.nodeTransactionId = nodeTransactionId;
    }
    
}
