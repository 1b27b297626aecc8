package unnamed

import java.lang.reflect.Constructor
import kotlin.jvm.internal.Lambda

/**
 * Creates a new exception through [wrapperConstructor] that carries [e] as its cause,
 * or returns null if construction fails. [type] selects the constructor's parameter form.
 */
class ExceptionWrapper(@JvmField val type: Int, @JvmField val wrapperConstructor: Any) :
    Lambda<Throwable?>(1), Function1<Throwable, Throwable?> {
    override fun invoke(e: Throwable): Throwable? {
        // This check sits outside runCatching, so an unknown type throws rather than returning
        // null.
        if (type !in 0..3) throw NullPointerException()
        val c = wrapperConstructor as Constructor<*>
        // If the constructor or initCause fails, for example because a cause is already set, the
        // result is null.
        return runCatching {
            when (type) {
                0 -> c.newInstance(e.message, e) as Throwable
                1 -> c.newInstance(e) as Throwable
                2 -> (c.newInstance(e.message) as Throwable).apply { this.initCause(e) }
                else -> (c.newInstance() as Throwable).apply { this.initCause(e) }
            }
        }.getOrNull()
    }
}
