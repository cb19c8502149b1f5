/*
 * Attaches a suppressed exception through a Throwable.addSuppressed method found by reflection,
 * and supplies a Random. Both are open, so subclasses such as DirectSuppressor can replace them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.reflect

import java.lang.reflect.Method
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

open class ReflectiveSuppressor() {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The safe call makes this do nothing when no matching method was found.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = FallbackThreadLocalRandom()

    // Throwable's suppression methods looked up by reflection; null when not present
    private object SuppressedMethods {
        // The lookup runs once, when the object is first accessed, and matches only an
        // addSuppressed method taking a single Throwable.
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
            method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
            method.name == "getSuppressed"
        }
    }
}
