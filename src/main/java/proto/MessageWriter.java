package proto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes message fields in the protobuf wire format into a fixed byte buffer. Size the buffer
 * with the message's getSerializedSize.
 */
public final class MessageWriter {

  private static final int TAG_TYPE_BITS = 3;
  private static final int WIRETYPE_LENGTH_DELIMITED = 2;

  private final byte[] buffer;
  private final int limit;
  private int position;

  public MessageWriter(byte[] buffer) {
    this.buffer = buffer;
    this.position = 0;
    this.limit = buffer.length;
  }

  /**
   * Thrown when a write does not fit into the rest of the buffer.
   */
  public static class WriteException extends IOException {
    WriteException(int position, int limit) {
      super("Out of space: position " + position + ", limit " + limit);
    }
  }

  /**
   * Writes a string field: tag, byte length, UTF-8 bytes.
   */
  public void writeString(int field, String value) throws WriteException {
    writeTag(field, WIRETYPE_LENGTH_DELIMITED);
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeRawVarint32(bytes.length);
    writeRawBytes(bytes, 0, bytes.length);
  }

  /**
   * Writes a message field: tag, the message's size, the message.
   */
  public void writeMessage(int field, BaseMessage<?> value) throws WriteException {
    writeTag(field, WIRETYPE_LENGTH_DELIMITED);
    writeRawVarint32(value.getSerializedSize());
    value.writeTo(this);
  }

  public static int computeStringSize(int field, String value) {
    int length = value.getBytes(StandardCharsets.UTF_8).length;
    return computeTagSize(field) + computeRawVarint32Size(length) + length;
  }

  public static int computeMessageSize(int field, BaseMessage<?> value) {
    int size = value.getSerializedSize();
    return computeTagSize(field) + computeRawVarint32Size(size) + size;
  }

  /**
   * Writes already encoded bytes (an unknown field) as they are.
   */
  void writeRawBytes(ByteBuffer value) throws WriteException {
    int length = value.remaining();
    if (limit - position < length) {
      throw new WriteException(position, limit);
    }
    value.duplicate().get(buffer, position, length);
    position += length;
  }

  private void writeTag(int field, int wireType) throws WriteException {
    writeRawVarint32((field << TAG_TYPE_BITS) | wireType);
  }

  // Seven bits per byte, low bits first; the top bit marks that another byte follows.
  private void writeRawVarint32(int value) throws WriteException {
    while ((value & ~0x7F) != 0) {
      writeRawByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    writeRawByte(value);
  }

  private void writeRawByte(int value) throws WriteException {
    if (position == limit) {
      throw new WriteException(position, limit);
    }
    buffer[position++] = (byte) value;
  }

  private void writeRawBytes(byte[] value, int offset, int length) throws WriteException {
    if (limit - position < length) {
      throw new WriteException(position, limit);
    }
    System.arraycopy(value, offset, buffer, position, length);
    position += length;
  }

  private static int computeTagSize(int field) {
    return computeRawVarint32Size(field << TAG_TYPE_BITS);
  }

  private static int computeRawVarint32Size(int value) {
    int size = 1;
    while ((value & ~0x7F) != 0) {
      size++;
      value >>>= 7;
    }
    return size;
  }
}
