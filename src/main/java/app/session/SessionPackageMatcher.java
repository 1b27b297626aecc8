package app.session;

import android.content.Intent;

import o.q.b.l_2;
import o.q.c.i;

/**
 * True when the wrapper's appName equals the intent's EXTRA_PACKAGE_NAME string.
 */
public final class SessionPackageMatcher extends i implements l_2<SessionWrapper, Boolean> {
    public final Intent intent;

    public SessionPackageMatcher(Intent intent) {
        super(1);
        this.intent = intent;
    }

    @Override
    public Boolean f(SessionWrapper sessionWrapper) {
        SessionWrapper sessionWrapper2 = sessionWrapper;
        o.q.c.h.e(sessionWrapper2, "it");
        return Boolean.valueOf(o.q.c.h.a(sessionWrapper2.appName, this.intent.getStringExtra("android.media.extra.PACKAGE_NAME")));
    }
}
