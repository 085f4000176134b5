/*
 * Holds id-to-text properties, either starting empty or parsed from an XML stream read as UTF-8.
 * Only property tags inside a properties element are read. Each one gives an id from its id
 * attribute and a value from its data attribute, and entries are kept in a map ordered by id.
 * getValue looks a value up by id and addProperty stores one. clear, remove, retainAll and
 * removeAll all throw UnsupportedOperationException.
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

public final class PropertyList extends AbstractCollection {
    /**
     * TreeMap by id, so iteration runs in ascending id order, and a later property with the same
     * id replaces the earlier one.
     */
    Map<Long, Property> properties;

    public PropertyList() {
        properties = new TreeMap<Long, Property>();
    }

    public PropertyList(InputStream is) {
        load(is);
    }

    private void load(InputStream is) {
        try {
            properties = new TreeMap<Long, Property>();
            XmlPullParser parser = new KXmlParser();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
            parser.setInput(reader);
            // phase 1: inside the <properties> element
            int phase = 0;
            OUTER:
            while (true) {
                int type = parser.next();
                String name = parser.getName();
                if (type == XmlPullParser.START_TAG) {
                    switch (phase) {
                        case 0:
                            if ("properties".equals(name)) {
                                phase = 1;
                            }
                            break;
                        case 1:
                            if ("property".equals(name)) {
                                String text = parser.getAttributeValue(null, "data");
                                String id = parser.getAttributeValue(null, "id");
                                long propertyId;
                                // ids are hex with a two-character prefix, optionally split as "high:low"
                                if (id.contains(":")) {
                                    String[] parts = id.split(":");
                                    propertyId = (Long.parseLong(parts[0].substring(2), 16) << 32) | Long.parseLong(parts[1], 16);
                                } else
                                    propertyId = Long.parseLong(id.substring(2), 16);
                                properties.put(propertyId, new Property(propertyId, text));
                            }
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    switch (phase) {
                        case 1:
                            if ("properties".equals(name)) {
                                phase = 0;
                            }
                            break;
                    }
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    break OUTER;
                }
            }
        } catch (IOException exc) {
            // I/O errors and XML errors both become AfdException, and the cause is not attached.
            throw new AfdException("Unable to load properties file");
        } catch (XmlPullParserException exc) {
            throw new AfdException("Unable to load properties file");
        }
    }

    /**
     * Returns the stored text for the id, or null when nothing is stored under it.
     */
    public String getValue(long id) {
        Property property = properties.get(id);
        return (property == null) ? null : property.getName();
    }

    /**
     * Replaces any property already stored under the same id, and still returns true in that case.
     */
    public boolean addProperty(Property property) {
        properties.put(property.getId(), property);
        return true;
    }

    public Iterator<Property> iterator() {
        return properties.values().iterator();
    }

    public int size() {
        return properties.size();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o) {
        return addProperty((Property) o);
    }

    public boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }
}
