/*
 * Models the items of a page's graphics layer. The static factory maps an XML tag name to one of
 * the nested element types, and each type then fills itself from that tag's attributes through
 * readAttributes. All types share an id, a position and a size. Because the only constructor is
 * private, only classes nested in this one can extend it. Most kinds read their bounds, but the
 * two color kinds, the scale kind and ActionArea skip them, so their x, y, width and height stay
 * 0.
 */
package com.belravan.afd;

import java.util.Arrays;

public abstract class GraphicsElement {
    /**
     * Key under which GraphicsList stores the element in its id-ordered map, and the value
     * toString prints in hex.
     */
    private long id;
    /**
     * Protected so the nested kinds can reach the bounds directly; all four stay 0 until
     * readBounds or a setter runs.
     */
    protected float x;
    protected float y;
    protected float width;
    protected float height;

    /**
     * Private, so every subclass has to be one of the classes nested here, and create is the way
     * the parser obtains them.
     */
    private GraphicsElement(long id) {
        this.id = id;
    }

    /**
     * Matches the tag exactly and case-sensitively. The element comes back with only its id set,
     * so the caller must still run readAttributes on it. An unknown or null tag throws
     * UnsupportedOperationException, which GraphicsList does not catch, so it ends loading as is.
     */
    static GraphicsElement create(String tag, long id) {
        if ("image".equals(tag))
            return new ImageElement(id);
        else if ("text".equals(tag))
            return new TextElement(id);
        else if ("setcolor".equals(tag))
            return new RgbColor(id);
        else if ("setcmykcolor".equals(tag))
            return new CmykColor(id);
        else if ("setbase".equals(tag))
            return new ScaleElement(id);
        else if ("drawingarea".equals(tag))
            return new DrawingAreaElement(id);
        else if ("clearpattern".equals(tag))
            return new ClearPatternElement(id);
        else if ("dotcode".equals(tag))
            return new DotcodeElement(id);
        else if ("box".equals(tag))
            return new BoxElement(id);
        else if ("pidgetbox".equals(tag))
            return new PidgetBox(id);
        else if ("pattern".equals(tag))
            return new PatternElement(id);
        else if ("pidget".equals(tag))
            return new Pidget(id);
        else if ("actionarea".equals(tag))
            return new ActionArea(id);
        else
            throw new UnsupportedOperationException("Unsupported element: " + tag);
    }

    public long getId() {
        return id;
    }

    /**
     * Reads from the tag the reader's parser currently stands on, so it must run before the parser
     * advances; the reader keeps no copy of the attributes.
     */
    protected abstract void readAttributes(GraphicsList.AttributeReader attrs);

    /**
     * A missing attribute reads as 0 through AttributeReader.getFloat, so an element without
     * bounds sits at the origin with zero size.
     */
    protected void readBounds(GraphicsList.AttributeReader attrs) {
        setX(attrs.getFloat("x"));
        setY(attrs.getFloat("y"));
        setWidth(attrs.getFloat("width"));
        setHeight(attrs.getFloat("height"));
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    /**
     * Produces, for example,
     * GraphicsElement[id=0x2a,X=10.0,Y=20.0,width=5.0,height=5.0,type=Box[filled=true]]. The
     * nested type picks the bracketed suffix; a subclass with no branch here prints its class
     * inside angle brackets.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("GraphicsElement[id=0x").append(Long.toHexString(id));
        result.append(",X=").append(getX());
        result.append(",Y=").append(getY());
        result.append(",width=").append(getWidth());
        result.append(",height=").append(getHeight());
        result.append(",type=");
        // Every nested class is final and distinct, so at most one of these tests can match and
        // their order does not change the result.
        if (this instanceof ImageElement) {
            result.append("Image[").append("page=").append(((ImageElement) this).getPage()).append(",file=")
                    .append(((ImageElement) this).getFile()).append(']');
        } else if (this instanceof TextElement)
            result.append("Text[").append("text=").append(((TextElement) this).getText()).append(",angle=")
                    .append(((TextElement) this).getAngle()).append(']');
        else if (this instanceof RgbColor)
            result.append("RGB[").append(((RgbColor) this).getRed()).append(',')
                    .append(((RgbColor) this).getGreen()).append(',')
                    .append(((RgbColor) this).getBlue()).append(']');
        else if (this instanceof CmykColor)
            result.append("CMYK[").append(((CmykColor) this).getCyan()).append(',')
                    .append(((CmykColor) this).getMagenta()).append(',')
                    .append(((CmykColor) this).getYellow()).append(',')
                    .append(((CmykColor) this).getBlack()).append(']');
        else if (this instanceof ScaleElement)
            result.append("Scale[").append("scale=").append(((ScaleElement) this).getUnit())
                    .append("scale AU=").append(((ScaleElement) this).getUnitCode()).append(']');
        else if (this instanceof TextElement)
            result.append("Text[").append("text=").append(((TextElement) this).getText())
                    .append(",angle=").append(((TextElement) this).getAngle()).append(']');
        else if (this instanceof DrawingAreaElement)
            result.append("Drawing Area");
        else if (this instanceof ClearPatternElement)
            result.append("Clear Pattern");
        else if (this instanceof DotcodeElement)
            result.append("Dotcode");
        else if (this instanceof BoxElement)
            result.append("Box[").append("filled=").append(((BoxElement) this).isFilled()).append(']');
        else if (this instanceof PidgetBox)
            result.append("Pidget Box");
        else if (this instanceof PatternElement)
            result.append("Pattern");
        else if (this instanceof Pidget)
            result.append("Pidget");
        else if (this instanceof ActionArea)
            result.append("Action Area");
        else
            result.append('<').append(getClass()).append('>');

        // The closing bracket ends the outer GraphicsElement[ opened at the start.
        return result.append(']').toString();
    }

    /**
     * Has an id but no bounds: readAttributes reads nothing, so its position and size stay 0.
     */
    public static final class ActionArea extends GraphicsElement {
        ActionArea(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            // no attributes
        }
    }

    /**
     * Pidget, PatternElement, PidgetBox, DotcodeElement, ClearPatternElement and
     * DrawingAreaElement all read only x, y, width and height, each missing one as 0.
     */
    public static final class Pidget extends GraphicsElement {
        Pidget(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class PatternElement extends GraphicsElement {
        PatternElement(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class PidgetBox extends GraphicsElement {
        PidgetBox(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class BoxElement extends GraphicsElement {
        /**
         * Set from the filled attribute when readAttributes runs, and false before that.
         */
        private boolean filled;

        BoxElement(long id) {
            super(id);
        }

        /**
         * A filled attribute other than 0 marks the box filled; a missing one reads as 0.
         */
        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
            filled = attrs.getInt("filled") != 0;
        }

        public boolean isFilled() {
            return filled;
        }
    }

    public static final class DotcodeElement extends GraphicsElement {
        DotcodeElement(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class ClearPatternElement extends GraphicsElement {
        ClearPatternElement(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class DrawingAreaElement extends GraphicsElement {
        DrawingAreaElement(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
        }
    }

    public static final class ScaleElement extends GraphicsElement {
        /**
         * Parallel arrays: the code for a unit sits at the same index as its name. Reordering one
         * array without the other changes what getUnitCode returns.
         */
        public static final String[] UNITS = {"mm", "cm", "in", "pt", "ad", "au"};
        public static final int[] UNIT_CODES = {26, 266, 677, 9, 8, 1};
        /**
         * Null until readAttributes runs, and one of UNITS after it succeeds.
         */
        String unit;

        ScaleElement(long id) {
            super(id);
        }

        /**
         * Reads no bounds. The membership check is exact and case-sensitive, so a missing scale
         * (null) or an upper-case name throws UnsupportedOperationException; the field has already
         * been assigned by the time of that throw.
         */
        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            unit = attrs.getString("scale");
            if (!Arrays.asList(UNITS).contains(unit))
                throw new UnsupportedOperationException("Unsupported scale: " + unit);
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Finds the unit's index in UNITS and returns the code at that index. For example, "in" is
         * at index 2 and gives 677. An unset (null) unit is not found and gives -1.
         */
        public int getUnitCode() {
            int i = Arrays.asList(UNITS).indexOf(unit);
            return (i != -1) ? UNIT_CODES[i] : -1;
        }
    }

    /**
     * Reads the four components from the attributes c, m, y and k, with no bounds; a missing
     * component reads as 0.
     */
    public static final class CmykColor extends GraphicsElement {
        private float cyan;
        private float magenta;
        private float yellow;
        private float black;

        CmykColor(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            setCyan(attrs.getFloat("c"));
            setMagenta(attrs.getFloat("m"));
            setYellow(attrs.getFloat("y"));
            setBlack(attrs.getFloat("k"));
        }

        public void setCyan(float cyan) {
            this.cyan = cyan;
        }

        public float getCyan() {
            return cyan;
        }

        public void setMagenta(float magenta) {
            this.magenta = magenta;
        }

        public float getMagenta() {
            return magenta;
        }

        public void setYellow(float yellow) {
            this.yellow = yellow;
        }

        public float getYellow() {
            return yellow;
        }

        public void setBlack(float black) {
            this.black = black;
        }

        public float getBlack() {
            return black;
        }
    }

    /**
     * Works like CmykColor but with r, g and b: no bounds are read, and missing components are 0.
     */
    public static final class RgbColor extends GraphicsElement {
        private float red;
        private float green;
        private float blue;

        RgbColor(long id) {
            super(id);
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            setRed(attrs.getFloat("r"));
            setGreen(attrs.getFloat("g"));
            setBlue(attrs.getFloat("b"));
        }

        public void setRed(float red) {
            this.red = red;
        }

        public float getRed() {
            return red;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public float getGreen() {
            return green;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }

        public float getBlue() {
            return blue;
        }
    }

    /**
     * text, font and fontEncoding stay null when their attributes are missing; angle reads as 0.
     */
    public static final class TextElement extends GraphicsElement {
        String text;
        float angle;
        String font;
        String fontEncoding;

        TextElement(long id) {
            super(id);
        }

        /**
         * Reads the bounds first, then the text-specific attributes, all from the same tag.
         */
        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
            angle = attrs.getFloat("angle");
            text = attrs.getString("text");
            font = attrs.getString("font");
            fontEncoding = attrs.getString("fontencoding");
        }

        public float getAngle() {
            return angle;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * page comes from the page attribute and is 0 if absent; file comes from src and is null if
     * absent.
     */
    public static final class ImageElement extends GraphicsElement {
        private int page;
        private String file;

        ImageElement(long id) {
            super(id);
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setFile(String file) {
            this.file = file;
        }

        protected void readAttributes(GraphicsList.AttributeReader attrs) {
            readBounds(attrs);
            setFile(attrs.getString("src"));
            setPage(attrs.getInt("page"));
        }

        public int getPage() {
            return page;
        }

        public String getFile() {
            return file;
        }
    }
}
