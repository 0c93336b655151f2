package com.evrovio.torus2.model;

import com.evrovio.torus2.exception.MalformedInputException;
import com.evrovio.torus2.util.DOMHelper;
import com.evrovio.torus2.util.DOMSerializable;
import com.evrovio.utils.DateUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A record of a realm, made of named layers.
 */
public class Record {

    /**
     * One layer of a record, stored as
     * {@code <layer name="..."><id>...</id><lastModified>...</lastModified>...</layer>}:
     * every child element other than the ones below is a named text field.
     */
    public static class Layer implements DOMSerializable {
        private static final String ID = "id";
        private static final String REALM = "realm";
        private static final String WORLD_ID = "worldId";
        private static final String LAST_MODIFIED = "lastModified";
        private static final String CREATION_DATE = "creationDate";
        /**
         * fromStoredDOM reads these names into typed properties and skips them when it collects
         * free fields, so they never show up through getField.
         */
        private static final List<String> RESERVED = Arrays.asList(ID, REALM, WORLD_ID, LAST_MODIFIED, CREATION_DATE);

        private String id;
        private String name;
        private String realmName;
        private String worldId;
        private Date lastModified;
        private Date creationDate;
        private final Map<String,String> fields = new LinkedHashMap<String,String>();

        /**
         * Reads a layer element in the form that toDOM writes.
         * 
         * @throws MalformedInputException if a date can't be read
         */
        public static Layer fromStoredDOM(Element layer) throws MalformedInputException {
            Layer l = new Layer();
            l.name = layer.hasAttribute("name") ? layer.getAttribute("name") : null;
            l.id = DOMHelper.getFirstChildText(layer, ID);
            l.realmName = DOMHelper.getFirstChildText(layer, REALM);
            l.worldId = DOMHelper.getFirstChildText(layer, WORLD_ID);
            l.lastModified = parseDate(DOMHelper.getFirstChildText(layer, LAST_MODIFIED), LAST_MODIFIED);
            l.creationDate = parseDate(DOMHelper.getFirstChildText(layer, CREATION_DATE), CREATION_DATE);
            NodeList children = layer.getChildNodes();
            // getChildNodes also returns text and comment nodes, and only element nodes are kept.
            // The values are trimmed, and if the same element name appears twice, put keeps the
            // last value.
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && !RESERVED.contains(child.getNodeName())) {
                    l.fields.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
            return l;
        }

        /**
         * Null text, meaning the child is absent, gives a null date and no error. Text that does
         * not parse becomes a MalformedInputException that names the field, so the caller can tell
         * which date was bad.
         */
        private static Date parseDate(String text, String field) throws MalformedInputException {
            if (text == null) {
                return null;
            }
            try {
                return DateUtil.parse(text, DateUtil.DateTimeFormat.RFC_GMT);
            } catch (ParseException pe) {
                throw new MalformedInputException("Bad date in '" + field + "': " + text, pe);
            }
        }

        @Override
        public Element toDOM(Element parent) {
            Element elem = DOMHelper.createChild(parent, "layer");
            if (name != null) {
                elem.setAttribute("name", name);
            }
            setChild(elem, ID, id);
            setChild(elem, REALM, realmName);
            setChild(elem, WORLD_ID, worldId);
            // formatDate turns a null date into null, which setChild skips, so a missing date is
            // left out of the element instead of failing.
            setChild(elem, LAST_MODIFIED, formatDate(lastModified));
            setChild(elem, CREATION_DATE, formatDate(creationDate));
            for (Map.Entry<String,String> field : fields.entrySet()) {
                setChild(elem, field.getKey(), field.getValue());
            }
            return elem;
        }

        private static String formatDate(Date date) {
            // This check is required because DateUtil.serialize throws ParseException when given a
            // null date.
            if (date == null) {
                return null;
            }
            try {
                return DateUtil.serialize(date, DateUtil.DateTimeFormat.RFC_GMT);
            } catch (ParseException pe) {
                // Only a missing date fails, and that is handled above.
                throw new IllegalStateException(pe);
            }
        }

        /**
         * A null value writes no child at all, which is what lets fromStoredDOM read the property
         * back as null.
         */
        private static void setChild(Element elem, String name, String value) {
            if (value != null) {
                DOMHelper.setUniqueChild(elem, name, value);
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRealmName() {
            return realmName;
        }

        public void setRealmName(String realmName) {
            this.realmName = realmName;
        }

        public void setWorldId(String worldId) {
            this.worldId = worldId;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public void setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
        }

        /**
         * Returns null for a name that was never set or read, including any of the reserved names.
         */
        public String getField(String name) {
            return fields.get(name);
        }

        public void setField(String name, String value) {
            fields.put(name, value);
        }
    }
}
