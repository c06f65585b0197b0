/*
 * Checks two small Kotlin helpers from Java: that setViewTreeOwner tags a view with the owner, and
 * that listOfSingle wraps one object.
 */
package viewtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistryOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import player.ListUtilsKt;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeOwnerKtTest {

    @Test
    public void setViewTreeOwnerStoresTheOwnerUnderItsTag() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Getters returning null are enough, since only the stored reference is compared.
        LifecycleSavedStateOwner owner = new LifecycleSavedStateOwner() {
            @Override public SavedStateRegistryOwner getSavedStateRegistryOwner() { return null; }

            @Override public Lifecycle getLifecycle() { return null; }
        };

        ViewTreeOwnerKt.setViewTreeOwner(view, owner);

        // assertSame: the owner object itself is kept under TagIds.ownerTagId, not a wrapper or
        // copy.
        assertSame(owner, view.getTag(TagIds.ownerTagId));
    }

    @Test
    public void listOfSingleHoldsJustTheObject() {
        // List equality compares elements, so any one-element list holding "x" passes.
        assertEquals(java.util.List.of("x"), ListUtilsKt.listOfSingle("x"));
    }
}
