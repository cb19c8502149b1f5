/*
 * Defines a polymorphic context key that matches both itself and the root of its base-key chain,
 * and narrows matched elements with a supplied cast.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Base class for [CoroutineContext] keys.
 */
@Suppress("DEPRECATION_ERROR", "unused")
public abstract class AbstractCoroutineContextKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    /**
     * Collapses nested keys so that a key derived from another such key still matches the root
     * base key.
     */
    private val topKey: CoroutineContext.Key<*> =
        (baseKey as? AbstractCoroutineContextKey<*, *>)?.topKey ?: baseKey

    internal fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topKey === key

    @Suppress("UNCHECKED_CAST")
    internal fun tryCast(element: CoroutineContext.Element): E? = safeCast(element) as? E
}
