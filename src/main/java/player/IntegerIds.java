package player;

/**
 * Integer resource ID that must match the packaged resource table.
 */
public abstract class IntegerIds {
    public static int integer2131296256 = 2131296256;
}
