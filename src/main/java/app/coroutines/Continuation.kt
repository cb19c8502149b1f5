package app.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * The type parameter is contravariant, so a continuation of a supertype can accept a subtype
 * result.
 */
public interface Continuation<in T> {
    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    public val context: CoroutineContext

    /**
     * Resumes the execution of the corresponding coroutine with the given result.
     */
    public fun resumeWith(result: Result<T>)
}
