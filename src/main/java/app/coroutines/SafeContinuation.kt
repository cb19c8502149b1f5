@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.CoroutineSingletons

/**
 * Lets a continuation be resumed at most once. A result that arrives before getOrThrow is returned
 * directly instead of suspending.
 */
@PublishedApi
internal class SafeContinuation<in T>
internal constructor(
    private val delegate: Continuation<T>,
    initialResult: Any?
) : Continuation<T> by delegate, CoroutineStackFrame {

    /*
     * The result stays UNDECIDED until either resumeWith stores a value or getOrThrow
     * marks it as COROUTINE_SUSPENDED; a suspended continuation moves to RESUMED once resumed.
     */

    @PublishedApi
    @Volatile
    internal var result: Any? = initialResult

    @PublishedApi
    internal constructor(delegate: Continuation<T>) : this(delegate, CoroutineSingletons.UNDECIDED)

    @PublishedApi
    internal fun getOrThrow(): Any? {
        var result = this.result // atomic read
        if (result === CoroutineSingletons.UNDECIDED) {
            // Winning this CAS means no result has arrived yet. The caller suspends, and a later
            // resumeWith forwards to the delegate.
            if (RESULT.compareAndSet(this, CoroutineSingletons.UNDECIDED, COROUTINE_SUSPENDED)) return COROUTINE_SUSPENDED
            // got result -- check before it is override in the following `if` check
            result = this.result
        }
        return when {
            // RESUMED means the delegate already received the result, so the caller must stay
            // suspended and not use it again.
            result === CoroutineSingletons.RESUMED -> COROUTINE_SUSPENDED // already called continuation, indicate COROUTINE_SUSPENDED upstream
            result is Result.Failure -> throw result.exception
            else -> result // either COROUTINE_SUSPENDED or data
        }
    }

    override fun resumeWith(result: Result<T>) {
        // Retries when a concurrent getOrThrow changed the state between the read and the CAS.
        while (true) { // lock-free loop
            val cur = this.result // atomic read
            when {
                // A resume before getOrThrow only stores the value. Failures are stored as
                // Result.Failure, which getOrThrow rethrows.
                cur === CoroutineSingletons.UNDECIDED -> if (RESULT.compareAndSet(this,
                        CoroutineSingletons.UNDECIDED, result.value)) return
                // The state is marked RESUMED before forwarding, so a second resumeWith reaches
                // the throwing branch.
                cur === COROUTINE_SUSPENDED -> if (RESULT.compareAndSet(this,
                        COROUTINE_SUSPENDED, CoroutineSingletons.RESUMED)) {
                    delegate.resumeWith(result)
                    return
                }
                else -> throw IllegalStateException("Already resumed")
            }
        }
    }

    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun toString(): String = "SafeContinuation for $delegate"

    private companion object {
        /**
         * The updater works on the volatile property by name, so renaming "result" breaks it at
         * class initialisation.
         */
        @Suppress("UNCHECKED_CAST")
        private val RESULT = AtomicReferenceFieldUpdater.newUpdater<SafeContinuation<*>, Any?>(
            SafeContinuation::class.java, Any::class.java as Class<Any?>, "result"
        )
    }
}
