/*
 * Stand-in for the SMS billing SDK's connector javay.microedition.io.Connector, which no registry
 * serves. open("sms://NUMBER") gives a javax.wireless.messaging.MessageConnection whose newMessage
 * makes a TextMessage and whose send throws an IOException: billing answers unpaid. Only a test's
 * own code may set sendPasses to true; no property, setting, file, key or start option sets it.
 */
package javay.microedition.io;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class Connector
{
    /** False: every send fails (unpaid). Tests alone set it to true to make sends pass. */
    public static boolean sendPasses = false;
    /** The address and text of the last send tried, paid or not (for tests). */
    public static String lastAddress = null;
    public static String lastText = null;

    private Connector()
    {
    }

    public static Connection open(String name) throws IOException
    {
        if (name == null || !name.startsWith("sms://") || name.length() <= 6)
        {
            throw new ConnectionNotFoundException(name);
        }
        return new SmsConnection(name);
    }

    private static final class SmsConnection implements MessageConnection
    {
        private final String address;
        private boolean closed = false;

        SmsConnection(String address)
        {
            this.address = address;
        }

        public Message newMessage(String type)
        {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to)
        {
            if (!TEXT_MESSAGE.equals(type))
            {
                throw new IllegalArgumentException(type);
            }
            SmsText msg = new SmsText();
            msg.setAddress(to);
            return msg;
        }

        /**
         * Always 1 in this stub, whatever the text length; a WMA MessageConnection counts the
         * segments the message would need.
         */
        public int numberOfSegments(Message msg)
        {
            return 1;
        }

        /**
         * A WMA MessageConnection blocks here until a message arrives; this stub always throws
         * instead.
         */
        public Message receive() throws IOException
        {
            throw new IOException("receiving is not supported");
        }

        public void send(Message msg) throws IOException
        {
            if (closed)
            {
                throw new IOException("connection closed");
            }
            lastAddress = msg.getAddress();
            lastText = (msg instanceof TextMessage) ? ((TextMessage) msg).getPayloadText() : null;
            if (!sendPasses)
            {
                throw new IOException("billing answered unpaid");
            }
        }

        public void setMessageListener(MessageListener listener) throws IOException
        {
            throw new IOException("receiving is not supported");
        }

        public void close()
        {
            closed = true;
        }
    }

    private static final class SmsText implements TextMessage
    {
        private String address;
        private String text;

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String addr)
        {
            address = addr;
        }

        public Date getTimestamp()
        {
            return null;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
