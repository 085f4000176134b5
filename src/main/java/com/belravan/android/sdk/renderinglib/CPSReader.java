/*
 * Models a vector page as plain mutable data. A CPSPage holds a media size and an ordered list of
 * CPSObjects. Each object holds a colour, paint style settings and an ordered list of path
 * instructions, each with an end point and two control points. The static factory and add methods
 * build this tree one value at a time from primitive arguments, and readCPS passes the parse to
 * CPSNative. Integer codes for instruction type, fill mode, join and cap become enums, and any
 * unknown code falls back to a default.
 */
package com.belravan.android.sdk.renderinglib;

import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import java.util.ArrayList;

/*
 * This class is used to parse CPS objects and returns the corresponding page
 */
public class CPSReader {
    /*
     * Simple Java classes that map to the corresponding CPS object representation in java.
     */
    public static class CPSPoint {
        public float x;
        public float y;
        public CPSPoint(float x, float y) { this.x = x; this.y = y; }
    }

    public static class CPSSize {
        public float width;
        public float height;

        public CPSSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class CPSColor {
        public float c;
        public float m;
        public float y;
        public float k;
        public int rgb;

        public CPSColor(float c, float m, float y, float k, int rgb) {
            this.c = c;
            this.m = m;
            this.y = y;
            this.k = k;
            this.rgb = rgb;
        }

        /**
         * Only the four CMYK components are compared, so two colours that differ only in rgb count
         * as equal. This overloads equals rather than overriding equals(Object), so hash-based
         * collections still compare colours by identity.
         */
        public boolean equals(CPSColor other) {
            return (c == other.c && m == other.m && y == other.y && k == other.k);
        }
    }

    public static class CPSInstruction {
        public CPSPoint point;
        public CPSPoint ctrl1;
        public CPSPoint ctrl2;
        public Type type;

        public static enum Type {
            NONE,
            MOVETO,
            LINETO,
            CURVETO,
            CLOSESUBPATH;

            /**
             * Codes 1 to 4 map in declaration order. Any other value, including 0 and negatives,
             * gives NONE.
             */
            private static Type typeFromInt(int val) {
                Type type;
                switch (val) {
                    case 1:
                        type = MOVETO;
                        break;
                    case 2:
                        type = LINETO;
                        break;
                    case 3:
                        type = CURVETO;
                        break;
                    case 4:
                        type = CLOSESUBPATH;
                        break;
                    default:
                        type = NONE;
                }
                return type;
            }
        }

        /**
         * The raw integer type is converted here. An instruction therefore always holds an enum
         * value and never the original code.
         */
        public CPSInstruction(CPSPoint point, CPSPoint ctrl1, CPSPoint ctrl2, int type) {
            this.point = point;
            this.ctrl1 = ctrl1;
            this.ctrl2 = ctrl2;
            this.type = Type.typeFromInt(type);
        }
    }

    public static class CPSObject {
        public CPSColor color;
        public Style renderType;
        public float lineWidth;
        public Join lineJoin;
        public Cap lineCap;
        public float miterLimit;
        /**
         * Each object starts with its own empty list, so addInstruction and merge can append
         * without a null check.
         */
        public ArrayList<CPSInstruction> instructions = new ArrayList<CPSInstruction>();

        public CPSObject(CPSColor color, int type, float lineWidth, int join, int cap, float miter) {
            this.color = color;
            // Only code 2 selects FILL. Codes such as 0, 1 or 3 all give STROKE.
            if (type == 2) {
                renderType = Style.FILL;
            } else {
                renderType = Style.STROKE;
            }
            this.lineWidth = lineWidth;
            lineJoin = joinFromInt(join);
            lineCap = capFromInt(cap);
            this.miterLimit = miter;
        }

        /**
         * Code 1 gives ROUND and 2 gives BEVEL. Every other value gives MITER, which makes the
         * miter limit relevant.
         */
        private Join joinFromInt(int val) {
            Join result;
            switch (val) {
                case 1:
                    result = Join.ROUND;
                    break;
                case 2:
                    result = Join.BEVEL;
                    break;
                default:
                    result = Join.MITER;
            }
            return result;
        }

        /**
         * Code 1 gives ROUND and 2 gives SQUARE. Every other value gives BUTT.
         */
        private Cap capFromInt(int val) {
            Cap result;
            switch (val) {
                case 1:
                    result = Cap.ROUND;
                    break;
                case 2:
                    result = Cap.SQUARE;
                    break;
                default:
                    result = Cap.BUTT;
            }
            return result;
        }

        public void addInstruction(CPSInstruction instruction) {
            instructions.add(instruction);
        }

        /**
         * Floats are compared exactly, so widths of 1.0 and 1.0000001 do not match. Both objects
         * need a non-null colour, because the colour comparison reads fields of other.color.
         */
        public boolean matchesStyle(CPSObject other) {
            return (color.equals(other.color) &&
                    renderType == other.renderType &&
                    lineWidth == other.lineWidth &&
                    lineJoin == other.lineJoin &&
                    lineCap == other.lineCap &&
                    miterLimit == other.miterLimit);
        }

        /**
         * The other object's instructions are appended after this object's own, and other keeps
         * its list. Styles are not compared here; matchesStyle is the separate check.
         */
        public void merge(CPSObject other) {
            instructions.addAll(other.instructions);
        }
    }

    public static class CPSPage {
        public CPSSize mediaSize;
        public ArrayList<CPSObject> objects = new ArrayList<CPSObject>();

        public CPSPage(CPSSize mediaSize) {
            this.mediaSize = mediaSize;
        }

        public void addObject(CPSObject object) {
            objects.add(object);
        }
    }

    /*
     * Java methods that help assemble the page from native code.
     */
    public static CPSPage newCPSPage(float width, float height) {
        return new CPSPage(new CPSSize(width, height));
    }

    public static void addCPSObject(CPSPage page, CPSObject object) {
        page.addObject(object);
    }

    /**
     * The short codes for type, join and cap widen to int for the CPSObject constructor, which
     * maps them to enums.
     */
    public static CPSObject newCPSObject(float c, float m, float y, float k, int rgb,
                                         short type, float lineWidth, short join,
                                         short cap, float miter) {

        return new CPSObject(new CPSColor(c, m, y, k, rgb), type, lineWidth, join, cap, miter);
    }

    public static void addCPSInstruction(CPSObject object, CPSInstruction instruction) {
        object.addInstruction(instruction);
    }

    /**
     * All three points are always built, even for instruction types that use only the end point.
     * The pairs (x1, y1), (x2, y2) and (x3, y3) become point, ctrl1 and ctrl2.
     */
    public static CPSInstruction newCPSInstruction(float x1, float y1, float x2, float y2,
                                                   float x3, float y3, short instructionType) {

        CPSPoint point = new CPSPoint(x1, y1);
        CPSPoint ctrl1 = new CPSPoint(x2, y2);
        CPSPoint ctrl2 = new CPSPoint(x3, y3);

        return new CPSInstruction(point, ctrl1, ctrl2, instructionType);
    }

    /**
     * The domain and resolution values pass to CPSNative unchanged, and its page is returned as
     * is.
     */
    public static CPSPage readCPS(String cpsData, int domain, int resolution) {
        return CPSNative.readCPS(cpsData, domain, resolution);
    }
}
