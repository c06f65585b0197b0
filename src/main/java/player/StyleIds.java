/*
 * Holds one style identifier, named only by its own number.
 */
package player;

public abstract class StyleIds {
    public static int style2131558428 = 2131558428;
}
