// Stand-in for androidx.collection.ArrayMap: a HashMap (android.util.ArrayMap is final), used only
// for get and keySet.
package androidx.collection;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
}
