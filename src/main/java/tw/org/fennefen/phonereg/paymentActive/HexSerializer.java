/*
 * Turns a Serializable object into a string of the letters 'a' to 'p' and back again. serialize
 * writes the object with Java serialization and encodes each byte as two letters. deserialize
 * decodes the letters and reads the object back. null and the empty string map to each other.
 */
package tw.org.fennefen.phonereg.paymentActive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HexSerializer {

    /*
     * deserialize an object from a string produced by serialize
     */

    public static Object deserialize(String str) throws Exception {

        if ((str == null) || (str.length() == 0)) {

            return null;
        }

        try

        {
            ByteArrayInputStream obstream = new ByteArrayInputStream(decodeBytes(str));

            ObjectInputStream stream = new ObjectInputStream(obstream);

            return stream.readObject();
        }

        catch (Exception e)

        {

            // Any failure, such as corrupt data or an unknown class, is rethrown as a plain
            // Exception that carries only the original message.
            throw new Exception("Deserialization error: " + e.getMessage());
        }
    }

    /*
     * serialize an object to a letter-encoded string
     */

    public static String serialize(Serializable object) throws Exception {

        if (object == null) {

            return "";
        }

        try

        {
            ByteArrayOutputStream obstream = new ByteArrayOutputStream();

            ObjectOutputStream stream = new ObjectOutputStream(obstream);

            stream.writeObject(object);
            // Closing flushes the object stream's buffer, so toByteArray below holds every written
            // byte.
            stream.close();

            return encodeBytes(obstream.toByteArray());

        }

        catch (Exception e)

        {

            throw new Exception("Serialization error: " + e.getMessage());
        }
    }

    /*
     * encode each byte as two letters 'a'..'p', high nibble first
     */

    public static String encodeBytes(byte[] data) {

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {

            // The shift keeps the sign bits and the 0xF mask leaves only the high nibble, so byte
            // 0x3C appends 'd' then 'm', and -1 appends "pp".
            buf.append((char) (((data[i] >> 4) & 0xF) + ((int) 'a')));
            buf.append((char) (((data[i]) & 0xF) + ((int) 'a')));
        }

        return buf.toString();
    }

    /*
     * decode bytes from pairs of letters 'a'..'p'
     */

    public static byte[] decodeBytes(String hex) {

        // Expects an even-length string of 'a'..'p' only, and each pair rebuilds one byte.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < hex.length(); i += 2) {

            char c = hex.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);

            c = hex.charAt(i + 1);
            // The compound add narrows back to byte, so for "pp" 0xF0 (-16) plus 15 gives -1.
            bytes[i / 2] += (c - 'a');
        }

        return bytes;
    }
}
//HexSerializer
