package app.installer

import androidx.appcompat.app.AlertDialog
import com.torrenor.viperfx.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

/**
 * The install job MainActivity launches off the main thread: checks the requirements, installs, and
 * then shows in the progress dialog how it ended (done, or the error's message).
 */
class InstallDriverCoroutine(private val installer : ModuleInstaller,
                             @Suppress("UNUSED_PARAMETER") continuation : Continuation<Unit>?) : suspend (CoroutineScope) -> Unit
{
	override suspend fun invoke(scope : CoroutineScope)
	{
		val message : String? = try
		{
			ModuleInstaller.checkRequirements(installer)
			scope.ensureActive()
			ModuleInstaller.install(installer)
			installer.activity.getString(R.string.dialog_installer_done)
		}
		catch (e : CancellationException)
		{
			throw e
		}
		catch (e : Exception)
		{
			e.message
		}
		// Posted rather than awaited: Cancel joins this job while it holds the main thread.
		installer.activity.runOnUiThread {
			installer.dialog.message = message
			(installer.dialog.dialog as? AlertDialog)?.setMessage(message)
		}
	}
}
