/*
 * Builds AFD zip archives in the app's afds folder from the sample tree under the /afd resource,
 * with chosen entries replaced, added or dropped, and checks what SdkBootstrap and AfdDocument
 * read back from them. Each test calls afd first, so the archive is on disk before any lookup,
 * then reads titles, labels, copies, properties, regions, graphics and page indexes, including the
 * empty and missing-file cases.
 */
package com.belravan.android.sdk.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.belravan.afd.AfdDocument;
import com.belravan.afd.GraphicsElement;
import com.belravan.afd.PageAddress;
import com.belravan.afd.Region;
import com.belravan.android.sdk.afds.cache.AfdsUtils;
import com.belravan.android.sdk.e.afd.AfdRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** AFD pages looked up through SdkBootstrap and AfdDocument, from the sample under resources/afd. */
@RunWith(RobolectricTestRunner.class)
public class SdkBootstrapTest {

    /** Zips the sample into the afds folder; each (name, text) pair replaces or adds an entry, a null text drops it. */
    private File afd(String fileName, String... entries) throws Exception {
        // Paths.get on the resource URI needs /afd to be a directory on the default file system.
        Path root = Paths.get(getClass().getResource("/afd").toURI());
        // A TreeMap keys entries by path, so an override replaces the sample entry of the same
        // name and the zip is written in sorted, repeatable order.
        Map<String, String> files = new TreeMap<String, String>();
        try (Stream<Path> paths = Files.walk(root)) {
            // The cast lets for-each run over the stream; only regular files are kept, so
            // directories get no entries of their own.
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Relativizing and turning backslashes into slashes gives zip names such as
                // "p/gfx.xml" on any OS; contents are held as UTF-8 text.
                files.put(root.relativize(p).toString().replace('\\', '/'), new String(Files.readAllBytes(p), "UTF-8"));
            }
        }
        // Overrides are read in pairs, so an odd count throws at entries[i + 1]; ("main.document",
        // null) stores null for that key.
        for (int i = 0; i < entries.length; i += 2) {
            files.put(entries[i], entries[i + 1]);
        }
        // The archive goes under AfdsUtils.getAfdsDir for the app and replaces any earlier file of
        // that name.
        File file = new File(AfdsUtils.getAfdsDir(RuntimeEnvironment.getApplication()), fileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                // A null text skips the entry, which is how "main.document", null leaves it out of
                // the archive.
                if (e.getValue() != null) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue().getBytes("UTF-8"));
                }
            }
        }
        return file;
    }

    @Test
    public void pageTitleLabelCopiesAndRegions() throws Exception {
        File file = afd("sample.afd");
        SdkBootstrap.init(RuntimeEnvironment.getApplication());
        SdkBootstrap sdk = SdkBootstrap.getInstance(null);
        // "2189.0.0.1" is the start of the second copy's range, so the record below reports 2
        // copies and ranges.get(1) starts here.
        long secondCopy = PageAddress.parse("2189.0.0.1");

        assertEquals("Sample notes", sdk.getPageTitle(secondCopy));
        assertEquals("1", sdk.getPageLabel(secondCopy));
        // "2189.0.0.2" lies past the two copies, so no title is found for it.
        assertNull(sdk.getPageTitle(PageAddress.parse("2189.0.0.2")));
        AfdRec rec = sdk.getDocumentRecord(secondCopy);
        assertEquals(2, rec.getCopies());
        assertEquals(secondCopy, rec.getRanges().get(1).getStart());
        HashMap<String, Object> background = sdk.getPageProperties(secondCopy).toMap();
        assertArrayEquals("background".getBytes("UTF-8"), (byte[]) background.get("data"));
        assertEquals(new Rect(10, 20, 60, 80), background.get("crop"));

        AfdDocument doc = new AfdDocument(file.getPath());
        Region region = doc.getPage(0).getRegions().iterator().next();
        assertEquals(1, region.getId());
        assertEquals(2, region.getOwner().pointCount());
        doc.close();
    }

    @Test
    public void segmentOfMainInfoIsRegistered() throws Exception {
        File file = afd("segment.afd",
                "main.info", "pagestart: 291.0.0.0\nsegment-page-width: 400\nsegment-page-height: 400\nsegment-pages-per-book: 100\n",
                "main.pattern", "<pattern><item start_pa=\"291.0.0.0\" copies=\"1\"/></pattern>");
        AfdDocument doc = new AfdDocument(file.getPath());
        assertEquals(0, doc.findPageIndex(PageAddress.parse("291.0.0.0")));
        doc.close();
    }

    @Test
    public void filledBoxAndPatternStartPastTopField2048() throws Exception {
        // A five-field start address "3000.2189.0.0.0" is used with a filled box element, read
        // back as a BoxElement.
        AfdDocument doc = new AfdDocument(afd("box.afd",
                "p/gfx.xml", "<graphics><box elemid=\"0x3\" x=\"1\" y=\"2\" width=\"3\" height=\"4\" filled=\"1\"/></graphics>",
                "main.pattern", "<pattern><item start_pa=\"3000.2189.0.0.0\" copies=\"1\"/></pattern>").getPath());
        assertTrue(((GraphicsElement.BoxElement) doc.getPage(0).getGraphics().iterator().next()).isFilled());
        assertEquals(0, doc.findPageIndex(PageAddress.parse("3000.2189.0.0.0")));
        try {
            // the pattern starts after this address, so it is no page of the document
            doc.findPageIndex(PageAddress.parse("1.2189.0.0.0"));
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        doc.close();
    }

    @Test
    public void missingEntriesAndFiles() throws Exception {
        // main.document is dropped and synctimes.info holds only its header, which yields zero
        // pages and no page for any address.
        AfdDocument doc = new AfdDocument(afd("bare.afd", "main.document", null, "synctimes.info", "Sync-parameters:\n").getPath());
        assertEquals(0, doc.getPageCount());
        try {
            doc.findPageIndex(PageAddress.parse("2189.0.0.0"));
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        doc.close();
        try {
            // A path with no file behind it must throw FileNotFoundException rather than give an
            // empty document.
            new AfdDocument(new File("missing.afd").getAbsolutePath());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
