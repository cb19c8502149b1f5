package app.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Base class for [CoroutineContext.Element] implementations.
 */
@Suppress("DEPRECATION_ERROR")
public abstract class AbstractCoroutineContextElement(
    public override val key: CoroutineContext.Key<*>
) : CoroutineContext.Element
