/*
 * Builds a tree of elements from an XML stream and turns it into nested Records. PullHandler is an
 * inner class, so one is created through an XMLNode instance. Its parse() walks the parser's
 * events and fills in each node's name, attributes, text and children, and toRecord() is then
 * called on the returned root.
 */
package com.dalmeria.studio.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of an XML document: its name, attributes, text and child elements. PullHandler
 * reads a document into a tree of them, and toRecord gives the data in the shape of the JSON
 * replies.
 */
public class XMLNode {

    private String mName;
    private final Record mAttributes = new Record();
    private final StringBuilder mText = new StringBuilder();
    private final ArrayList<XMLNode> mChildren = new ArrayList<>();

    /**
     * The element's attributes and child elements as keys: a child with children or attributes
     * becomes a Record, any other child its trimmed text, and repeated children a RecordSet.
     */
    public Record toRecord() {
        // Groups children by name in order of first appearance, so <a><b/><c/><b/></a> gives keys
        // b then c, with b holding two values.
        LinkedHashMap<String, ArrayList<Object>> children = new LinkedHashMap<>();
        for (XMLNode child : mChildren) {
            if (!children.containsKey(child.mName)) {
                children.put(child.mName, new ArrayList<>());
            }
            // A leaf's text is trimmed, so <b> hi </b> gives "hi"; an element with children or
            // attributes keeps none of its own text.
            children.get(child.mName).add(child.mChildren.isEmpty() && child.mAttributes.isEmpty()
                    ? child.mText.toString().trim()
                    : child.toRecord());
        }

        Record record = new Record(mAttributes);
        for (Map.Entry<String, ArrayList<Object>> entry : children.entrySet()) {
            ArrayList<Object> values = entry.getValue();
            // One value is stored as it is and two or more go through Record.convert, so a single
            // <c> and a repeated <c> reach the caller in different shapes.
            record.put(entry.getKey(), values.size() == 1 ? values.get(0) : Record.convert(values));
        }
        return record;
    }

    public class PullHandler {

        /**
         * @return the document's root element
         * @throws IllegalStateException when the document can't be read
         */
        public XMLNode parse(InputStream in) {
            // Stack of the open elements: the last one is the parent of the next start tag and
            // receives any text.
            ArrayList<XMLNode> path = new ArrayList<>();
            XMLNode root = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to detect the encoding from the stream.
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        XMLNode node = new XMLNode();
                        node.mName = parser.getName();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            node.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        if (path.isEmpty()) {
                            root = node;
                        } else {
                            path.get(path.size() - 1).mChildren.add(node);
                        }
                        path.add(node);
                    } else if (event == XmlPullParser.TEXT && !path.isEmpty()) {
                        // Text before the root is skipped, and text split around child elements is
                        // appended into one buffer.
                        path.get(path.size() - 1).mText.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        path.remove(path.size() - 1);
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException("The XML could not be read", e);
            }
            return root;
        }
    }
}
