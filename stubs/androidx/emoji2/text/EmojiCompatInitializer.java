/*
 * Stand-in for androidx.emoji2's EmojiCompatInitializer, an AAR that no registry serves in a form
 * this build can use. EmojiCompatLoader only takes it as a constructor argument.
 */
package androidx.emoji2.text;

public class EmojiCompatInitializer {
}
