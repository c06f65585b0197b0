/*
 * Returns a font resource as a Typeface through the context's Resources.
 */
package resources;

import android.content.Context;
import android.graphics.Typeface;

public abstract class ContextColors {
    /**
     * The font resource with this id.
     */
    public static Typeface getFont(Context context, int id) {
        return context.getResources().getFont(id);
    }
}
