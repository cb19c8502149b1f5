package x5;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Every method only delegates, so null handling, copying and mutability come from the target
 * classes.
 */
public final class a_2 extends k_2 {
   public static List a(Object element) {
      return b_2.a(element);
   }

   public static List c(Object... elements) {
      return c_2.c(elements);
   }

   public static List d(List list) {
      return c_2.d(list);
   }

   public static void e() {
      c_2.e();
   }

   public static int f(Iterable iterable, int defaultSize) {
      return d_2.f(iterable, defaultSize);
   }

   public static boolean g(Collection collection, Iterable iterable) {
      return h_2.g(collection, iterable);
   }

   public static boolean h(Collection collection, Object[] elements) {
      return h_2.h(collection, elements);
   }

   public static boolean i(Iterable iterable, Object element) {
      return k_2.i(iterable, element);
   }

   public static Object k(Iterable iterable) {
      return k_2.k(iterable);
   }

   public static List n(Iterable iterable) {
      return k_2.n(iterable);
   }

   public static List p(Collection collection) {
      return k_2.p(collection);
   }

   public static Set q(Iterable iterable) {
      return k_2.q(iterable);
   }
}
