/*
 * Nodes form the path tree of ZIP entries that AfdDocument builds: inner nodes map component names
 * to children, and leaves hold the entry. The constructor that takes a split path builds the whole
 * chain below it recursively, so one addChild call adds every missing component.
 */
package com.belravan.afd;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

public class Node {
    AfdDocument owner;
    String name;
    Node parent;
    Map<String, Node> children;
    ZipEntry entry;
    public Node(AfdDocument owner) {
        this.owner = owner;
        children = new HashMap<String, Node>();
    }
    
    /**
     * Example: parts ["a","b","c"] with offset 1 and name "a" give a, then child b, then
     * grandchild c holding the entry; leaves keep children null.
     */
    public Node(AfdDocument owner, String name, String[] parts, int offset, Node parent, ZipEntry entry) {
        this.owner = owner;
        this.name = name;
        this.parent = parent;
        if(offset < parts.length) {
            children = new HashMap<String, Node>();
            children.put(parts[offset], new Node(owner, parts[offset], parts, offset + 1, this, entry));
        }else {
            this.entry = entry;
        }
    }
    

    /**
     * Leaves have a null map, so they report no children.
     */
    public Node getChild(String name) {
        return (children != null) ? children.get(name) : null;
    }
    
    public InputStream openStream() throws IOException {
        return owner.openEntryStream(entry);
    }

    /**
     * Adds a child node
     */
    public void addChild(String name, String[] parts, int offset, ZipEntry zipEntry) {
        children.put(name, new Node(owner, name, parts, offset, this, zipEntry));
    }
    
}
