/*
 * The single value of a call that returns nothing else.
 */
package unnamed;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
