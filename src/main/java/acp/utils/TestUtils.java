/*
 * Builds random test data and connected local socket pairs. createRandomMessage picks a random
 * message type, a transaction id and up to maxAvpCount AVPs from createRandomAvp. Each AVP gets a
 * random type and a zero-filled value of even length. createSocketPair connects a client to a
 * temporary server socket on the local host, returns the client and accepted ends in that order,
 * and always closes the server socket.
 */
package acp.utils;

import acp.server.Avp;
import acp.server.AvpType;
import acp.server.Message;
import acp.server.MessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Random;

public class TestUtils
{
    public static Message createRandomMessage(int maxAvpCount, int maxAvpSize, Random random)
    {
        Message message = new Message();

        MessageType messageType = ArrayUtils.getRandomElement(MessageType.values(), random);
        message.setMessageType(messageType);

        // Keeps the id within 24 bits, from 0 to 0xFFFFFF.
        int connectionTransactionId = random.nextInt(0x1000000);
        message.setConnectionTransactionId(connectionTransactionId);

        // The count runs from 0 to maxAvpCount inclusive, so a message with no AVPs can occur.
        int avpCount = random.nextInt(maxAvpCount + 1);
        for (int avpIndex = 0; avpIndex < avpCount; avpIndex++)
        {
            Avp avp = createRandomAvp(maxAvpSize, random);
            message.addAvp(avp);
        }
        return message;
    }

    public static Avp createRandomAvp(int maxAvpSize, Random random)
    {
        Avp avp = new Avp();
        AvpType type = ArrayUtils.getRandomElement(AvpType.values(), random);
        avp.setType(type);

        // Clearing bit 0 makes the size even. A draw of 7 gives 6, so with maxAvpSize 1 the value
        // is always empty.
        int avpSize = random.nextInt(maxAvpSize + 1) & (~1);
        byte[] avpValue = new byte[avpSize];
        avp.setValue(avpValue);
        return avp;
    }

    public static final Socket[] createSocketPair(int port) throws IOException
    {
        ServerSocket serverSocket = null;
        Socket[] clientSockets = new Socket[2];

        try
        {
            serverSocket = new ServerSocket();

            SocketAddress serverAddress = new InetSocketAddress(InetAddress.getLocalHost(), port);
            serverSocket.bind(serverAddress);

            clientSockets[0] = new Socket();
            // Connecting before accept works because the pending connection waits in the server
            // socket's backlog.
            clientSockets[0].connect(serverAddress);

            clientSockets[1] = serverSocket.accept();
        }
        catch (Throwable ex)
        {
            // On any failure, each socket already opened is closed and the error is rethrown
            // unchecked.
            for (Socket clientSocket : clientSockets)
            {
                if (clientSocket != null)
                    clientSocket.close();
            }
            throw new RuntimeException(ex);
        }
        finally
        {
            if (serverSocket != null)
                serverSocket.close();
        }

        return clientSockets;
    }
}
