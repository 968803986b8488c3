/*
 * Upgrades an expanded rulebase to release 12.2.3 in three steps run after the release version is
 * set. A new version.xml replaces rulebase.metadata. A RightNow mapping file has its Contact
 * Output context renamed when an Identity context also exists. Screens documents gain attachment
 * defaults and signature attachments on submit screens. Except for version.xml, which is always
 * written, each step writes a file back through putFile only when it changed something.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rulebase upgrade to 12.2.3: version info, data mapping and screen attachments.
 */
public final class UpgradeRulebase_12_2_3
{
    public static void UpgradeRulebase(ExpandedRulebase rulebase)
    {
        // Set first because createVersionInfo reads the release version back for both
        // product-version and opm-version.
        rulebase.setReleaseVersion("12.2.3.0");
        createVersionInfo(rulebase);
        upgradeDataMapping(rulebase);
        upgradeScreens(rulebase);
    }

    private UpgradeRulebase_12_2_3()
    {
    }

    /**
     * Upgrades the screens file to the new attachment model
     * @param rb
     * 		rulebase to upgrade
     */
    private static void upgradeScreens(ExpandedRulebase rb)
    {
        for(Map.Entry<String, XmlDocument> entry: rb.getAllScreensDocuments().entrySet())
        {
            XmlDocument screenDoc = entry.getValue();
            boolean changed = false;
            
            // attachment controls default to optional
            for(XmlElement el: screenDoc.selectElements("//control[@type=\"Attachment\"]/state-condition"))
            {
                // Every state-condition of an Attachment control gets default optional,
                // overwriting any existing default.
                el.setAttribute("default", "optional");
                changed = true;
            }

            // add entity IDs to the submission
            Set<String> sigEnts = new HashSet<String>(5);
            // A set keeps entity names distinct, so two signatures in the same entity give one
            // attachment per submit screen.
            for(XmlElement el: screenDoc.selectElements("//control[@type=\"Signature\"]"))
            {
                // search up until we find a screen or container-control with an entity.
                for (XmlElement parent = el.getParentElement(); parent != null; parent = parent.getParentElement())
                {
                    // The nearest screen or container-control ancestor with an entity attribute
                    // wins; a signature with no such ancestor adds nothing.
                    if((parent.getLocalName().equals("screen") || parent.getLocalName().equals("container-control"))
                        && parent.hasAttribute("entity"))
                    {
                        sigEnts.add(parent.getAttribute("entity"));
                        break;
                    }
                }
            }


            if(sigEnts.size() > 0)
            {

                // Every Submit screen in the document gets one document-attachment per collected
                // entity, and an existing document-attachment-list is reused when there is one.
                for(XmlElement screen: screenDoc.selectElements("//screen[@action=\"Submit\"]"))
                {
                    XmlElement docList = screen.selectSingleElement("document-attachment-list");
                    if(docList == null)
                    {
                        docList = screen.createChildElement("document-attachment-list");
                    }
                    for(String sigEnt: sigEnts)
                    {
                        XmlElement sigAtt = docList.createChildElement("document-attachment");
                        sigAtt.setAttribute("id", sigEnt);
                        sigAtt.setAttribute("attachment-type", "Signature");
                        sigAtt.setAttribute("document-type", "PNG");
                    }

                    changed = true;
                }
            }


            // Screens documents with no changes are not written back.
            if(changed)
            {
                rb.putFile(entry.getKey(), screenDoc);
            }
        }
    }

    /**
     * Updates the mapping file to match the 12.2.3 spec
     * @param rulebase
     * 		The rulebase to upgrade
     */
    private static void upgradeDataMapping(ExpandedRulebase rulebase)
    {
        XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");

        if(mappingXml != null)
        {
            XmlElement root = mappingXml.getDocumentElement();
            String endpointType = root.getAttribute("endpoint-type");
            // Only RightNow mappings are touched; a missing file or any other endpoint leaves the
            // mapping as it is.
            if(endpointType.equals("RightNow"))
            {
                XmlElement contactOutputContext = root.selectSingleElement("//mapping-context[text()='Output' and ../context-table-target='Contact']");
                XmlElement contactIdentityContext = root.selectSingleElement("//mapping-context[text()='Identity' and ../context-table-target='Contact']");
                // The Output context is renamed only when the Contact table has both an Output and
                // an Identity context; otherwise the file is not rewritten.
                if(contactOutputContext != null && contactIdentityContext != null)
                {
                    contactOutputContext.setInnerText("IdentityOutput");
                    rulebase.putFile("rulebase-mapping.xml", mappingXml);
                }

            }
        }
    }

    /**
     * Writes version.xml from the rulebase details and removes rulebase.metadata.
     * 
     * @param rulebase
     * 		The rulebase to add the version
     */
    private static void createVersionInfo(ExpandedRulebase rulebase)
    {
        XmlDocument versionXml = new XmlDocument();
        XmlElement element = versionXml.createElement("rulebase-version");
        element.setAttribute("project-name", rulebase.getProjectName());
        element.setAttribute("product-version", rulebase.getReleaseVersion());
        element.setAttribute("region", rulebase.getRegion());
        element.setAttribute("build-time", rulebase.getBuildTime());
        // opm-version repeats the release version and id repeats the build time, so both come from
        // values the rulebase already holds.
        element.setAttribute("opm-version", rulebase.getReleaseVersion());
        element.setAttribute("id", rulebase.getBuildTime());
        versionXml.appendChild(element);

        rulebase.putFile("version.xml", versionXml);
        rulebase.removeFile("rulebase.metadata");
    }
}
