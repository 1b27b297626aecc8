/*
 * A job-node list that is itself its state object; its text form shows its job nodes when e0.a is
 * set.
 */
package j.a

import j.a.a.LockFreeLinkedListNode

internal class NodeList : j.a.a.i(), w0 {
    override fun b(): Boolean = true
    override fun e(): NodeList = this

    // lists the nodes when the flag is set
    override fun toString(): String = if (e0.a) n("Active") else super.toString()

    fun n(state: String): String {
        val sb = StringBuilder()
        sb.append("List{").append(state).append("}[")
        var first = true
        var node = i() as LockFreeLinkedListNode
        // The walk starts at i() and follows j() until it returns to this list, appending only
        // JobNode entries.
        while (node != this) {
            if (node is JobNode<*>) {
                // A comma goes before every entry but the first, so two nodes give
                // "List{Active}[a, b]".
                if (first) first = false else sb.append(", ")
                sb.append(node)
            }
            node = node.j()
        }
        sb.append("]")
        return sb.toString()
    }
}
