/*
 * Wraps one object in a one-element List using Kotlin's listOf.
 */
package player;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class ListUtilsKt {
    public static List listOfSingle(Object obj) {
        return CollectionsKt.listOf(new Object[]{obj});
    }
}
