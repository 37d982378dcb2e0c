package proto;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Collections;
import org.junit.Test;

public class PayloadTest {

  @Test
  public void writtenBytesFillTheComputedSize() throws Exception {
    Payload p = new Payload();
    p.label = "é" + "x".repeat(130);
    Item unknown = new Item();
    unknown.unknownFields = Collections.singletonList(ByteBuffer.wrap(new byte[] {8, 1}));
    p.items = new Item[] {new Item(), null, unknown};
    int size = p.getSerializedSize();
    assertEquals(3 + 132 + 2 + 4, size);
    byte[] out = new byte[size];
    p.writeTo(new MessageWriter(out));
    assertArrayEquals(new byte[] {0x0A, (byte) 0x84, 1}, java.util.Arrays.copyOf(out, 3));
    assertArrayEquals(new byte[] {0x12, 0, 0x12, 2, 8, 1}, java.util.Arrays.copyOfRange(out, size - 6, size));
    try {
      p.writeTo(new MessageWriter(new byte[size - 1]));
      fail();
    } catch (MessageWriter.WriteException expected) {
    }
    assertEquals(0, new Payload().getSerializedSize());
  }
}
