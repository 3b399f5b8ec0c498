/*
 * Turns a Serializable object into a string by Java serialization followed by toHex, and turns it
 * back by fromHex followed by readObject. serialize gives "" for null, and deserialize gives null
 * for null or "". Any other failure is rethrown as a plain Exception carrying only the original
 * message.
 */
package tw.org.fennefen.phonereg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer {
    
    public static Object deserialize(String strRepresentation) throws Exception {
        
        if (strRepresentation == null || strRepresentation.length() == 0) return null;
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(fromHex(strRepresentation));
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception ex) {
            throw new Exception("Deserialization error: " + ex.getMessage());
        }
    }

    public static String serialize(Serializable object) throws Exception {
        
        if (object == null) return "";
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
            return toHex(baos.toByteArray());
        } catch (Exception ex) {
            throw new Exception("Serialization error: " + ex.getMessage());
        }
    }

    // Encodes each nibble as a letter from 'a' to 'p'
    public static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            // The & 0xf masks off the sign extension from >>, so byte 0xFF gives "pp" and 0x3C
            // gives "dm".
            sb.append((char) ((buffer[i] >> 4 & 0xf) + 'a'));
            sb.append((char) ((buffer[i] & 0xf) + 'a'));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        // Expects the even-length 'a' to 'p' text that toHex produces; with an odd length,
        // charAt(i + 1) throws.
        byte[] result = new byte[hex.length() / 2];
        
        for (int i = 0; i < hex.length(); i = i + 2) {
            // The shifted high nibble can make the byte negative, and adding the low nibble
            // restores the bits: "pp" gives -16 + 15 = -1, which is 0xFF.
            result[i / 2] = (byte)((byte)(hex.charAt(i) - 'a') << 4);
            result[i / 2] += (byte)(hex.charAt(i + 1) - 'a');
        }
        return result;
    }
}
