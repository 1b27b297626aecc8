/*
 * A callback that takes a Throwable, which it ignores, and tears down one session: it releases
 * that session's audio effect if there is one, then removes the session from the manager's map.
 * Listeners are not notified here.
 */
package app.session;

import android.media.audiofx.AudioEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ReleaseSessionAction extends Lambda<Unit> implements Function1<Throwable, Unit> {
    public final AudioEffectManager manager;
    public final int sessionId;

    public ReleaseSessionAction(AudioEffectManager audioEffectManager, int i) {
        super(1);
        this.manager = audioEffectManager;
        this.sessionId = i;
    }

    @Override
    public Unit invoke(Throwable th) {
        // The session id must still be in the map, because the entry is used without a null check.
        EffectHolder driver = this.manager.sessions.get(this.sessionId).v4aDriver;
        if (driver != null) {
            AudioEffect effect = driver.effect;
            if (effect != null) {
                effect.release();
            }
        }
        // Removal comes after release, so the effect is released before its wrapper leaves the
        // map.
        this.manager.sessions.remove(this.sessionId);
        return Unit.INSTANCE;
    }
}
