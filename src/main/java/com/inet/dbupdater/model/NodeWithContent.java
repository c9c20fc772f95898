/*
 * Collects text given to readString into one buffer and hands it out normalized: each line
 * trimmed, blank lines dropped and every kept line ending in a newline.
 */
package com.inet.dbupdater.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract node that reads text content from the xml file
 */
public abstract class NodeWithContent extends Node {

    private StringBuilder content = new StringBuilder();

    /**
     * Reset whenever content changes; getContent overwrites it with a freshly normalized string on
     * every call rather than reading it.
     */
    private String contentCache = null;

    @Override
    public void readString(String statements) {
        content.append(statements);
        contentCache = null;
    }

    @Override
    public String getContent() {
        contentCache = getNormalizedContent();
        return contentCache;
    }

    @Override
    public List<String> getContentLines() {
        String con=getContent();
        // Empty content gives an empty list, since splitting an empty string would yield one empty
        // element.
        String[] lines=con.isEmpty() ? new String[0] : con.split("\n");
        List<String> list=new ArrayList<>();
        for(String s:lines){
            list.add(s);
        }
        return list;
    }

    private String getNormalizedContent(){
        String buffer=content.toString();
        if(buffer.length()==0)
            return buffer;
        String[] parts=buffer.split("\n(\r?)");
        StringBuilder newContent = new StringBuilder();
        for(String part:parts) {
            // A carriage return before a newline is removed by trim instead.
            String line=part.trim();
            if(line.length()>0) {
                newContent.append(line).append('\n');
            }
        }
        return newContent.toString();
    }

    @Override
    public void clear() {
        super.clear();
        content = new StringBuilder();
        contentCache = null;
    }

    public void clearContent() {
        content = new StringBuilder();
        contentCache = null;
    }
}
