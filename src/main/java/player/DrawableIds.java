/*
 * Holds nine identifiers as static ints: three named for a dropdown item, a selected dropdown item
 * and a dropdown background, and six named only by their own number.
 */
package player;

/**
 * Drawable resource IDs. Each must match the packaged resources exactly.
 */
public abstract class DrawableIds {
    public static int drawable2131230846 = 2131230846;
    public static int drawable2131230847 = 2131230847;
    public static int dropdownItem = 2131230889;
    public static int dropdownItemSelected = 2131230890;
    public static int drawable2131230983 = 2131230983;
    public static int drawable2131230984 = 2131230984;
    public static int drawable2131231018 = 2131231018;
    public static int drawable2131231019 = 2131231019;
    public static int dropdownBackground = 2131231085;
}
