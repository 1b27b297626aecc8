package j.a

import j.a.a.b

abstract class p0 : x() {
    // use count; an unconfined use adds 1 shl 32, any other use adds 1
    @JvmField
    var e = 0L

    // set by a use that is not unconfined; the loop shuts down once the count drops to zero
    @JvmField
    var f = false

    // circular queue of tasks, run one at a time by f0
    @JvmField
    var g: b<k0<*>>? = null

    // appends the task, doubling the array when the queue fills up
    fun a0(task: k0<*>) {
        var delayed = g

        if (delayed == null) {
            delayed = b()

            g = delayed
        }

        delayed.a.apply {
            this[delayed.c] = task

            // The mask wraps the index and needs a power-of-two size: with size 16, index 15
            // becomes 0.
            delayed.c = (delayed.c + 1) and size - 1

            // Tail meeting head means full. With size 8 and head 3, slots 3..7 move to 0..4 and
            // 0..2 to 5..7, then head is 0 and tail 8.
            if (delayed.c == delayed.b) {
                val newArray = arrayOfNulls<Any>(size shl 1)

                copyInto(newArray, startIndex = delayed.b)
                copyInto(newArray, size - delayed.b, endIndex = delayed.b)

                delayed.a = newArray
                delayed.b = 0
                delayed.c = size
            }
        }
    }

    // 0 while queued tasks remain, else Long.MAX_VALUE
    open fun b0(): Long {
        val delayed = g
        return if (delayed != null && delayed.b != delayed.c) 0L else Long.MAX_VALUE
    }

    // runs the next queued task; false if there was none
    fun f0(): Boolean {
        val delayed = g ?: return false
        var task: k0<*>? = null
        val head = delayed.b
        if (head != delayed.c) {
            val array = delayed.a
            val element = array[head]
            // Clearing the slot stops the queue from holding the task after it runs.
            array[head] = null
            delayed.b = (head + 1) and array.size - 1
            task = element as k0<*>
        }
        if (task != null) {
            task.run()
            return true
        }
        return false
    }

    fun Z(unconfined: Boolean): Long = if (unconfined) 4294967296L else 1L

    // counts one more use
    fun c0(unconfined: Boolean) {
        e += Z(unconfined)

        if (!unconfined) {
            f = true
        }
    }

    // drops one use and shuts down at zero when f is set
    fun Y(unconfined: Boolean) {
        e -= Z(unconfined)

        // Shutdown waits until every counted use, unconfined or not, is dropped.
        if (e > 0) {
            return
        }

        @Suppress("UNUSED_VARIABLE")
        val debug = e0.a

        if (f) {
            shutdown()
        }
    }

    // true while an unconfined use is counted
    fun d0(): Boolean = e >= Z(true)

    open fun shutdown() {
        // Do nothing
    }

    // runs one queued task and returns when the next one is due
    open fun e0(): Long = if (!f0()) Long.MAX_VALUE else b0()
}
