/*
 * Where a recognition model's files are: asset paths when bundled, absolute file paths when
 * downloaded.
 */
package unnamed;

public final class ModelPaths {
    public final boolean bundled;
    public final String modelPath;
    public final String tokensPath;

    public ModelPaths(boolean bundled, String modelPath, String tokensPath) {
        this.bundled = bundled;
        this.modelPath = modelPath;
        this.tokensPath = tokensPath;
    }
}
