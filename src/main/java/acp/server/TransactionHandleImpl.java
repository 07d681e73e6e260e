/*
 * Lets the owner of a transaction send messages on it. sendMessage reaches the Server through the
 * ServerHandleImpl and tags each message with this handle's node transaction id.
 */
package acp.server;

public class TransactionHandleImpl implements ITransactionHandle
{
    private ServerHandleImpl serverHandle;
    private int nodeTransactionId;
    
    public TransactionHandleImpl(ServerHandleImpl serverHandle, int nodeTransactionId)
    {
        this.serverHandle = serverHandle;
        this.nodeTransactionId = nodeTransactionId;
    }
    
    @Override
    public IServerHandle getServerHandle()
    {
        return serverHandle;
    }

    @Override
    public void sendMessage(Message message)
    {
        Server server = serverHandle.getServer();
        server.sendMessage(nodeTransactionId, -1, message);
    }

    public int getNodeTransactionId()
    {
        return nodeTransactionId;
    }
}
