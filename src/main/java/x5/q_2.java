package x5;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Only forwards to SetsKt, which defines the returned set.
 */
public final class q_2 {
   public static Set emptySet() {
      return SetsKt.emptySet();
   }
}
