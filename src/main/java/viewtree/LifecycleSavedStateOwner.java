/*
 * A lifecycle owner that also returns a saved-state registry owner.
 */
package viewtree;

import androidx.lifecycle.LifecycleOwner;

public interface LifecycleSavedStateOwner extends LifecycleOwner {
    androidx.savedstate.SavedStateRegistryOwner getSavedStateRegistryOwner();
}
