/*
 * Holds a text message's payload and address in mutable fields. The timestamp is fixed in
 * milliseconds at construction, and each call wraps it in a new Date.
 */
package sydario;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl implements TextMessage{

	
    protected String data;

    protected String url;

    protected long timeStamp;
	
	/**
	 * Both arguments may be null; the connection's newMessage passes null for both.
	 */
	public TextMessageImpl(String url, String data) {
        super();
        this.data = data;
        this.url = url;
        this.timeStamp = System.currentTimeMillis();
    }

	public String getPayloadText() {
		return data;
	}

	public void setPayloadText(String data) {
		this.data = data;
	}

	public String getAddress() {
		return url;
	}

	public void setAddress(String url) {
		this.url = url;
	}

	public Date getTimestamp() {
		return new Date(timeStamp);
	}
	
	

}
