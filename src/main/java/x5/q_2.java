package x5;

import java.util.Set;

/**
 * Only forwards to s_2, which defines the returned set.
 */
public final class q_2 extends t_2 {
   public static Set b() {
      return s_2.b();
   }
}
