/*
 * Walks a tag tree depth-first and calls the visitor on each compound after its children, counting
 * the visits that return true. Compounds descend into child compounds and lists that the filter
 * allows. Lists descend only when their elements are compounds or lists, and any other root
 * returns 0.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class CompoundTagTraversal {
    private CompoundTagTraversal() {
    }

    /** Visits nested CompoundTags in a stable depth-first post-order and counts visitor changes. */
    public static int visitPostOrder(Tag root, Predicate<CompoundTag> visitor) {
        // This overload uses a filter that admits every branch.
        return visitPostOrder(root, visitor, (parent, key) -> true);
    }

    /**
     * Visits only nested containers selected by the traversal filter. Returning false prevents the
     * traversal from entering that branch.
     */
    public static int visitPostOrder(Tag root, Predicate<CompoundTag> visitor,
                                     BiPredicate<CompoundTag, String> traverseChild) {
        int changes = 0;
        if (root instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                Tag child = compound.get(key);
                // The filter is asked only about container children of a compound. Elements of a
                // list are entered without a filter check, since they have no key.
                if ((child instanceof CompoundTag || child instanceof ListTag)
                        && traverseChild.test(compound, key)) {
                    changes += visitPostOrder(child, visitor, traverseChild);
                }
            }
            // The visitor runs after all descendants, so it sees a compound whose children were
            // already processed.
            if (visitor.test(compound)) changes++;
        } else if (root instanceof ListTag list
                && (list.getElementType() == Tag.TAG_COMPOUND || list.getElementType() == Tag.TAG_LIST)) {
            for (int index = 0; index < list.size(); index++) {
                changes += visitPostOrder(list.get(index), visitor, traverseChild);
            }
        }
        return changes;
    }
}
