/*
 * Holds one page's metadata within an AfdDocument. It builds the page's region and graphics
 * collections on first request and caches each one for later calls. The graphics are parsed from
 * the document entry named by getPath. The page index is this template's position in the
 * document's page list.
 */
package com.belravan.afd;

import java.util.Collection;

public final class PageTemplate {
    protected AfdDocument document;
    String folder;
    String pageName;
    String fileName;
    int width;
    int height;
    boolean patterned;
    boolean hidden;
    private ShapeCollection regions;
    private GraphicsList graphics;

    public PageTemplate(AfdDocument document, String folder, String pageName, String fileName,
                        int width, int height, boolean patterned, boolean hidden) {
        this.document = document;
        this.folder = folder;
        this.pageName = pageName;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.patterned = patterned;
        this.hidden = hidden;
    }

    public Collection<Region> getRegions() {
        if (regions == null)
            regions = new ShapeCollection(this);
        return regions;
    }

    /**
     * If the GraphicsList constructor throws AfdException, the field stays null, so the next call
     * parses again.
     */
    public Collection<GraphicsElement> getGraphics() {
        if (graphics == null)
            graphics = new GraphicsList(this);
        return graphics;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Found with List.indexOf, so the result is -1 when this template is not in the document's
     * list.
     */
    public int getPageIndex() {
        return document.pages.indexOf(this);
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isPatterned() {
        return patterned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Joins the folder to the page name, while getPath joins it to the file name; both use a
     * slash.
     */
    public String getQualifiedName() {
        return folder + '/' + pageName;
    }

    public String getPath() {
        return folder + '/' + fileName;
    }

    public String toString() {
        return ("PageTemplate[" +
                "page=" + getPageIndex() +
                ",width=" + getWidth() + ",height=" + getHeight() +
                (isLocked() ? ",Locked" : ",Not Locked") +
                (isPatterned() ? ",Patterned" : ",No Pattern") +
                (isHidden() ? ",Hidden" : ",Not Hidden") +
                ",path=" + getFolder() +
                ']');
    }
}
