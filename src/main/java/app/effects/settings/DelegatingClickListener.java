package app.effects.settings;

import android.content.DialogInterface;

import o.q.b.p_2;

/**
 * Adapts a two-argument function to a dialog click listener. The dialog and button id are passed
 * through unchanged.
 */
public final class DelegatingClickListener implements DialogInterface.OnClickListener {
    public final p_2 action;

    public DelegatingClickListener(p_2 action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        action.e(dialogInterface, which);
    }

}
