/*
 * Reads a page's shapes XML entry with a pull parser and keeps each shape as a Region keyed by its
 * numeric id. The constructor runs a three-state loop. State 0 waits for a shapes element, and
 * state 1 waits for a shape and builds its Shape through Shape.create. State 2 feeds coordinate
 * elements into that shape until the closing shape tag stores it and goes back to state 1. Because
 * the map is a TreeMap, iteration follows ascending signed id order; once built, the collection
 * supports add, remove, size and iteration but not clear or retainAll.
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

/**
 * A collection of the shape areas read from a page's areas file, keyed by id.
 */
public final class ShapeCollection extends AbstractCollection {
    /**
     * Page whose entry is parsed: its document opens the stream, and its qualified name names the
     * entry.
     */
    PageTemplate      source;
    /**
     * A later shape whose id is already present replaces the earlier one.
     */
    Map<Long, Region> shapesById;
    /**
     * This parses the areas file of the given page.
     */
    public ShapeCollection(PageTemplate source) {
        this.source = source;
        try {
            this.shapesById = new TreeMap<Long, Region>();
            InputStream shapesXmlStream = source.document.openEntry(source
                    .getQualifiedName());
            XmlPullParser shapesXmlParser = new KXmlParser();
            shapesXmlParser.setInput(new BufferedReader(
                    new InputStreamReader(shapesXmlStream, "UTF-8"), 1024));
            String tagName;
            int state = 0;
            Region currentShape = null;
            // Ends only on END_DOCUMENT; text events, and tags that do not fit the current state,
            // leave the state unchanged.
            shapeparse: while (true) {
                int eventType = shapesXmlParser.next();
                tagName = shapesXmlParser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    switch (state) {
                    case 0:
                        // In entry
                        if ("shapes".equals(tagName)) {
                            state = 1;

                        }
                        break;
                    case 1:
                        // Looking for a shape
                        if ("shape".equals(tagName)) {
                            String theShapeType = shapesXmlParser
                                             .getAttributeValue(null, "shape");
                            String theShapeId = shapesXmlParser.getAttributeValue(null, "id");
                            long theId;
                            // The id is hex after a two-character prefix, which substring(2)
                            // drops. "0x1F" gives 31, and "0x1:2" gives (1 << 32) | 2 =
                            // 4294967298. An id whose top bit ends up set is negative, so it sorts
                            // before all others.
                            if (theShapeId.contains((":"))) {
                                String[] idHalves = theShapeId.split(":");
                                theId = (Long.parseLong(idHalves[0].substring(2), 16) << 32)
                                        | Long.parseLong(idHalves[1], 16);
                            } else {
                                theId = (Long.parseLong(theShapeId.substring(2),
                                        16));
                            }
                            currentShape = new Region(Shape.create(theShapeType, theId), theId);
                            state = 2;
                        }
                        break;
                    case 2:
                        // Reading shape, looking for coordinates
                        if ("coordinate".equals(tagName)) {
                            // A coordinate whose x or y is missing or not a number is skipped, and
                            // nothing is added.
                            try {
                                int theX = Integer.parseInt(shapesXmlParser
                                        .getAttributeValue(null, "x"));
                                int theY = Integer.parseInt(shapesXmlParser
                                        .getAttributeValue(null, "y"));
                                if (currentShape != null) {
                                    currentShape.getOwner().addPoint(theX, theY);
                                }
                            } catch (NullPointerException e) {
                            } catch (NumberFormatException e) {
                            }
                        }
                        break;
                    default:
                        break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    switch (state) {
                    case 2:
                        // Reading shape
                        if ("shape".equals(tagName)) {
                            // currentShape cannot be null here, because state 2 is entered only
                            // right after it is set.
                            this.shapesById.put(Long.valueOf(currentShape
                                    .getId()), currentShape);
                            currentShape = null;
                            state = 1;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break shapeparse;
                }
            }
        } catch (IOException e) {
            // Read and XML errors become AfdException. Other exceptions, such as an unknown shape
            // type from Shape.create or a malformed hex id, pass through unchanged.
            throw new AfdException("Unable to load areas file");
        } catch (XmlPullParserException e) {
            throw new AfdException("Unable to load areas file");
        }
    }
    @Override
    public boolean add(Object shape) {
        // Anything that is not a Region fails with ClassCastException.
        return addShape((Region) shape);
    }
    public boolean addShape(Region shape) {
        // Returns true even when this replaces an entry with the same id, in which case size does
        // not grow.
        this.shapesById.put(Long.valueOf(shape.getId()), shape);
        return true;
    }
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }
    @Override
    public Iterator<Region> iterator() {
        // Values come out in the TreeMap's key order, that is, ascending id.
        return this.shapesById.values().iterator();
    }
    @Override
    public boolean remove(Object item) {
        // Removes by id. The entry under that id is taken out even if it holds a different Region
        // object, but true comes back only when the removed value is this very item; with no
        // entry, the result is false.
        return (item instanceof Region)
                && this.shapesById.remove(Long.valueOf(((Region) item).getId())) == item;
    }
    @Override
    public boolean retainAll(Collection other) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int size() {
        return this.shapesById.size();
    }
}
