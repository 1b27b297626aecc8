/*
 * Asks for a preset name in an AlertDialog and reports it to the dialog's click listener. onCreate
 * builds the text field and its layout and wires validation and key handling. configureBuilder
 * then places that layout in the dialog with a positive button, so onCreate must run first. The
 * text is saved in onSaveInstanceState, kept in savedState by onCreate and written back in
 * onStart, falling back to itemName and then to an empty string. Every text change revalidates the
 * name and enables or disables the positive button, and both that button and the key handler
 * report through dispatchResult.
 */
package app.effects.settings;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.torrenor.viperfx.R;

import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class PresetNameDialog extends PersistentDialog {
    /**
     * Both views are created in onCreate and stay null until it runs; configureBuilder and
     * onSaveInstanceState read them.
     */
    public TextInputEditText textInputEditText;
    public TextInputLayout textInputLayout;
    public Bundle savedState;

    /**
     * Passes the button id, tag, itemName and the field's live Editable to the dialog's click
     * listener.
     */
    public static final void dispatchResult(PresetNameDialog dialog, int which) {
        PersistentDialog.OnClickListener listener = dialog.getClickListener();
        listener.onDialogAction(which, dialog.getTag(), dialog.itemName, dialog.textInputEditText.getText());
    }

    public static final TextInputLayout getTextInputLayout(PresetNameDialog dialog) {
        return dialog.textInputLayout;
    }

    @Override
    public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        // The button id the dialog supplies is passed through as the action code, together with
        // the current text.
        builder.setPositiveButton(this.positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dispatchResult(PresetNameDialog.this, which);
            }
        });
        builder.setView(this.textInputLayout);
        return builder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The typed text is saved under arg_saved_text so onStart can put it back after recreation.
        bundle.putCharSequence("arg_saved_text", this.textInputEditText.getText());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme's dialogPreferredPadding is read once and used as the left and right padding
        // of the input layout.
        TypedArray obtainStyledAttributes = requireContext().obtainStyledAttributes(new int[]{android.R.attr.dialogPreferredPadding});
        int dimension = (int) obtainStyledAttributes.getDimension(0, -1.0f);
        obtainStyledAttributes.recycle();
        TextInputEditText appCompatEditText = new TextInputEditText(requireContext(), null);
        appCompatEditText.setSingleLine(true);
        appCompatEditText.setBackground(null);
        // The watcher validates the whole text after every change, including the setText in
        // onStart.
        appCompatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Boolean isEmpty;
                Button button = null;
                // The positive button is looked up through the dialog on each change; while no
                // AlertDialog exists the button is null and only the error text is updated.
                Object obj = getDialog();
                if (!(obj instanceof AlertDialog)) {
                    obj = null;
                }
                AlertDialog alertDialog = (AlertDialog) obj;
                if (alertDialog != null) {
                    button = alertDialog.getButton(-1);
                }
                // A name counts as empty when it has no characters or only whitespace: for "  "
                // the scan passes two whitespace characters, runs out, and isEmpty becomes true.
                if (editable == null || editable.length() == 0) {
                    isEmpty = Boolean.TRUE;
                } else {
                    IntProgression indices = new IntRange(0, editable.length() - 1);
                    boolean rangeEmpty = false;
                    if ((indices instanceof Collection) && ((Collection) indices).isEmpty()) {
                        rangeEmpty = true;
                    }
                    if (!rangeEmpty) {
                        Iterator it = indices.iterator();
                        while (true) {
                            IntProgressionIterator progression = (IntProgressionIterator) it;
                            if (!progression.hasNext()) {
                                isEmpty = Boolean.TRUE;
                                break;
                            } else if (!CharsKt.isWhitespace(editable.charAt(((IntIterator) progression).nextInt()))) {
                                isEmpty = Boolean.FALSE;
                                break;
                            }
                        }
                    } else {
                        isEmpty = Boolean.TRUE;
                    }
                }

                if (isEmpty.booleanValue()) {
                    PresetNameDialog
                            .getTextInputLayout(PresetNameDialog.this)
                            .setError(PresetNameDialog.this.getString(R.string.dialog_preset_error_empty));
                    if (button != null) {
                        button.setEnabled(false);
                    }
                } else if (StringsKt.contains(editable, "/", false)) {
                    PresetNameDialog
                            .getTextInputLayout(PresetNameDialog.this)
                            .setError(PresetNameDialog.this.getString(R.string.dialog_preset_error_slash));
                    if (button != null) {
                        button.setEnabled(false);
                    }
                } else {
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    // Only a name that passes both checks, such as "Rock", enables the button and
                    // clears the error.
                    PresetNameDialog.getTextInputLayout(PresetNameDialog.this).setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        appCompatEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down event for key code 66 is handled, and only while the button
                // with id -1 is enabled, which the text watcher controls; it then dispatches
                // action -1 and dismisses the dialog.
                if (keyEvent.getAction() == 0 && keyCode == 66) {
                    Object obj = PresetNameDialog.this.getDialog();
                    if (!(obj instanceof AlertDialog)) {
                        obj = null;
                    }
                    AlertDialog alertDialog = (AlertDialog) obj;
                    if (alertDialog != null) {
                        Button button = alertDialog.getButton(-1);
                        if (button != null && button.isEnabled()) {
                            dispatchResult(PresetNameDialog.this, -1);
                            PresetNameDialog.this.dismiss();
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the field still receives it.
                return false;
            }
        });
        this.textInputEditText = appCompatEditText;
        TextInputLayout textInputLayout2 = new TextInputLayout(requireContext(), null);
        textInputLayout2.setErrorEnabled(true);
        // The empty-name error is shown from the start, before the watcher first runs.
        textInputLayout2.setError(getString(R.string.dialog_preset_error_empty));
        textInputLayout2.setHelperText(getString(R.string.dialog_preset_new_placeholder));
        textInputLayout2.setPadding(dimension, 0, dimension, 0);
        textInputLayout2.addView(this.textInputEditText);
        this.textInputLayout = textInputLayout2;
        // The bundle is kept until onStart, when the field exists and can be refilled.
        this.savedState = bundle;
    }

    @Override
    public void onStart() {
        CharSequence str;
        super.onStart();
        TextInputEditText textInputEditText2 = this.textInputEditText;
        Bundle bundle = this.savedState;
        // Saved text from a recreation wins over itemName; with neither, the field starts empty
        // and the watcher leaves the button disabled.
        if (bundle != null) {
            str = bundle.getCharSequence("arg_saved_text");
        } else {
            str = null;
        }
        if (str == null) {
            str = this.itemName;
        }
        if (str == null) {
            str = "";
        }
        // The text is written after super.onStart, so the watcher that setText fires can reach the
        // shown dialog's positive button and set its enabled state.
        textInputEditText2
                .setText(new SpannableStringBuilder(str));
    }

}
