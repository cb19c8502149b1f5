/*
 * Static forwarders to Kotlin's CollectionsKt that give Java callers raw-typed access to list
 * building, read-only list compacting, size estimation, bulk adds, lookups and copies. Each method
 * returns what the Kotlin function returns, with no checks of its own.
 */
package x5;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class a_2 {
   public static List listOf(Object element) {
      return CollectionsKt.listOf(element);
   }

   public static List listOf(Object... elements) {
      return CollectionsKt.listOf(elements);
   }

   /**
    * Kotlin returns an empty list for size 0 and a single-element list for size 1; for any other
    * size it returns the given list itself.
    */
   public static List optimizeReadOnlyList(List list) {
      return CollectionsKt.optimizeReadOnlyList(list);
   }

   /**
    * Always throws an ArithmeticException reporting index overflow.
    */
   public static void throwIndexOverflow() {
      CollectionsKt.throwIndexOverflow();
   }

   /**
    * Gives the size when the iterable is a Collection, otherwise defaultSize; a four-element List
    * gives 4, and a plain Iterable with default 10 gives 10.
    */
   public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
      return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
   }

   /**
    * Returns true only if the collection changed.
    */
   public static boolean addAll(Collection collection, Iterable iterable) {
      return CollectionsKt.addAll(collection, iterable);
   }

   public static boolean addAll(Collection collection, Object[] elements) {
      return CollectionsKt.addAll(collection, elements);
   }

   public static boolean contains(Iterable iterable, Object element) {
      return CollectionsKt.contains(iterable, element);
   }

   /**
    * Throws NoSuchElementException when the iterable is empty.
    */
   public static Object first(Iterable iterable) {
      return CollectionsKt.first(iterable);
   }

   public static List toList(Iterable iterable) {
      return CollectionsKt.toList(iterable);
   }

   public static List toMutableList(Collection collection) {
      return CollectionsKt.toMutableList(collection);
   }

   public static Set toSet(Iterable iterable) {
      return CollectionsKt.toSet(iterable);
   }
}
