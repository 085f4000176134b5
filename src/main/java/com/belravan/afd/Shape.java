/*
 * Models a shape as an id plus a flat list of integer pixel coordinates stored as alternating x
 * and y values, so point i sits at list positions 2i and 2i+1. The base constructor is private, so
 * every instance is one of the seven nested final subclasses, which add no state and only mark the
 * kind. Parsing code gets an instance from create with a type string and an id, then appends
 * points with addPoint. pointCount, getPoint, hashCode and toString read that state back.
 */
package com.belravan.afd;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a geometrical shape in a handwritten image.
 */
public class Shape {
    /**
     * Rectangle
     */
    public static final class Rectangle extends Shape {
        Rectangle(long id) {
            super(id);
        }
    }
    /**
     * Ellipse
     */
    public static final class Ellipse extends Shape {
        Ellipse(long id) {
            super(id);
        }
    }
    /**
     * Polygon
     */
    public static final class Polygon extends Shape {
        Polygon(long id) {
            super(id);
        }
    }
    /**
     * Polyline
     */
    public static final class Polyline extends Shape {
        Polyline(long id) {
            super(id);
        }
    }
    /**
     * Freehand Stroke
     */
    public static final class Stroke extends Shape {
        Stroke(long id) {
            super(id);
        }
    }
    /**
     * Line Segment
     */
    public static final class LineSegment extends Shape {
        LineSegment(long id) {
            super(id);
        }
    }
    /**
     * Point
     */
    public static final class Point extends Shape {
        Point(long id) {
            super(id);
        }
    }
    /**
     * Identifier read from the areas file; hashCode and the hex id printed by toString both come
     * from it.
     */
    protected long           shapeId;
    /**
     * addPoint appends values in x,y pairs, so the list size stays even.
     */
    private List<Integer>    coordinates;
    private Shape(long id) {
        this.shapeId = id;
        this.coordinates = new ArrayList<Integer>();
    }
    /** Method to create shape based on shape type. */
    static Shape create(String type, long id) {
        // Matching is exact and case-sensitive against the tags "Point", "LineSegment", "Rect",
        // "Ellips", "Poly", "Polyline" and "Stroke". Any other string, null included, ends in the
        // exception below, so callers never get null back.
        Shape s;
        if ("Point".equals(type)) {
            s = new Point(id);
        } else if ("LineSegment".equals(type)) {
            s = new LineSegment(id);
        } else if ("Rect".equals(type)) {
            s = new Rectangle(id);
        } else if ("Ellips".equals(type)) {
            s = new Ellipse(id);
        } else if ("Poly".equals(type)) {
            s = new Polygon(id);
        } else if ("Polyline".equals(type)) {
            s = new Polyline(id);
        } else if ("Stroke".equals(type)) {
            s = new Stroke(id);
        } else {
            throw new UnsupportedOperationException("Unsupported shape type: " + type);
        }
        return s;        
    }
    /** Get point count. */
    public int pointCount() {
        // Each point uses two list entries, so six stored values give 3 points.
        return coordinates.size() / 2;
    }
    /** Add a point to the shape, by pixel. */
    public void addPoint(int x, int y) {
        coordinates.add(x);
        coordinates.add(y);
    }
    /** Get one point, by index, using 0 based numbering. */
    public int[] getPoint(int index) {
        // Valid indexes run from 0 to pointCount()-1, so with 3 points, index 3 is rejected.
        if (index < 0 || pointCount() <= index) {
            throw new IndexOutOfBoundsException("Index out of range:" + index);
        }
        // Index 1 reads list positions 2 and 3. The array is new on each call, so changing it does
        // not alter the shape.
        return new int[] { coordinates.get(index * 2), coordinates.get(index * 2 + 1) };
    }
    /** Area of the shape; not implemented. */
    public int getArea() {
        throw new UnsupportedOperationException("not implemented");
    }
    /**
     * Center of mass of the shape; not implemented.
     */
    public int[] getCenterOfMass() {
        throw new UnsupportedOperationException("not implemented");
    }
    /**
     * Equality of shapes is not implemented.
     */
    @Override
    public boolean equals(Object other) {
        throw new UnsupportedOperationException(
                "not implemented");
    }
    /**
     * The hash code is derived from the shape id.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; id 0x100000002 gives
        // 1 ^ 2 = 3.
        return (int) (shapeId ^ (shapeId >>> 32));
    }
    /**
     * Get a textual representation of the shape.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Shape[");
        // The label follows the runtime subclass; a Point with id 0x1f and two points prints as
        // Shape[Point,id=0x1f,points=2].
        b.append(this instanceof Point ? "Point"
                : this instanceof LineSegment ? "Line Segment"
                        : this instanceof Rectangle ? "Rectangle"
                                : this instanceof Ellipse ? "Ellipse"
                                        : this instanceof Polygon ? "Polygon"
                                                : this instanceof Polyline ? "Polyline"
                                                        : this instanceof Stroke ? "Stroke"
                                                                : "Unknown shape");
        b.append(",id=0x").append(Long.toHexString(this.shapeId));
        b.append(",points=").append(pointCount()).append(']');
        return b.toString();
    }
}
