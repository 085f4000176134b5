/*
 * Pairs a numeric id with a text value, which PropertyList takes from a property tag's data
 * attribute.
 */
package com.belravan.afd;

public final class Property {
    private long id;
    private String name;

    public Property(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    /**
     * Compares names only, so two properties with different ids but the same name are equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof Property && ((Property) obj).name.equals(name);
    }

    public String toString() {
        return "Property[" + name + ']';
    }
}
