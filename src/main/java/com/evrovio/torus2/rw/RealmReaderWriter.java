package com.evrovio.torus2.rw;

import com.evrovio.torus2.exception.InternalIOException;
import com.evrovio.torus2.exception.MalformedInputException;
import com.evrovio.torus2.model.Record.Layer;
import com.evrovio.torus2.util.DOMHelper;
import com.evrovio.torus2.util.Pair;
import com.evrovio.torus2.util.TextHelper;
import com.evrovio.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The realm's store: the world records fetched from each parent are kept, with the time they
 * were fetched, in one XML file per parent under a folder.
 */
public class RealmReaderWriter {

    private static final Logger logger = Logger.getLogger("com.evrovio.torus2");
    private final File folder;

    public RealmReaderWriter(File folder) {
        this.folder = folder;
    }

    private File worldRecordsFile(String parentId) {
        // Two parent ids that sanitise to the same text share one file.
        return new File(folder, TextHelper.sanitizeId(parentId) + ".xml");
    }

    /**
     * Replaces the stored world records of a parent.
     */
    public void writeWorldRecordsForParent(List<Layer> records, String parentId, Date timestamp) throws InternalIOException {
        Element root = DOMHelper.createChild(null, "records");
        // The timestamp is stored as epoch milliseconds, and the read side parses it with
        // Long.parseLong. For example, a Date of 1000 ms is written as "1000".
        root.setAttribute("timestamp", Long.toString(timestamp.getTime()));
        for (Layer l : records) {
            l.toDOM(root);
        }
        File file = worldRecordsFile(parentId);
        // mkdirs creates the folder when it is missing, and its result is ignored. If the folder
        // still cannot be made, opening the stream throws an IOException, which is wrapped below.
        folder.mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // An identity transformer copies the whole document to the file. FileOutputStream
            // truncates the file first, so earlier records are replaced, not appended.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()), new StreamResult(os));
        } catch (IOException | TransformerException e) {
            throw new InternalIOException("Cannot write records of parent '" + parentId + "' to " + file, e);
        }
        logger.debug("Cached " + records.size() + " records of parent '" + parentId + "'");
    }

    /**
     * @return the stored world records of a parent and the time they were fetched, or null if
     *         none were stored
     */
    public Pair<List<Layer>,Date> readWorldRecordsForParent(String parentId) throws InternalIOException {
        File file = worldRecordsFile(parentId);
        // A missing file is the only case that returns null. A stored empty list still comes back
        // as a pair holding an empty list.
        if (!file.exists()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            Element root = XmlUtils.parse(is).getDocumentElement();
            List<Layer> records = new ArrayList<Layer>();
            for (Element layer : DOMHelper.getChildrenByName(root, "layer")) {
                records.add(Layer.fromStoredDOM(layer));
            }
            // If the timestamp attribute is missing, getAttribute returns an empty string, and
            // parseLong throws NumberFormatException, which is caught and wrapped below.
            return new Pair<List<Layer>,Date>(records, new Date(Long.parseLong(root.getAttribute("timestamp"))));
        } catch (IOException | SAXException | MalformedInputException | NumberFormatException e) {
            throw new InternalIOException("Cannot read records of parent '" + parentId + "' from " + file, e);
        }
    }
}
