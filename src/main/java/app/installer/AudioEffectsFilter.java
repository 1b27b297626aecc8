/*
 * Accepts any file whose name contains audio_effects, whatever its directory, through one shared
 * instance.
 */
package app.installer;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioEffectsFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File dir, final String name) {
        return name.contains("audio_effects");
    }

    public static final AudioEffectsFilter INSTANCE = new AudioEffectsFilter();
}
