/*
 * Identifies a transaction by the connection it runs on and the id it has on that connection. Both
 * values are fixed at construction.
 */
package acp.server;

/*
 * Represents reference to a transaction on the server.
 */
public class TransactionReference
{
    private final int connectionId;
    private final int connectionTransactionId;

    public TransactionReference(int connectionId, int connectionTransactionId)
    {
        this.connectionId = connectionId;
        this.connectionTransactionId = connectionTransactionId;
    }

    public int getConnectionId()
    {
        return connectionId;
    }

    public int getConnectionTransactionId()
    {
        return connectionTransactionId;
    }
}
