/*
 * Upgrades an expanded rulebase to release 12.2.2 by rewriting its files in place through
 * ExpandedRulebase getters and putFile/removeFile. UpgradeRulebase sets the release version and
 * then runs four steps in order. RightNow mapping enumerations are moved into a shared
 * enumeration-maps block, and rulebase-enumerations.xml is rebuilt in the new format with one
 * extra enumeration file per non-default language. Theme CSS, appearance and message files gain
 * new selectors and settings, and rulebase.metadata is replaced by version.xml with some attribute
 * properties copied into the rules document. The private Enumeration and EnumVal holders keep the
 * parsed default-language values so the per-language files are built from the same list after the
 * default file.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.engine.exceptions.RulebaseUpgradeException;
import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rulebase upgrade to 12.2.2: mapping enumerations, enumeration files, theme styles and version metadata.
 */
public final class UpgradeRulebase_12_2_2
{

    /**
     * Appended verbatim to every messages.*.properties file; the leading newline makes the new key
     * start on its own line even when the existing file does not end with one.
     */
    private static final String newMessageProps =
        "\n"
        + "signature-button-clear-text =Clear\n";

    // Main upgrade method
    public static void UpgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setReleaseVersion("12.2.2.0");
        upgradeMappingFile(rulebase);
        upgradeEnums(rulebase);
        upgradeStyles(rulebase);
        upgradeMetadata(rulebase);
    }

    // Upgrades styles, style files, and appearance properties.
    private static void upgradeStyles(ExpandedRulebase rulebase)
    {
        try
        {
            // Each file path matches at most one of the three branches below; all other files are
            // left untouched.
            for (String f : rulebase.getFiles())
            {
                if (f.startsWith("interview-theme/resources/__customStyles_"))
                {
                    String css = null;

                    InputStream fs = rulebase.getFileStream(f);
                    try
                    {
                        css = StreamUtils.toUTF8String(fs);
                    }
                    finally
                    {
                        fs.close();
                    }

                    // css selectors for complete and incomplete screens/stages have been added,
                    // so replace occurrences of .other-screen and .other-stage with complete/incomplete selectors
                    css = css.replace(".other-stage", ".complete-stage, .incomplete-stage")
                        .replace(".other-screen", ".complete-screen, .incomplete-screen");

                    // add css for signature widget dimensions
                    css = css + "\n .signature-control canvas { height: 100px; width: 498px; }\n\n";

                    // The timeout warning is hidden by default, and the two modifier classes give
                    // the expiry warning yellow styling and the expired notice red styling.
                    css = css + "#timeout-warning {\n"
                        + "    display: none;\n"
                        + "}\n"
                        + "\n"
                        + "#timeout-warning p {\n"
                        + "    padding: 5px;\n"
                        + "    text-align: center;\n"
                        + "}\n"
                        + "\n"
                        + "#timeout-warning.timeout-expiry-warning {\n"
                        + "    background-color: yellow;\n"
                        + "    color: black;\n"
                        + "    font-weight: bold;\n"
                        + "}\n"
                        + "\n"
                        + "#timeout-warning.timeout-expired {\n"
                        + "    background-color: red;\n"
                        + "    color: white;\n"
                        + "    font-weight: bold;\n"
                        + "}\n";

                    // The rewritten CSS is stored back under the same path, encoded as UTF-8 to
                    // match how it was read.
                    rulebase.putFile(f, css.getBytes("utf-8"));
                }
                else if (f.equals("interview-theme/configuration/appearance.properties"))
                {
                    OPAExtendedProperties appearanceProps = null;

                    InputStream fs = rulebase.getFileStream(f);
                    try
                    {
                        appearanceProps = OPAExtendedProperties.loadFrom(fs);
                    }
                    finally
                    {
                        // A failure on close is ignored so that properties already loaded are
                        // still upgraded; a failure inside loadFrom still reaches the outer catch.
                        try
                        {
                            fs.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

                    // These keys are set unconditionally, overwriting any value the file already
                    // has for them.
                    appearanceProps.setProperty("show-complete-screen-image", "false");
                    appearanceProps.setProperty("show-incomplete-screen-image", "false");
                    appearanceProps.setProperty("show-complete-stage-image", "false");
                    appearanceProps.setProperty("show-incomplete-stage-image", "false");
                    appearanceProps.setProperty("show-icon-on-active-stage", "false");
                    appearanceProps.setProperty("show-icon-on-active-screen", "false");
                    appearanceProps.setProperty("signature-line-height", "75");
                    appearanceProps.setProperty("signature-height", "100");
                    appearanceProps.setProperty("signature-width", "498");
                    
                    // header-alt is only added when missing, so a value the rulebase already has
                    // is kept.
                    if (!appearanceProps.containsKey("header-alt"))
                    {
                        appearanceProps.addProperty("header-alt", "Intelligent Advisor");
                    }

                    // The properties are serialised into memory and the resulting bytes replace
                    // the original file.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    appearanceProps.saveTo(baos);
                    rulebase.putFile(f, baos.toByteArray());
                }
                else if (f.startsWith("interview-theme/configuration/messages.") && f.endsWith(".properties"))
                {
                    // Add new properties to the end
                    byte[] fileBuff = rulebase.getFile(f);
                    // The file is extended byte for byte rather than parsed, so existing content,
                    // order and comments stay as they were; for example a 40-byte file keeps its
                    // 40 bytes and gains the bytes of newMessageProps after them.
                    byte[] newPropsBuff = newMessageProps.getBytes("utf-8");
                    byte[] newFileBuff = new byte[fileBuff.length + newPropsBuff.length];

                    System.arraycopy(fileBuff, 0, newFileBuff, 0, fileBuff.length);
                    System.arraycopy(newPropsBuff, 0, newFileBuff, fileBuff.length, newPropsBuff.length);

                    rulebase.putFile(f, newFileBuff);
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure in any branch, including IO and encoding errors, is rethrown as
            // RulebaseUpgradeException with the original cause, and the remaining files are not
            // processed.
            throw new RulebaseUpgradeException(
                "Error upgrading rulebase styles to 12.2.2: " + ex.getMessage(), ex);
        }
    }

    // Moves RNW enums into rulebase mapping
    private static void upgradeMappingFile(ExpandedRulebase rulebase)
    {
        // A missing mapping file yields null and means there is nothing to move.
        XmlDocument xd = rulebase.getFileAsDocument("rulebase-mapping.xml");

        // nothing to upgrade if not CRM
        if (xd == null || !xd.getDocumentElement().getAttribute("endpoint-type").equals("RightNow"))
        {
            return;
        }

        // The new enumeration-maps element is inserted just before hub-tables inside the hub data
        // model.
        XmlElement dataModelEl = xd.selectSingleElement("/opa-connector-mapping/opa-hub-data-model");
        XmlElement tablesEl = dataModelEl.selectSingleElement("hub-tables");
        XmlElement enumMappingsEl = dataModelEl.insertBefore(xd.createElement("enumeration-maps"), tablesEl);

        for (XmlElement enumEl : tablesEl.selectElements("//hub-field-enumerations"))
        {
            XmlElement fieldEl = enumEl.getParentElement(); // hub-field
            // The field's grandparent is expected to be the table element; its name plus the field
            // name form the enumeration id, so table Contact and field Status give Contact.Status
            // and the field type ENUM:Contact.Status.
            String tableName = fieldEl.getParentElement().getParentElement().getAttribute("name");
            String enumId = tableName + "." + fieldEl.getAttribute("name");
            fieldEl.setAttribute("type", "ENUM:" + enumId);

            XmlElement enumMapEl = enumMappingsEl.appendChildElement(xd.createElement("enum-map"));
            enumMapEl.setAttribute("id", enumId);

            // Each enumeration value becomes a val-map whose datasource-id is the stored value
            // attribute and whose value is the element's text.
            for (XmlElement valEl : enumEl.getChildElements())
            {
                XmlElement valMapEl = enumMapEl.appendChildElement(xd.createElement("val-map"));
                valMapEl.setAttribute("datasource-id", valEl.getAttribute("value"));
                valMapEl.setAttribute("value", valEl.getInnerText());
            }

            // The old inline enumeration is removed once its map is built, leaving the enum-map as
            // the only copy.
            fieldEl.removeChild(enumEl);
        }

        rulebase.putFile("rulebase-mapping.xml", xd);
    }

    /**
     * Rewrites rulebase-enumerations.xml in the new format and builds an enumeration file for each other language
     */
    private static void upgradeEnums(ExpandedRulebase rulebase)
    {
        // rulebase.stxt holds the default language; its xml:lang becomes the language of the
        // rewritten default enumerations file.
        Map<String, XmlDocument> stxtFiles = rulebase.getAllStxtDocuments();
        XmlDocument stxtDoc = stxtFiles.get("rulebase.stxt");
        String defaultLang = stxtDoc.getDocumentElement().getAttribute("xml:lang");
        String region = rulebase.getRegion();
        XmlDocument xd = rulebase.getFileAsDocument("rulebase-enumerations.xml");
        // The new document is created even when no enumerations file exists, so an enumerations
        // file carrying language and region is always written at the end.
        XmlDocument newEnumDoc = createNewEnumDoc(defaultLang, region);
        XmlElement root = newEnumDoc.getDocumentElement();
        
        if (xd != null)
        {
            List<Enumeration> enums = new ArrayList<Enumeration>();

            for (XmlElement enumEl : xd.selectElements("/enumerations/enumeration-list"))
            {
                String id = enumEl.getAttribute("id");
                String name = enumEl.getAttribute("name");
                String type = enumEl.getAttribute("data-type");
                // The pre-12.2 marker is carried over unchanged, as a string, onto every generated
                // enumeration element in every language.
                String isPre122 = enumEl.getAttribute(UpgradeRulebase_12_2.PRE_12_2_ENUM);

                XmlElement newEnumEl = createEnumEl(root, id, name, type, isPre122);
                Enumeration e = new Enumeration(id, name, type, isPre122);
                enums.add(e);

                for (XmlElement valEl : enumEl.selectElements("enumeration"))
                {
                    // Uncertainty is matched case-insensitively on the attribute text true.
                    boolean isUncertain = valEl.getAttribute("is-uncertain").toLowerCase().equals("true");
                    String val = valEl.getAttribute("value");
                    // A certain value with an empty display-name falls back to its value, so value
                    // A with no display-name shows A; an uncertain value keeps its display-name
                    // even when it is empty.
                    String display = ((valEl.getAttribute("display-name").length() <= 0) && !isUncertain) ? val : valEl.getAttribute("display-name");
                    String parentVal = (valEl.getAttribute("parent").equals("")) ? null : valEl.getAttribute("parent");

                    // The value is added to the Enumeration before its element is written so that
                    // addEnumValEl can resolve parents through valsByVal; a parent therefore has
                    // to appear earlier in the list than its children.
                    EnumVal ev = new EnumVal(val, display, isUncertain, parentVal);
                    e.add(ev);
                    addEnumValEl(newEnumEl, e, ev, display);
                }
            }

            // Per-language files are only produced when there is more than one sentence-text
            // document and at least one enumeration was read.
            if (stxtFiles.size() > 1 // multilingual
                && enums.size() > 0) // enums exist
            {
                for (Map.Entry<String, XmlDocument> entry : stxtFiles.entrySet())
                {
                    if (!entry.getKey().equals("rulebase.stxt"))
                    {
                        addi18nEnum(rulebase, entry.getValue(), enums, region);
                    }
                }
            }
        }
        
        rulebase.putFile("rulebase-enumerations.xml", newEnumDoc); // put out defaults to enumerations file
    }

    // Builds new enum file for non-default language and updates translation file
    private static void addi18nEnum(ExpandedRulebase rb, XmlDocument stxtDoc, List<Enumeration> enums, String region)
    {
        // Translations map default-language display text, taken from each child's text attribute,
        // to the translated text in its value attribute.
        String lang = stxtDoc.selectSingleElement("/sentence-text").getAttribute("xml:lang");
        HashMap<String, String> translation = new HashMap<String, String>();
        XmlElement translationEl = stxtDoc.selectSingleElement("/sentence-text/enumeration-lists");

        if (translationEl != null)
        {
            for (XmlElement el : translationEl.getChildElements())
            {
                translation.put(el.getAttribute("text"), el.getAttribute("value"));
            }
        }

        XmlDocument enumDoc = createNewEnumDoc(lang, region);
        XmlElement rootEl = enumDoc.getDocumentElement();

        for (Enumeration e : enums)
        {
            XmlElement enumEl = createEnumEl(rootEl, e.id, e.name, e.type, e.isPre122);

            for (EnumVal ev : e.vals)
            {
                String display;

                // An empty default display stays empty in every language.
                if (ev.display.equals(""))
                {
                    display = "";
                }
                else
                {
                    // Display text with no translation falls back to the raw value, not the
                    // default display; display Yes with value Y and no entry for Yes becomes Y.
                    display = translation.containsKey(ev.display) ? translation.get(ev.display) : ev.val;
                }

                addEnumValEl(enumEl, e, ev, display);
            }
        }

        // Each language gets its own file named after its xml:lang code, so fr gives
        // rulebase-enumerations.fr.xml.
        rb.putFile("rulebase-enumerations." + lang + ".xml", enumDoc);

        // The enumeration-lists block is dropped from the sentence-text document and the document
        // is written back, since its translations now live in the language enumeration file; when
        // there is no block, nothing is rewritten.
        if (translationEl != null)
        {
            translationEl.getParentElement().removeChild(translationEl);
            rb.putFile("rulebase." + lang + ".stxt", stxtDoc);
        }
    }

    // Creates and returns a new enum doc for the given language/region
    private static XmlDocument createNewEnumDoc(String lang, String region)
    {
        XmlDocument xd = new XmlDocument();
        XmlElement root = xd.appendChild(xd.createElement("enumerations"));
        root.setAttribute("product-version", "12.2.2.0");
        root.setAttribute("xml:lang", lang);
        root.setAttribute("region", region);
        return xd;
    }

    // Adds enumeration XmlElement to the given root
    private static XmlElement createEnumEl(XmlElement parentEl, String id, String name, String type, String isPre122)
    {
        XmlElement newEnumEl = parentEl.createChildElement("enumeration");
        newEnumEl.setAttribute("id", id);
        newEnumEl.setAttribute("name", name);
        newEnumEl.setAttribute("data-type", type);
        newEnumEl.setAttribute(UpgradeRulebase_12_2.PRE_12_2_ENUM, isPre122);
        return newEnumEl;
    }

    // Adds a value XmlElement to the given enum XmlElement
    public static void addEnumValEl(XmlElement enumEl, Enumeration enumeration, EnumVal ev, String locDisplay)
    {
        // Uncertain values get an is-uncertain flag instead of a value attribute; certain values
        // carry their value.
        XmlElement valEl = enumEl.createChildElement("val");

        if (ev.isUncertain)
        {
            valEl.setAttribute("is-uncertain", "true");
        }
        else
        {
            valEl.setAttribute("value", ev.val);
        }

        int nodeDepth = 0;
        String display = locDisplay;
        EnumVal curVal = ev;

        // depth is the number of ancestors of this value
        while (curVal.parentVal != null)
        {
            nodeDepth++;
            // Each step follows parentVal through valsByVal, so every ancestor must already be in
            // the enumeration; for value c under b under a, the walk visits b and then a and ends
            // with depth 2.
            curVal = enumeration.valsByVal.get(curVal.parentVal);
        }

        // The display-name written is the caller's localised text, so the same EnumVal yields a
        // different label per language while node-depth and display-parent stay the same.
        valEl.setAttribute("display-name", display);
        valEl.setAttribute("node-depth", Integer.toString(nodeDepth));

        if (ev.parentVal != null)
        {
            // display-parent holds the parent's value, not its display text.
            valEl.setAttribute("display-parent", ev.parentVal);
        }
    }
    // Stores metadata for an enumeration for processing after previous values have been processed.
    private static class Enumeration
    {
        public Enumeration(String id, String name, String type, String isPre122)
        {
            this.id = id;
            this.name = name;
            this.type = type;
            this.isPre122 = isPre122;

            for (EnumVal ev : vals)
            {
                valsByVal.put(ev.val, ev);
            }
        }
        public final String id;
        public final String name;
        public final String type;
        /**
         * Values are kept in document order, and the per-language files reuse this order.
         */
        private final List<EnumVal> vals = new ArrayList<EnumVal>();
        /**
         * Index by value used to walk parent chains; a duplicate value replaces the earlier entry
         * here, but both stay in vals.
         */
        private final Map<String, EnumVal> valsByVal = new HashMap<String, EnumVal>();
        private final String isPre122;
        public void add(EnumVal ev)
        {
            vals.add(ev);
            valsByVal.put(ev.val, ev);
        }
    }

    // Stores metadata for an enum value for processing after previous values have been processed.
    private static class EnumVal
    {
        public EnumVal(String val, String display, boolean isUncertain, String parentVal)
        {
            this.val = val;
            this.display = display;
            this.isUncertain = isUncertain;
            this.parentVal = parentVal;
        }
        public final String val;
        public final String display;
        public final boolean isUncertain;
        public final String parentVal;
    }

    /**
     * Replaces rulebase.metadata with version.xml and copies validation properties of metadata
     * attributes onto the matching attributes in the rules document.
     */
    public static void upgradeMetadata(ExpandedRulebase rulebase)
    {
        List<XmlElement> attributesToUpgrade = new ArrayList<XmlElement>();
        XmlDocument doc = rulebase.getMetadataDocument();
        XmlElement metadata = doc.getDocumentElement();

        for (XmlElement attr : doc.selectElements("rulebase-metadata/entity/attribute"))
        {
            List<XmlElement> propLists = attr.getElementsByTagName("properties-list");

            // Only the first properties-list of an attribute decides whether the attribute needs
            // upgrading.
            if (propLists.size() == 0)
            {
                continue;
            }

            boolean hasProps = false;

            for (XmlElement props : propLists.get(0).getElementsByTagName("property"))
            {
                String key = props.getAttribute("key");
                String value = props.getInnerText();

                // int-only=false is treated as a default value
                if (key.equals("int-only") && value.equals("false"))
                {
                    continue;
                }
                // Any other property marks the attribute; int-only=false followed by min-value=1
                // skips the first property and stops at the second.
                hasProps = true;
                break;
            }

            if (hasProps)
            {
                attributesToUpgrade.add(attr);
            }
        }

        // Create version doc from the metadata doc
        XmlDocument versionDoc = new XmlDocument();
        XmlElement versionRoot = versionDoc.createElement("rulebase-version");
        versionDoc.appendChild(versionRoot);

        // build-time, opm-version and id are copied from the metadata root, while product-version
        // is fixed and region comes from the rulebase.
        versionRoot.setAttribute("build-time", metadata.getAttribute("build-time"));
        versionRoot.setAttribute("opm-version", metadata.getAttribute("opm-version"));
        versionRoot.setAttribute("id", metadata.getAttribute("id"));

        if (metadata.hasAttribute("build-number"))
        {
            versionRoot.setAttribute("build-number", metadata.getAttribute("build-number"));
        }

        versionRoot.setAttribute("product-version", "12.2.2.0");
        versionRoot.setAttribute("region", rulebase.getRegion());

        // The metadata document has already been read, so it can be removed here; version.xml is
        // written even when no attributes need upgrading.
        rulebase.removeFile("rulebase.metadata");
        rulebase.putFile("version.xml", versionDoc);

        if (attributesToUpgrade.size() == 0)
        {
            return;
        }

        XmlDocument rules = rulebase.getRulesDocument();
        HashMap<String, HashMap<String, XmlElement>> rulesLookup = new HashMap<String, HashMap<String, XmlElement>>();

        // Add all rules attributes into a hash for quicker lookup
        for (XmlElement ent : rules.selectElements("rulebase/entity"))
        {
            // Rules attributes are indexed by entity name and then attribute name, so each lookup
            // below is two map reads instead of a document search.
            HashMap<String, XmlElement> entLookup = new HashMap<String, XmlElement>();
            rulesLookup.put(ent.getAttribute("name"), entLookup);

            for (XmlElement attr : ent.selectElements("attribute"))
            {
                entLookup.put(attr.getAttribute("name"), attr);
            }
        }

        // Move over any rules metadata that exists in this direction
        for (XmlElement attr : attributesToUpgrade)
        {
            XmlElement ent = attr.getParentElement();
            // The metadata entity and attribute names must match an entity and attribute in the
            // rules document for this lookup to find a target.
            XmlElement ruleModelEl = rulesLookup.get(ent.getAttribute("name")).get(attr.getAttribute("name"));

            // Unlike the check above, every properties-list is scanned here, and only the four
            // validation keys are copied as attributes, including int-only=false.
            for (XmlElement props : attr.selectElements("properties-list/property"))
            {
                String key = props.getAttribute("key");
                String value = props.getInnerText();

                if (key.equals("min-value") || key.equals("max-value") || key.equals("validate-regexp")
                    || key.equals("int-only"))
                {
                    ruleModelEl.setAttribute(key, value);
                }
            }
        }

        // The rules document is only rewritten when at least one attribute was selected.
        rulebase.putRulesDocument(rules);
    }

    private UpgradeRulebase_12_2_2()
    {
    }
}
