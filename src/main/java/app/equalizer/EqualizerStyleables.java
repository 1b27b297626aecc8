/*
 * Holds one fixed array of attribute ids, named for the equalizer.
 */
package app.equalizer;

public final class EqualizerStyleables {
    public static final int[] EQUALIZER_ATTRS = {16842930, 16843256, 2130968886, 2130968887, 2130969462};
}
