/*
 * Holds the view-tag key under which ViewTreeOwnerKt stores an owner.
 */
package viewtree;

public abstract class TagIds {
    public static int ownerTagId = 2131362428;
}
