/*
 * One system bar's scrim colours for the light and the dark theme, and how to tell which applies.
 */
package unnamed;

public final class ColorPair {
    public final int lightScrim;
    public final int darkScrim;
    public final ColorState state;

    public ColorPair(int lightScrim, int darkScrim, ColorState state) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.state = state;
    }

    public int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
