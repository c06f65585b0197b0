package player;

/**
 * Font resource ID that must match the packaged resource table.
 */
public abstract class IntegerIds {
    public static int dropdownFont = 2131296256;
}
