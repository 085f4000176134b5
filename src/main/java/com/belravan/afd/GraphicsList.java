/*
 * Loads the graphics elements of one page template. It streams the template's entry from its
 * document as UTF-8 XML and turns each tag inside <graphics> into a GraphicsElement. Elements live
 * in a map ordered by id, which iteration follows. The collection can shrink through remove, but
 * clear and retainAll throw. AttributeReader gives each element read access to the attributes of
 * the tag the parser is currently on.
 */
package com.belravan.afd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GraphicsList extends AbstractCollection {
    /**
     * TreeMap keyed by element id, so iteration runs in ascending id order, and a later tag whose
     * id was already seen replaces the earlier element.
     */
    Map<Long, GraphicsElement> elements;
    PageTemplate pageTemplate;

    GraphicsList(PageTemplate pageTemplate) {
        this.pageTemplate = pageTemplate;
        try {
            elements = new TreeMap<Long, GraphicsElement>();
            // The entry is the template's folder and file name joined by a slash; for example,
            // folder pages and file p1.xml give pages/p1.xml.
            InputStream is = pageTemplate.document.openEntry(pageTemplate.getPath());
            XmlPullParser parser = new KXmlParser();
            AttributeReader reader = new AttributeReader(parser);
            parser.setInput(new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024));
            // phase 1: inside the <graphics> element
            int phase = 0;
            // Every start tag met while phase is 1 becomes an element, at any nesting depth. Tags
            // before the first <graphics> and after its end tag are skipped, and a later
            // <graphics> block is read the same way.
            OUTER:
            while (true) {
                int type = parser.next();
                String name = parser.getName();
                if (type == XmlPullParser.START_TAG) {
                    switch (phase) {
                        case 0:
                            if ("graphics".equals(name)) {
                                phase = 1;
                            }
                            break;
                        case 1:
                            // The elemid attribute goes through AfdDocument.parseLongValue; the
                            // tag name alone selects the element type.
                            GraphicsElement element = GraphicsElement.create(name,
                                    AfdDocument.parseLongValue(parser.getAttributeValue(null, "elemid")));
                            // Must run at this point, because the reader reads the current tag and
                            // the next parser.next() moves past it.
                            element.readAttributes(reader);
                            elements.put(element.getId(), element);
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    switch (phase) {
                        case 1:
                            if ("graphics".equals(name)) {
                                phase = 0;
                            }
                            break;
                    }
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    break OUTER;
                }
            }
        } catch (IOException exc) {
            // Read failures and XML failures both become the same unchecked AfdException, and the
            // cause is not attached.
            throw new AfdException("Unable to load gfx file");
        } catch (XmlPullParserException exc) {
            throw new AfdException("Unable to load gfx file");
        }
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public Iterator<GraphicsElement> iterator() {
        return elements.values().iterator();
    }

    /**
     * Removes only the exact instance stored under the element's id. A different object with the
     * same id leaves the map unchanged, and the call returns false.
     */
    public boolean remove(Object o) {
        if (!(o instanceof GraphicsElement))
            return false;
        // elements are keyed by their id
        Long id = ((GraphicsElement) o).getId();
        return elements.get(id) == o && elements.remove(id) == o;
    }

    public int size() {
        return elements.size();
    }

    public boolean addElement(GraphicsElement element) {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean add(Object o) {
        return addElement((GraphicsElement) o);
    }

    public boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Inner class that shares the list's parser. Each getter looks up a plain attribute name on
     * the current tag and falls back when it is missing: null for strings, 0 for numbers.
     */
    class AttributeReader {
        XmlPullParser parser;

        public AttributeReader(XmlPullParser parser) {
            this.parser = parser;
        }

        public String getString(String name) {
            return parser.getAttributeValue(null, name);
        }

        public float getFloat(String name) {
            String value = parser.getAttributeValue(null, name);
            return (value != null) ? AfdDocument.parseFloatValue(value) : 0.0f;
        }

        public int getInt(String name) {
            String value = parser.getAttributeValue(null, name);
            return (value != null) ? AfdDocument.parseIntValue(value) : 0;
        }
    }
}
