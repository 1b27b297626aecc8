/*
 * A predicate that is true for a session whose appName equals the intent's EXTRA_PACKAGE_NAME
 * string. Because Intrinsics.areEqual treats two nulls as equal, a null appName matches an intent
 * without that extra.
 */
package app.session;

import android.content.Intent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SessionPackageMatcher extends Lambda<Boolean> implements Function1<SessionWrapper, Boolean> {
    public final Intent intent;

    public SessionPackageMatcher(Intent intent) {
        super(1);
        this.intent = intent;
    }

    @Override
    public Boolean invoke(SessionWrapper sessionWrapper) {
        SessionWrapper sessionWrapper2 = sessionWrapper;
        Intrinsics.checkNotNullParameter(sessionWrapper2, "it");
        return Boolean.valueOf(Intrinsics.areEqual(sessionWrapper2.appName, this.intent.getStringExtra("android.media.extra.PACKAGE_NAME")));
    }
}
