package com.lanretro.platform.r3.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.StringUtils;

/**
 * Mutable Prefix tree with the ability to find the longest prefix.
 */
public class R3PrefixTree<T> {

    /**
     * Node in the Prefix Tree. Each Node can optionally have a value 
     */
    protected class Node {

        /** NULL constructor */
        public Node() {}

        /**
         * Get the value associated with this node
         * @return T the value associated with this node
         */
        public T getData() {
            return data;
        }

        /**
         * Set the value associated with this node
         * @param data T the value associated with this node
         */
        public void setData(T data) {
            this.data = data;
        }

        /**
         * Create a new Node with identical values to this Node and it's children.
         * @return New Node instances identical to this Node and it's children.
         */
        public Node copy() {
            // This is a deep copy of the node structure, but data values are shared by reference,
            // not copied.
            Node newNode = new Node();
            newNode.data = data;
            for (Map.Entry<String, Node> i : children.entrySet()) {
                newNode.children.put(i.getKey(), i.getValue().copy());
            }
            return newNode;
        }

        /**
         * Find a child with a given name (element)
         * @param element given name of node
         * @param bWildcard try finding a wildcard node if no exact match is found if true
         * @return Child Node that matches or NULL
         */
        public Node find(final String element, boolean bWildcard) {
            // An exact child always wins over "*". The wildcard matches exactly one element at
            // this level.
            Node found = children.get(element);
            if (null == found && bWildcard) {
                found = children.get("*");
            }
            return found;
        }

        /**
         * Add a new child with the name given (element). If a child with this name already
         * exists, the existing value will be returned.
         * @param element name of child to be added
         * @return Added child node 
         */
        public Node addChild(final String element) {
            // Adding an existing name returns the existing child, so shared prefixes reuse one
            // branch.
            Node ret = children.get(element);
            if (null == ret) {
                ret = new Node();
                children.put(element, ret);
            }
            return ret;
        }

        /**
         * Remove a child with the name given (element).
         * @param element name of child to be removed
         */
        public void removeChild(final String element) {
            children.remove(element);
        }

        /**
         * Check if this node has any children
         * @return true if this node has children.  Otherwise, false.
         */
        public boolean hasChildren() {
            return !children.isEmpty();
        }

        /** 
        * {@inheritDoc}
        */
        @Override
        public int hashCode() {
            // Data and the whole subtree take part, so trees holding the same paths and values
            // hash alike regardless of insertion order.
            return new HashCodeBuilder(17, 31)
                .append(data)
                .append(children)
                .toHashCode();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public boolean equals(final Object other) {
            if(other == null)
            {
                return false;
            }
            if(other == this)
            {
                return true;
            }
            if(!(other instanceof R3PrefixTree.Node))
            {
                return false;
            }
            Node rhs = (Node)other;
            return new EqualsBuilder()
                .append(children, rhs.children)
                .append(data, rhs.data)
                .isEquals();
        }

        /** The children. */
        private final HashMap<String, Node> children = new HashMap<String, Node>();

        /** The data. */
        private T data;
    }

    /**
     * Add a new value to the prefix tree
     * @param path prefix
     * @param value prefix value
     * @throws IllegalArgumentException Zero length path not allowed
     */
    public void Add(final String path, final T value) throws IllegalArgumentException {
        // Checked before tokenizing because tokenizing drops empty elements, which would silently
        // merge "a//b" into "a/b". Leading and trailing slashes are still ignored.
        if(path.contains("//")){
            throw new IllegalArgumentException("Zero-length path elements are not allowed.");
        }
        // Elements are lower-cased and trimmed. An element "*" is stored literally and acts as a
        // wildcard during Find.
        String[] pathElements = StringUtils.tokenizeToStringArray(path.toLowerCase(), "/",true,false);

        Node current = root;

        for (String i : pathElements) {
            current = current.addChild(i);
        }

        // This replaces any value already stored at the same path.
        current.setData(value);
    }

    /**
     * Find value for an element on the tree using the longest match rule
     * @param path element to find
     * @return T Largest matching value or null
     */
    public T Find(final String path) {
        // Like Add and Remove, the path is lower-cased here, so elements match stored keys
        // regardless of case.
        return Find(StringUtils.tokenizeToStringArray(path.toLowerCase(), "/",true,false));
    }

    /**
     * Find value for an element on the tree using the longest match rule
     * @param pathElements element to find
     * @return T Largest matching value or null
     */
    public T Find(final String [] pathElements) {
        // Longest match: with "a" mapped to X and "a/b/c" mapped to Y, Find("a/b/d") returns X and
        // Find("a/b/c/e") returns Y. Nodes without data never reset the result.
        T retVal = null;
        Node current = root;

        for (String i : pathElements) {
            current = current.find(i, true);
            if (null == current) {
                break;
            }
            T currentData = current.getData();
            if (currentData != null) {
                retVal = currentData;
            }
        }
        return retVal;
    }

    /**
     * Remove an element
     * @param path element to be removed
     */
    public void Remove(final String path) {
        // Removing a path that is not in the tree changes nothing.
        recursiveDelete(root, StringUtils.tokenizeToStringArray(path.toLowerCase(), "/", true, false), 0);
    }

    /**
     * Return all values from all nodes in the tree
     * @param unique if true return only unique values
     * @return values in the tree
     */
    public Collection<T> GetValues(final boolean unique) {
        // With unique set, a HashSet drops duplicates and has no order. Otherwise values come in
        // depth-first order, with sibling order left to HashMap.
        Collection<T> output = unique ? new HashSet<T>() : new LinkedList<T>();
        getAllNodeValues(root, output);
        return output;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
            .append(root)
            .toHashCode();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean equals(final Object other) {
        if(other == null)
        {
            return false;
        }
        if(other == this)
        {
            return true;
        }
        if(!(other instanceof R3PrefixTree))
        {
            return false;
        }
        R3PrefixTree<?> rhs = (R3PrefixTree<?>)other;
        return new EqualsBuilder()
            .append(root, rhs.root)
            .isEquals();
    }

    /**
     * Recursively deletes a node from the tree including pruning
     * empty branches and nodes with empty data
     * @param node current node
     * @param elements elements that lead to the node that needs to be deleted
     * @param depth current depth of the search
     * @return true if the node can be pruned by its parent, false otherwise
     */
    protected boolean recursiveDelete(final Node node, final String[] elements, final int depth) {
        // Clears the target's data, then prunes upward. Each parent drops a child only when that
        // child reports itself empty. Example: with only "a/b" stored, removing it deletes b, then
        // a, leaving just the root, which is never removed.
        if (node != null) {
            if (depth == elements.length) {
                node.setData(null);
                return !node.hasChildren();
            } else if (recursiveDelete(node.find(elements[depth], false), elements, depth + 1)) {
                node.removeChild(elements[depth]);
                return !node.hasChildren() && node.getData() == null;
            }
        }
        return false;
    }

    /**
     * Collect all values in a prefix tree
     * @param node current node
     * @param output output variable
     */
    protected void getAllNodeValues(final Node node, final Collection<T> output) {
        // Root data is included too.
        if (node.getData() != null) {
            output.add(node.getData());
        }
        for (Map.Entry<String, Node> i : node.children.entrySet()) {
            getAllNodeValues(i.getValue(), output);
        }
    }
    
    
    /** The root. */
    protected Node root;
    
    /**
     * Constructor
     */
    public R3PrefixTree() {
        root = new Node();
    }

    /**
     * Copy Constructor
     * @param other an already existing instance of prefix tree
     */
    public R3PrefixTree(R3PrefixTree<T> other) {
        // Later changes to either tree's structure do not affect the other, but the stored values
        // are shared.
        root = other.root.copy();
    }
}
