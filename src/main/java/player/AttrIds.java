/*
 * Gives integer identifiers for three attributes as public static fields.
 */
package player;

public abstract class AttrIds {
    public static int attrPrimary = 2130903041;
    public static int attrSecondary = 2130903042;
    public static int attrTertiary = 2130903043;
}
