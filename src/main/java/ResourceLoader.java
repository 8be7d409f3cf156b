import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

// Reads a whole resource file as UTF-8 text.
public class ResourceLoader {

    // The text without BOM and '\r', or "" when the resource is missing or unreadable.
    static String readText(String path) {
        DataInputStream dis = SpriteRenderer.openResource(path);
        if (dis == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The loop stops when read returns -1 at end of stream.
            while ((n = dis.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The text is decoded before filtering, so multi-byte characters are never split.
            String s = new String(out.toByteArray(), "UTF-8");
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // CR is dropped, so CRLF becomes LF. A BOM is removed only at index 0.
                if (c != '\r' && !(i == 0 && c == '\uFEFF')) {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // On any read or decode error the result is "", and the stream is still closed in
            // finally.
            return "";
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }
}
