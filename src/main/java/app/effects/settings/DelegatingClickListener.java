/*
 * Adapts a Kotlin two-argument function to a dialog click listener: each click passes the dialog
 * and the clicked button id on unchanged.
 */
package app.effects.settings;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

public final class DelegatingClickListener implements DialogInterface.OnClickListener {
    public final Function2 action;

    public DelegatingClickListener(Function2 action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        action.invoke(dialogInterface, which);
    }

}
