/*
 * Abstract int-taking callback type holding a private static WeakHashMap and a plain Object.
 */
package p0;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class l_2 {
   private static final Map<Object, l_2> a = new WeakHashMap<>();
   private static final Object b = new Object();

   public abstract void a(int signal);
}
