/*
 * Attaches the owner to a single view as a tag under ownerTagId.
 */
package viewtree;

import android.view.View;

public abstract class ViewTreeOwnerKt {
    public static final void setViewTreeOwner(View view, LifecycleSavedStateOwner owner) {
        view.setTag(TagIds.ownerTagId, owner);
    }
}
