/*
 * Static helpers for mixing a seed with a hash, building short strings, closing resources and
 * checking arguments for null. The methods share no state and can be called in any order.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class CommonUtils {
    public  static final int[] SEQUENCE = {1,2,3,4,5};
    public static final int COUNT = 5;
	/**
	 * Adds Float.hashCode(value) to seed and multiplies by scale in int arithmetic, which wraps on
	 * overflow. The three hash helpers differ only in the hash used and in their parameter order.
	 */
	public static int hashFloat(final int seed, final int scale, final float value) {
        return (seed + Float.hashCode(value)) * scale;
	}
	/**
	 * Example: hashInt(3, 1, 31) gives (1 + 3) * 31 = 124, since Integer.hashCode returns the int
	 * itself.
	 */
	public static int hashInt(final int value, final int seed, final int scale) {
        return (seed + Integer.hashCode(value)) * scale;
    }
	/**
	 * A null text throws NullPointerException, since hashCode is called on it.
	 */
	public static int hashString(final int seed, final String text, final int scale) {
        return (seed + text.hashCode()) * scale;
	}
	public static String concatWithChar(final String left, final char separator, final String right) {
        StringBuilder builder = new StringBuilder(left);
        builder.append(separator);
        builder.append(right);
        return builder.toString();
    }
	/**
	 * Example: concatInt("id", 7) returns "id7".
	 */
	public static String concatInt(final String left, final int number) {
        final StringBuilder builder = new StringBuilder(left);
        builder.append(number);
        return builder.toString();
	}
	/**
	 * The parts are joined in argument order, so concatMixed("a", 1, "b", 2) returns "a1b2".
	 */
	public static String concatMixed(final String prefix, final int number, final String middle, final int value) {
        final StringBuilder sb = new StringBuilder(prefix);
        sb.append(number);
        sb.append(middle);
        sb.append(value);
        return sb.toString();
	}
	/**
	 * Mutates the caller's builder and returns its whole contents, not only the part appended
	 * here.
	 */
	public static String appendAndGet(final StringBuilder builder, final String text, final char suffix) {
        builder.append(text);
        builder.append(suffix);
        return builder.toString();
    }
    public static void closeResource(AutoCloseable closeable) throws Exception {
        boolean interrupted = false;
        // Any non-null argument passes this first check and is closed directly. A null argument
        // fails every instanceof test and reaches the IllegalArgumentException at the end.
        if (closeable instanceof AutoCloseable) {
            closeable.close();
        } else if (closeable instanceof ExecutorService) {
            ExecutorService pool = (ExecutorService) closeable;
            if (pool != ForkJoinPool.commonPool()) {
                if (!pool.isTerminated()) {
                    pool.shutdown();
                    // Wait for termination; on the first interrupt force shutdown, then restore the flag.
                    for (;;) {
                        try {
                            if (pool.awaitTermination(1L, TimeUnit.DAYS)) {
                                break;
                            }
                        } catch (InterruptedException ignored) {
                            if (!interrupted) {
                                interrupted = true;
                                pool.shutdownNow();
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (closeable instanceof TypedArray) {
            ((TypedArray) closeable).recycle();
        } else if (closeable instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) closeable).release();
        } else if (closeable instanceof MediaDrm) {
            ((MediaDrm) closeable).release();
        } else {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Returns quietly for null and calls Failures.fail() for any other value.
     */
    public static void requireNull(Object value) {
        if (value == null) {
            return;
        }
        Failures.fail();
    }
    /**
     * Each getClass call throws NullPointerException on a null argument, so the first null in the
     * order a to e stops the check.
     */
    public static void requireNonNullAll(final String a, final String b, final String c, final String d, final String e) {
        a.getClass();
        b.getClass();
        c.getClass();
        d.getClass();
        e.getClass();
    }
}
