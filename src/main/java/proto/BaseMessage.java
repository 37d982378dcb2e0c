package proto;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base of the message classes. A subclass writes its own fields in writeTo and counts them in
 * computeSerializedSize, then calls super, which adds the unknown fields.
 */
public abstract class BaseMessage<M extends BaseMessage<M>> {

  /**
   * Fields this message does not know, each kept as its encoded bytes (tag included) and written
   * back unchanged after the known fields. Null when there are none.
   */
  protected List<ByteBuffer> unknownFields;

  /**
   * The size last computed by getSerializedSize, or -1 when not computed yet.
   */
  protected int cachedSize = -1;

  /**
   * Computes the encoded size of this message and keeps it in cachedSize.
   */
  public int getSerializedSize() {
    int size = computeSerializedSize();
    cachedSize = size;
    return size;
  }

  /**
   * Returns the encoded size of the unknown fields; subclasses add their own fields.
   */
  protected int computeSerializedSize() {
    int size = 0;
    if (unknownFields != null) {
      for (ByteBuffer field : unknownFields) {
        size += field.remaining();
      }
    }
    return size;
  }

  /**
   * Writes the unknown fields; subclasses write their own fields first.
   */
  public void writeTo(MessageWriter output) throws MessageWriter.WriteException {
    if (unknownFields != null) {
      for (ByteBuffer field : unknownFields) {
        output.writeRawBytes(field);
      }
    }
  }
}
