/*
 * An observable holder for AudioRouteTracker's device title that starts at null. After each write
 * it compares the old and new values. If they differ, it calls every registered TitleCallback with
 * the new value, which may be null.
 */
package app.session;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

// Notifies the tracker's callbacks whenever the device title changes
public final class RouteTitleProperty extends ObservableProperty<String> {
    public final AudioRouteTracker tracker;

    /**
     * The two Object arguments are ignored. Only the tracker is kept, so its callback list can be
     * read on each change.
     */
    public RouteTitleProperty(Object obj, Object obj2, AudioRouteTracker audioRouteTracker) {
        super(null);
        this.tracker = audioRouteTracker;
    }

    @Override
    public void afterChange(KProperty<?> property, String oldValue, String newValue) {
        Intrinsics.checkNotNullParameter(property, "property");
        String str3 = (String) newValue;
        // areEqual treats two nulls as equal, so null to null fires nothing, while "Speaker" to
        // null fires with null.
        boolean a2 = Intrinsics.areEqual((String) oldValue, str3);
        if (!(a2)) {
            Iterator<AudioRouteTracker.TitleCallback> it = this.tracker.callbacks.iterator();
            while (it.hasNext()) {
                it.next().onTitleChanged(str3);
            }
        }
    }
}
