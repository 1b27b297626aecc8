/*
 * Holds the audio sessions keyed by session id, the listeners told about them, and a reader for
 * the legacy-mode preference. A listener gets the current session map as soon as it registers.
 */
package app.session;

import android.content.Context;
import android.util.SparseArray;

import com.torrenor.viperfx.R;

import java.util.ArrayList;
import java.util.List;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class AudioEffectManager {
    public final Context context;
    /**
     * Maps a session id to its wrapper. ReleaseSessionAction removes entries from it.
     */
    public final SparseArray<SessionWrapper> sessions;
    public final List<ChangeListener> changeListeners;

    public interface ChangeListener {
        void onSessionsChanged(SparseArray<SessionWrapper> sparseArray);
    }

    public AudioEffectManager(Context context2) {
        Intrinsics.checkNotNullParameter(context2, "context");
        this.context = context2;
        this.sessions = new SparseArray<SessionWrapper>(0);
        this.changeListeners = new ArrayList<>();
    }

    public final boolean isLegacyMode() {
        // Reads the legacy-mode flag from the default shared preferences and treats a missing
        // value as false.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.key_legacy_mode), false);
    }

    public final void addChangeListener(AudioEffectManager.ChangeListener changeListener) {
        Intrinsics.checkNotNullParameter(changeListener, "changeListener");
        this.changeListeners.add(changeListener);
        // The listener receives the same SparseArray instance the manager holds, not a snapshot.
        changeListener.onSessionsChanged(this.sessions);
    }

    public final void removeChangeListener(AudioEffectManager.ChangeListener changeListener) {
        Intrinsics.checkNotNullParameter(changeListener, "changeListener");
        // Removing a listener that was never added leaves the list unchanged.
        this.changeListeners.remove(changeListener);
    }
}
