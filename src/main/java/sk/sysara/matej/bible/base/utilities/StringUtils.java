/*
 * Static conversions between values and strings. Boolean arrays are written as 't', 'f' and, for
 * Boolean, 'n' tokens joined by ';', and the two stringTo...Array methods read that format back.
 * Serializable objects round-trip through Java serialization and Android Base64 text. Byte arrays
 * become lowercase two-digit hex. The boolean-array, stringToObject and hex helpers return null
 * for null input.
 */
package sk.sysara.matej.bible.base.utilities;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StringUtils {

    /**
     * Returns the array as a string
     * @param array an array.
     * @param separator separator of elements
     * @param prefix prefix of string element
     * @param suffix suffix of string element
     * @return the array as a string
     */
    public static <T> String arrayToString(T[] array, String separator, String prefix, String suffix) {
        // Each item becomes prefix+item+suffix+separator and the last separator is trimmed;
        // ["a","b"] with ",", "<", ">" gives "<a>,<b>", and an empty array gives "".
        StringBuilder builder = new StringBuilder();

        for(T item : array) {
            builder.append(prefix).append(item).append(suffix).append(separator);
        }
        if (builder.length() > separator.length()) {
            builder.delete(builder.length() - separator.length(), builder.length());
        }
        return builder.toString();
    }

    public static String booleanArrayToString(boolean[] array) {
        if(array == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        for(boolean item : array) {
            // [true, false] is written as "t;f".
            builder.append(item?"t":"f").append(";");
        }
        //dlzka prazdneho je 0 ale ak neprazdny tak minimalne 2 su
        if (builder.length() > 1) {
            //odstrani poslednu bodkociarku
            builder.deleteCharAt(builder.length()- 1);
        }
        return builder.toString();
    }

    public static String booleanArrayToString(Boolean[] array) {
        if(array == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        for(Boolean item : array) {
            // A null item is written as "n", so [true, null] gives "t;n".
            builder.append(item==null?"n":item?"t":"f").append(";");
        }
        //dlzka prazdneho je 0 ale ak neprazdny tak minimalne 2 su
        if (builder.length() > 1) {
            //odstrani poslednu bodkociarku
            builder.deleteCharAt(builder.length()- 1);
        }
        return builder.toString();
    }

    public static boolean[] stringToPrimitiveBooleanArray(String value) {
        if(value == null) {
            return null;
        }
        // Any token other than "t" becomes false. An empty string yields an empty array.
        String[] split = value.split(";");
        // The isEmpty check is needed because "".split(";") returns one empty token; split also
        // drops trailing empty tokens, so "t;f;" gives two values.
        int len = value.isEmpty() ? 0 : split.length;
        boolean[] bools = new boolean[len];
        for(int i = 0; i < len; i++){
            bools[i] = "t".equals(split[i]);
        }
        return bools;
    }

    public static Boolean[] stringToBooleanArray(String value) {
        if(value == null) {
            return null;
        }
        String[] split = value.split(";");
        int len = value.isEmpty() ? 0 : split.length;
        Boolean[] bools = new Boolean[len];
        for(int i = 0; i < len; i++){
            // "n" and any other unknown token read back as null, which reverses the Boolean
            // writer.
            bools[i] = "t".equals(split[i]) ? Boolean.TRUE : ("f".equals(split[i]) ? Boolean.FALSE : null);
        }
        return bools;
    }

    public static Object stringToObject(String string) throws IOException, ClassNotFoundException {
        if(string == null) {
            return null;
        }
        Object value = null;
        ObjectInputStream objectIn = null;
        try
        {
            // Reverses objectToString by decoding the Base64 text and reading it back with Java
            // deserialization; decoding and class errors propagate once finally has closed the
            // stream.
            byte[] data = Base64.decode(string, Base64.DEFAULT);
            objectIn = new ObjectInputStream(new ByteArrayInputStream(data));

            value = objectIn.readObject();
        }
        finally
        {
            if(objectIn != null){
                objectIn.close();
            }
        }
        return  value;
    }

    public static String objectToString(Serializable value) throws IOException {
        ObjectOutputStream objectOut = null;
        ByteArrayOutputStream bout;
        try
        {
            bout = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(bout);
            objectOut.writeObject(value);
        }
        finally
        {
            if(objectOut != null){
                objectOut.close();
            }
        }
        // bout is read only after close, because closing the ObjectOutputStream flushes its
        // buffered bytes into it.
        byte[] data = bout.toByteArray();
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String bytesToHexString(byte[] bytes) {
        if(bytes == null) return null;
        StringBuilder stringBuffer = new StringBuilder();
        for(int i = 0; i < bytes.length; i++){
            // & 0xFF maps a signed byte to 0–255, so -1 prints "ff" and not "ffffffff"; 10 gives
            // "a", which is padded below to "0a".
            String k = Integer.toHexString(bytes[i] & 0xFF);
            if(k.length() == 1){ //pad to two hex digits
                stringBuffer.append('0');
            }
            stringBuffer.append(k);
        }
        return stringBuffer.toString();
    }
}
