package viewtree;

import androidx.lifecycle.l_2;

/**
 * The owner type that setViewTreeOwner stores under TagIds.ownerTagId.
 */
public interface LifecycleSavedStateOwner extends l_2 {
    androidx.savedstate.a_2 getSavedStateRegistryOwner();
}
