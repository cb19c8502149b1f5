package x5;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Every method only delegates, so null handling, copying and mutability come from the target
 * classes.
 */
public final class a_2 {
   public static List a(Object element) {
      return CollectionsKt.listOf(element);
   }

   public static List c(Object... elements) {
      return CollectionsKt.listOf(elements);
   }

   public static List d(List list) {
      return CollectionsKt.optimizeReadOnlyList(list);
   }

   public static void e() {
      CollectionsKt.throwIndexOverflow();
   }

   public static int f(Iterable iterable, int defaultSize) {
      return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
   }

   public static boolean g(Collection collection, Iterable iterable) {
      return CollectionsKt.addAll(collection, iterable);
   }

   public static boolean h(Collection collection, Object[] elements) {
      return CollectionsKt.addAll(collection, elements);
   }

   public static boolean i(Iterable iterable, Object element) {
      return CollectionsKt.contains(iterable, element);
   }

   public static Object k(Iterable iterable) {
      return CollectionsKt.first(iterable);
   }

   public static List n(Iterable iterable) {
      return CollectionsKt.toList(iterable);
   }

   public static List p(Collection collection) {
      return CollectionsKt.toMutableList(collection);
   }

   public static Set q(Iterable iterable) {
      return CollectionsKt.toSet(iterable);
   }
}
