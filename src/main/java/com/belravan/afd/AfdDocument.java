/*
 * Reads an AFD archive, which is a ZIP file, and answers questions about its pages and pattern
 * copies. The constructor opens the ZIP and at once reads the key/value metadata in main.info and
 * the product sync info, then registers a segment size from that metadata. Page templates from
 * main.document and pattern items from main.pattern are parsed lazily on first use and cached, and
 * the entry path tree is built on the first getNode call. findPageIndex and getCopyRanges combine
 * both lists: pattern items give address ranges, split into copies whose size is the number of
 * patterned pages. Every entry read goes through the one ZipFile, so entry reads fail after close.
 */
package com.belravan.afd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AfdDocument {

    
    /**
     * Page templates in the order their page tags appear, null until loadPages runs; a page whose
     * attributes failed to parse is stored as null so later indexes keep their positions.
     */
    List<PageTemplate> pages;
    
    /**
     * Pattern items in tag order, null until loadPatternItems runs; items that failed to parse are
     * kept as null entries.
     */
    List<PatternChunk> patternItems;
    
    /** The opened ZIP file. */
    private ZipFile zipFile;
    /**
     * Root of the entry path tree, null until buildEntryTree first runs.
     */
    Node root;

    /**
     * Set during construction, with no properties when main.info is absent, so the getters below
     * that delegate to it do not meet a null object.
     */
    private DocumentInfo info;

    /**
     * Built from this document during construction; its sync parameters decide contentType.
     */
    private SyncInfo productInfo;

    /**
     * Application specific data type identifier
     */
    private ContentType contentType;

    // ------------------------------------------------------------------------
    // Constructors

    /**
     * Opens a readable AFD file.
     */
    public AfdDocument(String file ) throws IOException {
        // Read-only mode; the same checks and eager metadata reads as the two-argument
        // constructor.
        this(file, "r");
    }

    /**
     * Set once close has run, so a second close or the finalizer does not close the ZIP again.
     */
    private boolean closed;
    /**
     * Checks run in order: null path, missing file, then mode, which must be exactly "r" or "rw";
     * a null mode throws NullPointerException from equals.
     */
    public AfdDocument(String file, String mode) throws IOException {
        if(file == null) {
            throw new NullPointerException("Provided 'file' parameter was 'null'.");
        }
        File f = new File(file);
        if(!f.exists()) {
        	throw new FileNotFoundException(file);
        }
        if(!mode.equals("r") && !mode.equals("rw")) {
            throw new IllegalArgumentException("Bad mode: "+mode);
        }
        // Opened before the reads below because both metadata readers fetch entries through this
        // ZipFile; a file that is not a valid ZIP fails here with an IOException.
        zipFile = new ZipFile(f);
        
        // Metadata is available immediately.
        readDocumentInfo();
        readProductInfo();
        
        if(info != null) {
            applySegmentSize();
        }
    }
    
    /**
     * Accepts three forms: "0xHIGH:LOW" joins two hex halves, so "0x1:2" gives (1 << 32) | 2 =
     * 4294967298; "0x1F" is plain hex, 31; anything else is decimal. In the colon form the first
     * two characters of the high half are dropped without checking that they are "0x", and
     * malformed parts throw NumberFormatException.
     */
    protected static long parseLongValue(String val) {
        if(val.contains(":")) {
            String parts[] = val.split(":");
            long high = Long.parseLong(parts[0].substring(2), 16);
            long low = Long.parseLong(parts[1], 16);
            return (high << 32) | low;
        }else {
            if(val.startsWith("0x")) {
                return Long.parseLong(val.substring(2), 16);
            }else {
                return Long.parseLong(val, 10);
            }
        }
    }

    /**
     * A "0x" prefix means a hexadecimal integer converted to float, so "0x10" gives 16.0;
     * otherwise Float.parseFloat applies, so "1.5" or "1e3" also parse. The prefix check is
     * case-sensitive.
     */
    public static float parseFloatValue(String val) {
    	if(val.startsWith("0x")) {
    		return (float) Long.parseLong(val.substring(2), 16);
    	} else {
    		return Float.parseFloat(val);
    	}
    }

    /**
     * Parses a decimal or 0x-prefixed hexadecimal integer.
     */
    public static int parseIntValue(String val) {
        // The prefix check is case-sensitive, so "0X1F" falls to the decimal branch and throws
        // NumberFormatException. Hex values above 0x7FFFFFFF also throw, since Integer.parseInt
        // reads them as positive numbers outside the int range.
        if(val.startsWith("0x")) {
            return Integer.parseInt(val.substring(2), 16);
        }else {
            return Integer.parseInt(val, 10);
        }
    }
    
    /**
     * Registers the segment size given in the document info for the segment
     * of the start page address.
     */
    private void applySegmentSize() {
        // Each size getter returns -1 when its key is missing or not an integer, so any absent
        // value, or a missing page start, skips the registration.
        int pageWidth = info.getSegmentPageWidth();
        if(pageWidth != -1) {
            int pageHeight = info.getSegmentPageHeight();
            if(pageHeight != -1) {
                int pagesPerBook = info.getSegmentPagesPerBook();
                if(pagesPerBook != -1) {
                    PageAddress start = info.getPageStart();
                    if(start != null) {
                        PageAddress.addSegment(start.getSegmentId(), pageWidth, pageHeight, pagesPerBook);
                    }
                }
            }
        }
    }
    
    private void readDocumentInfo() throws IOException {
        // Without main.info the DocumentInfo is built from null and has no properties, so title
        // and guid fall back to fixed defaults and page start and stop are null.
        ZipEntry info = zipFile.getEntry("main.info");
        if(info != null) {
            this.info = new DocumentInfo(zipFile.getInputStream(info));
        }else {
            this.info = new DocumentInfo(null);
        }
    }
    
    private void readProductInfo() throws IOException {
        // The document is handed over while its constructor is still running; zipFile and info are
        // already set at this point.
        this.productInfo = new SyncInfo(this);
        // contentType becomes USER_AUDIO_DATA only when the sync parameters contain this fixed
        // marker; otherwise it stays null.
        if(productInfo.getSyncParameters().contains("Paper Replay")) {
            contentType = ContentType.USER_AUDIO_DATA;
        }

    }
    
    /**
     * Runs once, because later calls find root set. Directory entries are skipped, so directories
     * exist only as intermediate nodes of file paths, and backslashes become slashes before
     * splitting.
     */
    private void buildEntryTree() {
        if(root == null) {
            root = new Node(this);
            
            // Build the tree...
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if(!zipEntry.isDirectory()) {
                    String name = zipEntry.getName().replace('\\', '/');
                    String[] parts = name.split("/");
                    Node node = root;
                    // Walks down existing nodes; at the first missing component addChild builds
                    // the whole remaining chain in one call and the loop stops. Arguments evaluate
                    // left to right, so the child is named parts[i] and its chain starts at i + 1.
                    // Example: with a already present, "a/b/c.xml" stops at i = 1 and adds b
                    // holding c.xml with the entry. A path already fully present adds nothing.
                    for(int i=0; i<parts.length; i++) {
                        Node child = node.getChild(parts[i]);
                        if(child == null) {
                            node.addChild(parts[i], parts, ++i, zipEntry);
                            break;
                        }
                        node = child;
                    }
                }
            }
        }
    }
    
    /**
     * Finds the index of a page if given its adjusted paper replay position
     * @return An integer corresponding to the page offset of the paper replay
     * item if known
     */
    public int findPageIndex(long paperReplayPos) {
        // Maps a position to a page index. The position's offset in its chunk, divided by the
        // pattern page count, picks a copy. The remainder picks the patterned page. Example: 3
        // patterned pages and offset 7 give copy 2, item 1. With no patterned pages no page is
        // found.
        loadPages();
        loadPatternItems();
        // Checked first also because the count is the divisor and modulus below, where zero would
        // raise ArithmeticException.
        if (getPatternPageCount() == 0) {
            throw new IndexOutOfBoundsException("page not in page template range");
        }
        PatternChunk chunk = null;
        int chunkIndex = 0;
        boolean chunkFound = false;
        // Takes the first chunk in list order that compareAddress accepts and whose copy number
        // for this position is below its copies; null chunks are skipped, and the int cast
        // truncates the quotient.
        for (chunkIndex = 0; chunkIndex < patternItems.size(); ++chunkIndex) {
            chunk = patternItems.get(chunkIndex);
            if (chunk != null && chunk.compareAddress(paperReplayPos) <= 0) {
                int offset = (int) (chunk.offsetFrom(paperReplayPos) / getPatternPageCount());
                if (offset < chunk.copies) {
                    chunkFound = true;
                    break;
                }
            }
        }

        if (!chunkFound) {
            throw new IndexOutOfBoundsException("page not in page template range");
        }

        // item position of the paper replay position
        long patternItemPos = chunk.offsetFrom(paperReplayPos) % getPatternPageCount();

        // iterate up to count of pattern pages preceding paperReplayPos
        int i = 0;
        // Walks pages counting patterned ones down from the remainder; unpatterned and null pages
        // are passed over but still advance the index. Example: pages patterned, unpatterned,
        // patterned, patterned with remainder 1: page 0 brings it to 0, page 1 is skipped, page 2
        // matches, and 2 is returned.
        for (;;) {
            if (i >= pages.size()) {
                break;
            }

            // test if done iterating
            if (patternItemPos <= 0 && pages.get(i) != null && pages.get(i).patterned) {
                break;
            }

            if (pages.get(i) != null && pages.get(i).patterned) {
                --patternItemPos;
            }

            ++i;
        }

        if (i == pages.size() || patternItemPos != 0) {
            throw new IndexOutOfBoundsException("page not in page template range");
        }

        return i;
    }

    /**
     * Entries may be null for pages whose tag failed to parse; an index outside the list throws
     * IndexOutOfBoundsException from List.get.
     */
    public PageTemplate getPage(int pageNumber) {
        loadPages();
        return (pages != null) ? pages.get(pageNumber) : null;
    }
    
    /**
     * Unlike openEntry, a missing entry yields null instead of an IOException. The path must match
     * the ZIP entry name exactly; no backslash conversion is done here.
     */
    public InputStream findEntryStream(String path)  throws IOException {
    	ZipEntry entry = zipFile.getEntry(path);
    	if(entry == null) {
    		return null;
    	}
    	return zipFile.getInputStream(entry);
    }
    
    /**
     * Shared by openEntry and Node.openStream; the caller owns the returned stream and should
     * close it.
     */
    public InputStream openEntryStream(ZipEntry entry)  throws IOException {
        return zipFile.getInputStream(entry);
    }
    
    /**
     * Closes the AFD file and frees the system resources used.
     */
    public void close() {
        // Repeated calls, including the one from finalize, close the ZIP once; an IOException
        // while closing still marks the document closed.
        if(!closed) {
            try {
                zipFile.close();
            } catch (IOException e) {
                // I really don't care if this fails.
            }
            closed = true;
        }
    }
    
    /**
     * Never returns null: if any component is missing the walk ends with null and a MissingNode
     * comes back, whose openStream throws IOException. Backslashes are converted as in
     * buildEntryTree, so "a\\b" and "a/b" reach the same node.
     */
    public Node getNode(String path) {
        this.buildEntryTree();
        String[] parts = path.replace('\\', '/').split("/");
        Node node = this.root;
        for(int i=0; i<parts.length && node != null; i++) {
            node = node.getChild(parts[i]);
        }
        return (node != null) ? node : new MissingNode(this, path);
    }
    
    /**
     * Returned for paths that are not in the tree; getChild finds nothing in it and opening it
     * always fails.
     */
    private class MissingNode extends Node {
        String path;
        public MissingNode(AfdDocument owner, String path) {
            super(owner);
            this.path = path;
        }
        
        @Override
        public InputStream openStream() throws IOException {
            throw new IOException("File not found");
        }
    }
    
    /**
     * Parses main.document once. The list is assigned before parsing, so a missing entry or a
     * parse error leaves an empty or partial list that later calls keep, and the error is only
     * printed. Page tags count only after a document tag has been seen, and their nesting is not
     * checked after that.
     */
    void loadPages() {
        if(pages == null) {
            pages = new ArrayList<PageTemplate>();
            int state = 0;
            int eventType;
            try {
                InputStream in = openEntry("main.document");
                XmlPullParser parser = new KXmlParser();
                parser.setInput(new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024));
                do {
                    eventType = parser.next();
                    String tag = parser.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        switch(state) {
                        case 0:
                            if("document".equals(tag)) {
                                state = 1;
                            }
                            break;
                            
                        case 1:
                            if("page".equals(tag)) {
                    			PageTemplate page;
                    			try {
                    				// The width, height, haspattern and hidden attributes must be
                    				// decimal integers; a missing one (Integer.parseInt of null
                    				// throws NumberFormatException) or a malformed one makes this
                    				// page null. A nonzero haspattern marks the page patterned.
                    				page = new PageTemplate(
                    	                this,
                    	                parser.getAttributeValue(null, "basepath"),
                    	                parser.getAttributeValue(null, "areasfile_ref"),
                    	                parser.getAttributeValue(null, "gfxfile_ref"),
                    	                Integer.parseInt(parser.getAttributeValue(null, "width")),
                    	                Integer.parseInt(parser.getAttributeValue(null, "height")),
                    	                Integer.parseInt(parser.getAttributeValue(null, "haspattern")) != 0,
                    	                Integer.parseInt(parser.getAttributeValue(null, "hidden")) != 0
                    	                );
                    			} catch(NullPointerException | NumberFormatException e) {
                    				page = null;
                    			}
                                // Added even when null, so list positions match the order of the
                                // page tags.
                                pages.add(page);
                            }
                            break;
                        }
                    }else if(eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }while(true);
                
            }catch(IOException e) {
                e.printStackTrace();
            }catch (XmlPullParserException parseException) {
            	parseException.printStackTrace();
			}
        }
    }
    
    /**
     * The count includes null entries for pages that failed to parse.
     */
    public int getPageCount() {
        loadPages();
        return pages.size();
    }

    /**
     * Opens an {@link InputStream} of the given entry path.
     * @param path The path of the entry in the AFD file to open.
     * @throws IOException Thrown if the file does not exist.
     * @return an {@link InputStream}
     */
    public InputStream openEntry(String path) throws IOException {
        ZipEntry entry = this.zipFile.getEntry(path);
        if(entry == null) {
            throw new IOException("File not found: "+path);
        }
        return openEntryStream(entry);
    }

    /**
     * Gets the number of pattern pages for this AFD
     * @return int The count of pattern pages
     */
    public int getPatternPageCount() {
        // Recomputed on every call by scanning the page list; null entries are not counted.
        loadPages();
        int count = 0;
        for(int i = 0; i < pages.size(); i += 1) {
            if(pages.get(i) != null && pages.get(i).patterned) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Gets the sum of the copies of all pattern items in the AFD file
     * @return int The total amount of copies
     */
    public int getTotalCopies() {
        // Sums copies over every pattern item.
        loadPatternItems();
        // Null items add nothing; with no readable main.pattern the list is empty and the total is
        // 0.
        int total = 0;
        for(int i = 0; i < patternItems.size(); i += 1) {
            PatternChunk chunk = patternItems.get(i);
            if (chunk != null) {
                total += chunk.copies;
            }
        }
        return total;
    }

    /**
     * Gets the first and last page address of every copy, in copy order
     * @return one {first, last} pair per copy
     */
    public List<long[]> getCopyRanges() {
        loadPatternItems();
        int count = getPatternPageCount();
        List<long[]> ranges = new ArrayList<long[]>();
        // Each copy spans count consecutive addresses, so copy k runs from addressAt(k * count) to
        // addressAt(k * count + count - 1). Example: 3 patterned pages and a chunk with 2 copies
        // give {addressAt(0), addressAt(2)} and {addressAt(3), addressAt(5)}. Null chunks and a
        // zero page count add no ranges.
        for (PatternChunk chunk : patternItems) {
            for (int copy = 0; chunk != null && count > 0 && copy < chunk.copies; copy++) {
                ranges.add(new long[] {chunk.addressAt(copy * count), chunk.addressAt(copy * count + count - 1)});
            }
        }
        return ranges;
    }

    /**
     * Null when main.info has no afdversion key.
     */
    public String getAfdVersion() {
        return info.getAfdVersion();
    }

    // ------------------------------------------------------------------------
    // Util

    /** Closes any un-closed resources. */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    // ------------------------------------------------------------------------
    // Accessors
    public String getGuid() {
        // Falls back to a fixed default when the guid key is missing or empty.
        return info.getGuid();
    }
    

    /** The path of the opened AFD file. */
    public String getFile() {
        return zipFile.getName();
    }

    public String getTitle() {
        return info.getTitle();
    }
    
    public PageAddress getPageStart() {
        // Null when pagestart is missing or empty; a new PageAddress is built on each call.
        return info.getPageStart();
    }
    
    public PageAddress getPageStop() {
        return info.getPageStop();
    }

    // ------------------------------------------------------------------------
    // Implementation

    void loadPatternItems() {
        // The same single pass as loadPages, here over main.pattern: item tags count only after a
        // pattern tag, the list is cached even when the entry is missing or malformed, and errors
        // are only printed.
        if(patternItems == null) {
            patternItems = new ArrayList<PatternChunk>();
            int state = 0;
            int eventType;
            try {
                InputStream in = openEntry("main.pattern");
                XmlPullParser parser = new KXmlParser();
                parser.setInput(new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024));
                do {
                    eventType = parser.next();
                    String tag = parser.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        switch(state) {
                        case 0:
                            if("pattern".equals(tag)) {
                                state = 1;
                            }
                            break;
                            
                        case 1:
                            if("item".equals(tag)) {
                            	PatternChunk item;
                            	try {
                	                // A missing or non-integer copies value, or a start_pa that
                	                // PageAddress.parse rejects with NullPointerException or
                	                // NumberFormatException, makes the item null; it is still
                	                // added so positions follow tag order.
                	                item = new PatternChunk(
                	                    PageAddress.parse(parser.getAttributeValue(null, "start_pa")),
                	                    Integer.parseInt(parser.getAttributeValue(null, "copies")));
                            	} catch(NullPointerException | NumberFormatException e) {
                            		item = null;
                            	}
                                patternItems.add(item);
                            }
                            break;
                        }
                    }else if(eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }while(true);
                
            }catch(IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException parseException) {
            	parseException.printStackTrace();
			}
        }
    }

}
