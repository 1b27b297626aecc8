package app.session;

import java.util.Iterator;

// Notifies the tracker's callbacks whenever the device title changes
public final class RouteTitleProperty extends o.r.a {
    public final AudioRouteTracker tracker;

    public RouteTitleProperty(Object obj, Object obj2, AudioRouteTracker audioRouteTracker) {
        super(null);
        this.tracker = audioRouteTracker;
    }

    @Override
    public void c(o.t.f_2 property, Object oldValue, Object newValue) {
        o.q.c.h.e(property, "property");
        String str3 = (String) newValue;
        // Callbacks run only on a real change, and a null new title is passed through as is.
        boolean a2 = o.q.c.h.a((String) oldValue, str3);
        if (!(a2)) {
            // Iterates the tracker's live list. A callback that adds or removes callbacks here
            // would cause a ConcurrentModificationException.
            Iterator<AudioRouteTracker.TitleCallback> it = this.tracker.callbacks.iterator();
            while (it.hasNext()) {
                it.next().onTitleChanged(str3);
            }
        }
    }
}
