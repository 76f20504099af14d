package app.flow;

import se.TreeNode;
import tg.Traversal.IterableSource;

/**
 * Maps a {@link TreeNode} to the iterable of its children.
 */
class IterableMapper implements IterableSource {
    /**
     * Holds no state, so one shared instance is enough.
     */
    public static final IterableMapper INSTANCE = new IterableMapper();

    @Override
    public Iterable iterableOf(Object node) {
        // Any node that is not a TreeNode throws ClassCastException here.
        return TreeNodes.childrenOf((TreeNode) node);
    }

    public IterableMapper() {
    }
}
