/*
 * Replaces the reflective call with a direct call to Throwable.addSuppressed.
 */
package util.direct

import util.reflect.ReflectiveSuppressor

open class DirectSuppressor() : ReflectiveSuppressor() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
