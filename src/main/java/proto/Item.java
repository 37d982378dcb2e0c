package proto;

/**
 * The message held in the repeated field 2 of Payload. It has no known fields of its own.
 */
public final class Item extends BaseMessage<Item> {

  private static final Item[] EMPTY_ARRAY = new Item[0];

  /**
   * Shared empty array, the value of a repeated Item field that holds nothing.
   */
  public static Item[] emptyArray() {
    return EMPTY_ARRAY;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Item)) {
      return false;
    }
    final Item other = (Item) o;
    if (unknownFields == null || unknownFields.isEmpty()) {
      return other.unknownFields == null || other.unknownFields.isEmpty();
    }
    return unknownFields.equals(other.unknownFields);
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + getClass().getName().hashCode();
    result = 31 * result + ((unknownFields == null || unknownFields.isEmpty()) ? 0 : unknownFields.hashCode());
    return result;
  }
}
