/*
 * Builds a Material alert dialog whose texts survive fragment recreation. Callers set the public
 * fields before showing it. onSaveInstanceState stores them under arg_ keys and onCreate reads
 * them back, before onCreateDialog builds the title, message and three buttons from them. Button
 * clicks are reported to the hosting context, which must implement OnClickListener. Subclasses
 * adjust the builder in configureBuilder and react to view teardown in onDismissed.
 */
package app.effects.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder


open class PersistentDialog : DialogFragment() {
    @JvmField var title: String? = null

    open var message: String? = null

    @JvmField var positiveButtonText: String? = null
    var neutralButtonText:  String? = null
    @JvmField var negativeButtonText: String? = null

    @JvmField var itemName: CharSequence? = null

    /**
     * which is a DialogInterface button constant and tag is this fragment's tag. neutralAction
     * always passes null for value.
     */
    interface OnClickListener {
        fun onDialogAction (
            which: Int,
            tag: String?,
            itemName: CharSequence?,
            value: CharSequence?
        )
    }

    /**
     * Assigned in onCreate; invoking neutralAction before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clickListener: OnClickListener

    // Shared by the positive and neutral buttons; always reported as the neutral action
    val neutralAction: (DialogInterface, Int) -> Unit = { _, _ ->
        clickListener.onDialogAction(
            DialogInterface.BUTTON_NEUTRAL, tag, itemName, null)
    }

    /**
     * Called by onCreateDialog after the base buttons are set. Its return value is ignored, so
     * changes must be made on the passed builder itself.
     */
    open fun configureBuilder(builder: AlertDialog.Builder) : AlertDialog.Builder {
        return builder
    }

    open fun onDismissed() {
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // The hosting context must implement OnClickListener, or this cast throws
        // ClassCastException.
        this.clickListener = context as OnClickListener
        // Runs only on recreation, and it overwrites any field values set before showing. The keys
        // must match those written in onSaveInstanceState.
        state?.run {
            title = getString("arg_title")
            message = getString("arg_message")
            itemName = getCharSequence("arg_item_name")
            positiveButtonText = getString("arg_positive_button_text")
            neutralButtonText = getString("arg_neutral_button_text")
            negativeButtonText = getString("arg_negative_button_text")
            isCancelable = getBoolean("arg_is_cancelable")
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bootstrapDialog = Dialog(requireContext(), theme)
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, neutralAction)
            .setNeutralButton(neutralButtonText, neutralAction)
            .setNegativeButton(negativeButtonText, null)

        configureBuilder(builder)
        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("arg_title", title)
        outState.putString("arg_message", message)
        outState.putCharSequence("arg_item_name", itemName)
        outState.putString("arg_positive_button_text", positiveButtonText)
        outState.putString("arg_neutral_button_text", neutralButtonText)
        outState.putString("arg_negative_button_text", negativeButtonText)
        // The cancelable flag is saved as well, so a recreated dialog keeps the same back-press
        // and outside-touch behaviour.
        outState.putBoolean("arg_is_cancelable", isCancelable)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Fires on every view teardown, which includes configuration changes as well as user
        // dismissal.
        onDismissed()
    }

}
