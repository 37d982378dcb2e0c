/*
 * readBytes drains a stream into a byte array and closes it; concat joins two arrays.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StreamUtils {
   public static byte[]  readBytes(InputStream inputStream) throws IOException {
       byte[] buf = new byte[ 1024];
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       // read may fill less than the buffer, so only the count it returns is copied. -1 marks end
       // of stream.
       int result = inputStream.read(buf);
       while (result != -1) {
           bos.write(buf, 0, result);
           result = inputStream.read(buf);
       }
       bos.close();
       // The caller's stream is closed here, so it cannot be used after this call.
       inputStream.close();
       return bos.toByteArray();
   }

   /** The bytes of first followed by those of second. */
   public static byte[] concat(byte[] first, byte[] second) {
       byte[] all = Arrays.copyOf(first, first.length + second.length);
       System.arraycopy(second, 0, all, first.length, second.length);
       return all;
   }

}
