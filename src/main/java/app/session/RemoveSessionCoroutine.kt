/*
 * Cancels the job of a session's coroutine scope and waits until it finishes, returning null when
 * the session, scope or job is absent.
 */
package app.session

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

suspend fun AudioEffectManager.awaitRemoval(sessionId: Int): Unit? {
    val session = sessions[sessionId] ?: return null
    val scope = session.scope ?: return null
    val job = scope.coroutineContext[Job] ?: return null
    job.cancelAndJoin()
    return Unit
}
