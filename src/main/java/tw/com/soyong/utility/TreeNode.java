/*
 * Keeps the links of one catalogue node: addChild sets the child's parent and appends it, so a
 * walk can go up through getParent or down through getChildren.
 */
package tw.com.soyong.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a book's catalogue tree. The root has no parent.
 */
public class TreeNode {
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();

    /** Appends a child and makes this node its parent. */
    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    /** The parent node, or null at the root. */
    public TreeNode getParent() {
        return parent;
    }

    /** The children in the order they were added. */
    public List<TreeNode> getChildren() {
        // Returns the node's own list, not a copy; a child added straight to it gets no parent
        // link.
        return children;
    }
}
