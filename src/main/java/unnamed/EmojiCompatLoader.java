/*
 * LoadCallback that holds the LoadListener passed at construction; the initializer argument is not
 * kept.
 */
package unnamed;

import androidx.emoji2.text.EmojiCompatInitializer;

public final class EmojiCompatLoader implements LoadCallback {
    public final LoadListener listener;

    public EmojiCompatLoader(EmojiCompatInitializer initializer, LoadListener listener) {
        this.listener = listener;
    }
}
