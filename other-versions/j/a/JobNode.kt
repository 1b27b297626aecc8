/*
 * A node tied to a job whose c() removes it from the job's state by compare-and-set, retrying
 * while that state still holds this node.
 */
package j.a

internal abstract class JobNode<out J : Job>(
    @JvmField val job: J
) : t(), m0, w0 {
    override fun b(): Boolean = true
    override fun e(): NodeList? = null

    // detaches this node from the job's state
    override fun c() {
        val jobSupport = job as JobSupport
        while (true) {
            val state = jobSupport.v()
            if (state !is JobNode<*>) {
                if (state is w0 && state.e() != null) m()
                return
            }
            if (state !== this) return
            // A failed swap means the state changed in the meantime, so the loop reads it again.
            if (JobSupport.e.compareAndSet(jobSupport, state, h1.c)) return
        }
    }
}
