package player;

import B.g_2;

import java.util.List;

public abstract class ListUtilsKt {
    /**
     * Passes obj as the only element of a one-element array.
     */
    public static List listOfSingle(Object obj) {
        return g_2.a(new Object[]{obj});
    }
}
