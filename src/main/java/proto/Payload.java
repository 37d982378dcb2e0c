/*
 * Encodes a message holding a string label as field 1 and repeated Item messages as field 2,
 * followed by whatever the base class writes. writeTo and computeSerializedSize skip the same
 * values (an empty or null label, null items), so the computed size matches the written bytes.
 * equals and hashCode treat null and empty unknown fields alike.
 */
package proto;

public final class Payload extends BaseMessage<Payload> {

  public String label;
  public Item[] items;

  public Payload() {
    clear();
  }

  @Override
  public void writeTo(final MessageWriter output)
      throws MessageWriter.WriteException {
    // An empty label equals the value clear sets, so it is left out of the output.
    if (label != null && !label.equals("")) {
      output.writeString(1, this.label);
    }
    if (items != null && items.length > 0) {
      for (int i1 = 0; i1 < items.length; ++i1) {
        final Item msg = items[i1];
        // Null array elements are skipped here and in the size count, so they are never encoded.
        if (msg != null) {
          output.writeMessage(2, msg);
        }
      }
    }
    super.writeTo(output);
  }

  public Payload clear() {
    label = "";
    items = Item.emptyArray();
    unknownFields = null;
    cachedSize = -1;
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Payload)) {
      return false;
    }
    final Payload other = (Payload) o;
    if (label == null) {
      if (other.label != null) {
        return false;
      }
    }
    else if (!label.equals(other.label)) {
      return false;
    }
    if (!ArrayUtil.arrayEquals(items, other.items)) {
      return false;
    }
    if (unknownFields == null || unknownFields.isEmpty()) {
      return other.unknownFields == null || other.unknownFields.isEmpty();
    }
    return unknownFields.equals(other.unknownFields);
  }

  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (label != null && !label.equals("")) {
      size += MessageWriter.computeStringSize(1, this.label);
    }
    if (items != null && items.length > 0) {
      for (int i1 = 0; i1 < items.length; ++i1) {
        final Item msg = items[i1];
        if (msg != null) {
          size += MessageWriter.computeMessageSize(2, msg);
        }
      }
    }
    return size;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + getClass().getName().hashCode();
    result = 31 * result + (label == null ? 0 : label.hashCode());
    result = 31 * result + ArrayUtil.arrayHashCode(items);
    // Null and empty unknown fields both hash to 0, which keeps hashCode consistent with equals.
    result = 31 * result + ((unknownFields == null || unknownFields.isEmpty()) ? 0 : unknownFields.hashCode());
    return result;
  }
}
