package proto;

/**
 * Equality and hash codes of repeated message fields. A null array counts as empty and null
 * entries are skipped, as they are when the field is written.
 */
public final class ArrayUtil {

  private ArrayUtil() {
  }

  public static boolean arrayEquals(Object[] a, Object[] b) {
    int lengthA = a == null ? 0 : a.length;
    int lengthB = b == null ? 0 : b.length;
    int i = 0;
    int j = 0;
    while (true) {
      while (i < lengthA && a[i] == null) {
        i++;
      }
      while (j < lengthB && b[j] == null) {
        j++;
      }
      boolean endA = i >= lengthA;
      boolean endB = j >= lengthB;
      if (endA || endB) {
        return endA && endB;
      }
      if (!a[i].equals(b[j])) {
        return false;
      }
      i++;
      j++;
    }
  }

  public static int arrayHashCode(Object[] array) {
    int result = 0;
    if (array != null) {
      for (Object element : array) {
        if (element != null) {
          result = 31 * result + element.hashCode();
        }
      }
    }
    return result;
  }
}
