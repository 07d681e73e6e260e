/*
 * Frames messages over a pair of byte streams that subclasses provide. inputMessageLoop reads one
 * packaged block per message, decodes it into a Message and passes it to the connection handler.
 * outputMessageLoop takes each outgoing message and writes it into its own block. Both loops run
 * while the state is DISPATCHING and end on the first stream error that escapes. Each packager
 * exists only while its loop runs.
 */
package acp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection extends ConnectionImpl
{
    protected InputStream inputStream;
    protected OutputStream outputStream;

    private InputStreamPackager inputPackager;
    private OutputStreamPackager outputPackager;

    private void receiveMessage() throws IOException
    {
        InputStream blockStream = inputPackager.openBlock();
        // Decoding and handler failures are printed rather than thrown, so closeBlock still runs
        // and the loop goes on to the next block.
        try
        {
            Message message = new Message();
            message.readFromStream(blockStream);

            IConnectionHandler handler = getConnectionHandler();
            handler.processMessage(this, message);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        // closeBlock returns false when reading stopped before the end of the block, and this case
        // is only reported.
        if (!inputPackager.closeBlock())
        {
            System.err.println("Not all bytes of the message was read");
        }
    }

    @Override
    protected void inputMessageLoop()
    {
        inputPackager = new InputStreamPackager(inputStream);

        try
        {
            while (getState() == State.DISPATCHING)
                receiveMessage();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        inputPackager = null;
    }

    private void sendMessage() throws IOException, InterruptedException
    {
        // An InterruptedException from getOutputMessage is not caught here, so it ends
        // outputMessageLoop.
        Message message = getOutputMessage();

        OutputStream blockStream = outputPackager.openBlock();
        try
        {
            message.writeToStream(blockStream);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        // closeBlock runs even after a write failure, because that failure is printed and not
        // rethrown.
        outputPackager.closeBlock();
    }

    @Override
    protected void outputMessageLoop()
    {
        outputPackager = new OutputStreamPackager(outputStream);

        try
        {
            while (getState() == State.DISPATCHING)
                sendMessage();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        outputPackager = null;
    }
}
