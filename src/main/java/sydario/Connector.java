// Stand-in for the handset's premium-SMS billing gateway: it refuses every connection, so every purchase stays unpaid.
package sydario;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {

    /**
     * This always throws, so callers never get a Connection and must treat IOException as the only
     * outcome.
     */
    public static Connection open(String url) throws IOException {
        throw new IOException("SMS gateway not available");
    }
}
