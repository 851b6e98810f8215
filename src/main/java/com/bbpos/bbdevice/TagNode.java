/*
 * Node of a tag tree holding a tag, key, value, child nodes and a closed flag. Nodes order by tag,
 * ignoring case.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class TagNode implements Comparable
{
    String tag;
    String key;
    String value;
    List<TagNode> children;
    boolean closed;
    
    public int compareByTag(TagNode node)
    {
        return tag.compareToIgnoreCase(node.tag);
    }
    
    @Override
    public int compareTo(Object otherObject)
    {
        // Throws ClassCastException if the argument is not a TagNode.
        return compareByTag((TagNode)otherObject);
    }
}
