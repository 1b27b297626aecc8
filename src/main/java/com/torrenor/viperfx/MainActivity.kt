/*
 * Hosts the main screen: a toolbar menu, an effect settings fragment rebuilt whenever the
 * controller reports a new audio route title, and the dialogs for driver installation and preset
 * management. onTitleChanged swaps in a fresh EffectPreferenceFragment tagged "main_fragment", and
 * every dialog result returns through onDialogAction, which branches on the tag the dialog was
 * shown with. Preset deletes and overwrites are deferred behind an undo snackbar kept in
 * undoSnackbar. The installer created from the install prompt is kept in installer so the progress
 * dialog's cancel can stop its coroutine.
 */
package com.torrenor.viperfx

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.UserManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import app.installer.ModuleInstaller
import app.installer.InstallDriverCoroutine
import app.installer.PresetFile
import app.session.AudioRouteTracker
import app.effects.settings.EffectPreferenceFragment
import app.effects.settings.PersistentDialog
import app.effects.settings.PresetFragment
import app.effects.settings.PresetNameDialog
import app.effects.settings.ProgressDialogFragment
import app.effects.settings.StatusDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialFadeThrough
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity(),
                     AudioRouteTracker.TitleCallback,
                     SharedPreferences.OnSharedPreferenceChangeListener,
                     PersistentDialog.OnClickListener
{
	// Set only by the "install_prompt" branch and read by the "installer" branch; while it is
	// null, the cancel path has no job to stop and goes straight to finishAffinity.
	private var installer : ModuleInstaller? = null
	// Non-null while a delete or overwrite is waiting on its undo snackbar; each dismissal
	// callback clears it.
	private var undoSnackbar : Snackbar? = null

	// Runs on commit of the transaction in onTitleChanged, so startPostponedEnterTransition() is
	// only called once the new fragment has been added.
	private class FragmentRefreshRunnable internal constructor(private val fragment : EffectPreferenceFragment) : Runnable
	{
		override fun run()
		{
			fragment.startPostponedEnterTransition()
		}
	}

	override fun onCreate(savedInstanceState : Bundle?)
	{
		val userManager : UserManager = getSystemService(UserManager::class.java)
		// On a non-system user a long toast is shown and every activity in the task is finished.
		if (!userManager.isSystemUser)
		{
			Toast.makeText(this,
			               R.string.single_user_warning,
			               Toast.LENGTH_LONG)
			     .show()
			finishAffinity()
		}
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		setSupportActionBar(findViewById(R.id.toolbar))
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
		// The second argument tells the controller whether the activity is being recreated from
		// saved state.
		viperApplication.controller.addCallback(this,
		                                             savedInstanceState != null)
		// Checked only on a first creation, so the prompt is not built again when saved state is
		// restored.
		if (savedInstanceState == null && (applicationContext as ViPER4Android).versionName == "0.0.0.0")
		{
			val dialog : PersistentDialog = PersistentDialog()
			dialog.title = getString(R.string.dialog_install_driver)
			dialog.message = getString(R.string.dialog_driver_not_found)
			dialog.positiveButtonText = getString(android.R.string.ok)
			dialog.isCancelable = false
			// Its tag "install_prompt" sends the button press to onDialogAction, which starts the
			// installer.
			dialog.show(supportFragmentManager, "install_prompt")
		}
	}

	override fun onCreateOptionsMenu(menu : Menu?) : Boolean
	{
		menuInflater.inflate(R.menu.menu, menu)
		if (menu != null)
			// The driver status item is disabled while the compatibility preference is true and
			// enabled when it is false or unset; onSharedPreferenceChanged invalidates the menu so
			// this is recomputed.
			menu.findItem(R.id.driver_status)?.apply { setEnabled(!PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean(getString(
					R.string.key_enable_compatibility), false)) }
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item : MenuItem) : Boolean
	{
		return when (item.getItemId())
		{
			R.id.menu_presets ->
			{
				val presetFragment : PresetFragment = PresetFragment()
				// The dialog title is the presets string formatted with the menu item's own title.
				presetFragment.title = java.lang.String.format(getString(R.string.presets),
				                                               item.getTitle())
				presetFragment.negativeButtonText = getString(android.R.string.cancel)
				presetFragment.neutralButtonText = getString(R.string.preset_new)
				// A pending undo snackbar is dismissed first so its change is applied before the presets are listed
				undoSnackbar?.addCallback(object : Snackbar.Callback()
				                          {
					                          public override fun onDismissed(snackbar : Snackbar,
				                                                              event : Int)
					                          {
						                          presetFragment.show(supportFragmentManager,
						                                              "preset_load")
					                          }
				                          });
				// Snackbar.dismiss() reports DISMISS_EVENT_MANUAL, so the pending snackbar's own
				// callback runs its delete or overwrite branch before the callback added here
				// shows the list.
				if (undoSnackbar != null) undoSnackbar?.dismiss()
				else
					presetFragment.show(supportFragmentManager,
					                    "preset_load")
				// Cleared so that a later press does not attach another callback to a snackbar
				// that is already dismissed.
				undoSnackbar = null
				true
			}

			R.id.settings ->
			{
				startActivity(Intent(this, SettingsActivity::class.java))
				true
			}

			R.id.driver_status ->
			{
				val statusDialog : StatusDialog = StatusDialog()
				statusDialog.title = getString(R.string.dialog_driver_status)
				// Shown without a tag; if it reports back through onDialogAction, the null tag
				// falls to the else branch and nothing happens.
				statusDialog.show(supportFragmentManager, null);
				true
			}

			else ->
				super.onOptionsItemSelected(item)
		}
	}

	override fun onDestroy()
	{
		super.onDestroy()
		// Pairs with addCallback in onCreate, so the controller keeps no callback to a
		// destroyed activity.
		viperApplication.controller.removeCallback(this)
		// Pairs with the registration in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
	}

	override fun onTitleChanged(deviceTitle : String?)
	{
		deviceTitle ?: return

		// Slashes are escaped and standalone L and R channel markers are dropped, e.g. "A/B L"
		// becomes "A%2FB L" and then, after removeSuffix(" L"), "A%2FB".
		val replacedTitle : String = deviceTitle.replace("/",
		                                                 "%2F")
		                                        .replace(" L ",
		                                                 " ")
		                                        .replace(" R ",
		                                                 " ")
		                                        .removeSuffix(" L")
		                                        .removeSuffix(" R")
		val fragmentTransaction : FragmentTransaction = supportFragmentManager.beginTransaction()
		val prefFragment : EffectPreferenceFragment = EffectPreferenceFragment()
		prefFragment.enterTransition = MaterialFadeThrough()
		prefFragment.exitTransition = MaterialFadeThrough()
		// Postponed so the fade-through does not start until FragmentRefreshRunnable releases it
		// after the commit.
		prefFragment.postponeEnterTransition()
		val args : Bundle = Bundle()
		args.putString("deviceTitle",
		               replacedTitle)
		prefFragment.arguments = args
		// The "main_fragment" tag is how onDialogAction finds this fragment when a preset is loaded.
		fragmentTransaction.replace(R.id.container,
		                            prefFragment,
		                            "main_fragment")
		val refreshRunnable = FragmentRefreshRunnable(prefFragment)
		fragmentTransaction.runOnCommit(refreshRunnable)
		fragmentTransaction.commit()
	}

	override fun onDialogAction(result : Int,
	                     tag : String?,
	                     item : CharSequence?,
	                     itemData : CharSequence?)
	{
        // Read only by the shared tail; every branch that reaches the tail assigns it first.
        var message : String

	    when (tag)
        {
            "installer" ->
			{
                // runBlocking holds the calling thread until the install coroutine has finished
                // cancelling, so finishAffinity runs only after the job is done.
                runBlocking {
					val installJob : Job? = installer?.job
					installJob?.cancel()
					installJob?.join()
					finishAffinity()
				}
				return
			}

            "install_prompt" ->
			{
				installer = ModuleInstaller(this)
				val installDialog : ProgressDialogFragment = ProgressDialogFragment()
				installDialog.title = getString(R.string.dialog_installer_title)
				installDialog.message = installer!!.statusMessage
				installDialog.isCancelable = false
				installDialog.negativeButtonText = getString(android.R.string.cancel)
				installDialog.show(supportFragmentManager, "installer")
				installer!!.dialog = installDialog
				// Runs the install on the default dispatcher off the main thread; the job is
				// stored so the progress dialog's cancel, tagged "installer", can stop it.
				installer!!.job = CoroutineScope(Dispatchers.Default).launch(block = InstallDriverCoroutine(installer!!, null))
				return
			}

			"preset_load" ->
			{
				// The neutral button is the "new preset" button; its name dialog returns through
				// the "preset_save" branch with the chosen name in itemData.
				if (result == DialogInterface.BUTTON_NEUTRAL)
				{
					val presetNameDialog : PresetNameDialog = PresetNameDialog()
					presetNameDialog.title = getString(R.string.new_preset)
					presetNameDialog.positiveButtonText = getString(android.R.string.ok)
					presetNameDialog.negativeButtonText = getString(android.R.string.cancel)
					presetNameDialog.show(supportFragmentManager,
					                      "preset_save")
					return
				}

				val prefFragment : EffectPreferenceFragment? = supportFragmentManager.findFragmentByTag("main_fragment") as? EffectPreferenceFragment
				if (prefFragment != null)
				{
					// A preset name maps to a file of the same name with ".xml" added, e.g. "Rock"
					// becomes "Rock.xml"; item must be non-null here or !! throws.
					val file = PresetFile(prefFragment.requireContext(), item!!.toString() + ".xml")
					file.exportToSharedPrefs()
					prefFragment.applyStoredPreferences(true);
				}

				// The snackbar is shown even when no "main_fragment" exists; returning here skips
				// the widget refresh in the shared tail.
				message = String.format(getString(R.string.loaded), item.toString())
				Snackbar.make(findViewById(R.id.container),
				              message,
				              Snackbar.LENGTH_SHORT).show()
				return
			}

			"preset_delete" ->
			{
				message = String.format(getString(R.string.deleted), item.toString())
                undoSnackbar = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG)
                // The action does nothing itself: tapping it dismisses the snackbar with
                // DISMISS_EVENT_ACTION, which is what keeps the preset.
                undoSnackbar!!.setAction(getString(R.string.snackbar_undo)) { }
                undoSnackbar!!.addCallback(object : Snackbar.Callback() {
                    public override fun onDismissed(snackbar: Snackbar, event: Int) {
                        when (event) {
                            // Undo pressed or replaced by another snackbar: the preset is kept
                            DISMISS_EVENT_ACTION, DISMISS_EVENT_CONSECUTIVE ->
							{
								undoSnackbar = null
					  		}

                            DISMISS_EVENT_SWIPE, DISMISS_EVENT_TIMEOUT, DISMISS_EVENT_MANUAL ->
							{
								undoSnackbar = null
								// The file is deleted only once the snackbar goes away without
								// undo; widgets are refreshed here because the early return
								// skipped the shared tail.
								PresetFile(this@MainActivity, item.toString() + ".xml").delete()
								viperApplication.refreshWidgets()
							}
					  	}
                    }
                });
                undoSnackbar!!.show()
                return
			}

            "preset_overwrite" -> {
                message = java.lang.String.format(getString(R.string.overwritten), item.toString())
                undoSnackbar = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG)
                undoSnackbar!!.setAction(getString(R.string.snackbar_undo)) { }
                undoSnackbar!!.addCallback(object : Snackbar.Callback() {
                    public override fun onDismissed(snackbar: Snackbar, event: Int) {
                        when (event) {
                            // Undo pressed or replaced by another snackbar: the preset is left as it was
                            DISMISS_EVENT_ACTION, DISMISS_EVENT_CONSECUTIVE ->
							{
								undoSnackbar = null
					  		}

                            DISMISS_EVENT_SWIPE, DISMISS_EVENT_TIMEOUT, DISMISS_EVENT_MANUAL ->
							{
								undoSnackbar = null
								// The preset file is rewritten from the current preferences only
								// when no undo was tapped; no widget refresh follows on this path.
								PresetFile(this@MainActivity, item.toString() + ".xml").exportFromSharedPrefs()
							}
					  	}
                    }
                });
                undoSnackbar!!.show()
                return
			}

            "preset_rename" -> {
                // item holds the old name and itemData the new one; this branch falls through to
                // the shared snackbar and widget refresh.
                PresetFile(this, item.toString() + ".xml").renameTo(PresetFile(this, itemData.toString() + ".xml"))

                message = java.lang.String.format(getString(R.string.renamed), itemData.toString())
            }

            "preset_save" -> {
                // A false result returns without a snackbar or widget refresh.
                if (PresetFile(this, itemData.toString() + ".xml").exportFromSharedPrefs())
				{
                    message = java.lang.String.format(getString(R.string.saved), itemData.toString())
                }
				else
				{
                    return
				}
            }
            else -> return
        }

		Snackbar.make(findViewById(R.id.container),
		              message,
		              Snackbar.LENGTH_SHORT).show()
		// Reached only by the rename and successful save branches.
		viperApplication.refreshWidgets()
    }

	override fun onSharedPreferenceChanged(sharedPreferences : SharedPreferences?,
	                                       key : String?)
	{
		// Only the compatibility key matters, since it decides whether the driver status item is
		// enabled.
		if (key == getString(R.string.key_enable_compatibility))
			invalidateOptionsMenu()
	}

	// Casts on every read, so it throws ClassCastException if the application object is not a
	// ViPER4Android.
	val viperApplication : ViPER4Android
		get() = application as ViPER4Android

	public companion object
	{
		public const val DEFAULT_FLAG = 0
	}
}
