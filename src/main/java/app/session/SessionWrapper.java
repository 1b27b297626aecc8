/*
 * A value holder for one audio session: the owning app's name, its effect holder, its coroutine
 * scope and a mutable flag. equals and hashCode cover all four fields, including the mutable
 * isMarkedForDeath. Changing that flag therefore changes both results, so it must not change while
 * the instance sits in a hashed collection.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class SessionWrapper {
    public final String appName;
    public final EffectHolder v4aDriver;
    public final CoroutineScope scope;
    public boolean isMarkedForDeath;

    public SessionWrapper(String appName, EffectHolder v4aDriver, CoroutineScope scope, boolean isMarkedForDeath) {
        // Only the scope is required. appName and v4aDriver may be null, and ReleaseSessionAction
        // checks the driver for null.
        Intrinsics.checkNotNullParameter(scope, "scope");
        this.appName = appName;
        this.v4aDriver = v4aDriver;
        this.scope = scope;
        this.isMarkedForDeath = isMarkedForDeath;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SessionWrapper) {
            SessionWrapper sessionWrapper = (SessionWrapper) obj;
            if (Intrinsics.areEqual(this.appName, sessionWrapper.appName) && Intrinsics.areEqual(this.v4aDriver, sessionWrapper.v4aDriver) && Intrinsics.areEqual(this.scope, sessionWrapper.scope) && this.isMarkedForDeath == sessionWrapper.isMarkedForDeath) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        String str = this.appName;
        int i = 0;
        // Combines the field hashes with the multiplier 31, treating null fields as 0.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        EffectHolder v4aDriver = this.v4aDriver;
        int hashCode2 = (hashCode + (v4aDriver != null ? v4aDriver.hashCode() : 0)) * 31;
        CoroutineScope scope = this.scope;
        if (scope != null) {
            i = scope.hashCode();
        }
        int i2 = (hashCode2 + i) * 31;
        boolean z = this.isMarkedForDeath;
        // The flag adds 1 when set and 0 otherwise.
        return i2 + (z ? 1 : 0);
    }

    public String toString() {
        // Produces text such as "SessionWrapper(appName=x, v4aDriver=..., scope=...,
        // isMarkedForDeath=false)".
        StringBuilder builder = new StringBuilder("SessionWrapper(appName=");
        builder.append(this.appName);
        builder.append(", v4aDriver=");
        builder.append(this.v4aDriver);
        builder.append(", scope=");
        builder.append(this.scope);
        builder.append(", isMarkedForDeath=");
        builder.append(this.isMarkedForDeath);
        builder.append(")");
        return builder.toString();
    }
}
