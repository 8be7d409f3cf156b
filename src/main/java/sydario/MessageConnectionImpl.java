/*
 * Simulates a send-only message connection. newMessage builds text or binary message objects and
 * can set their address. send checks for null, prints progress lines and pauses for TIMER_LENGTH
 * milliseconds, with no transmission in between. receive always throws.
 */
package sydario;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class MessageConnectionImpl implements MessageConnection{

	  private final String type;    
	  private  MessageListener listener;  
	  private static final long TIMER_LENGTH = 500;              //发送短信时等待的时间（毫秒）
	  
    public MessageConnectionImpl(String type) {
        this.type = type;
        listener = null;
   }
    /**
     * Only the exact lowercase strings "text" and "binary" give a message; any other type,
     * including null, returns null.
     */
    public Message newMessage(String type) {
         if ("text".equals(type)) {
             return new TextMessageImpl(null,null);
         }

         if ("binary".equals(type)) {
            return new BinaryMessageImpl(null,null);
         }

         return null;
   }
	public void send(Message msg) throws IOException,
	InterruptedIOException {
		if(msg == null) {
			throw new IllegalArgumentException("parameter can not be null");
		}
	
		System.out.println("开始发送短信,请等待500毫秒...");
		try {
			// An interrupted sleep is caught and ignored, so send still prints the completion line
			// and returns normally.
			Thread.sleep(TIMER_LENGTH);
		} catch(InterruptedException ex) { }
		
		System.out.println("发送完毕，请查看模拟器所显示的结果");
		
	}

	
	public void close() throws IOException {

	}

    /**
     * For an unknown type, the null result is returned without setting an address.
     */
    public Message newMessage(String type, String address) {
        Message msg = newMessage(type);
        if (msg != null) {
            msg.setAddress(address);
        }
        return msg;
    }

    /**
     * Every message counts as one segment, whatever its payload size.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    // Send-only connection.
    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("receive not supported");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

}
