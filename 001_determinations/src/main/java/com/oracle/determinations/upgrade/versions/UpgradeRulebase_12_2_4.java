/*
 * Upgrades an expanded rulebase to release 12.2.4 by rewriting table rules in the rules document
 * into the v2 layout. Each v1 table-conclude that has an attr-id, and each
 * table-conclude-instance, is rebuilt as a table-conclude whose condition-col rows line up by
 * position with the value elements of a conclusion-col. Replacements are collected in two parallel
 * lists and swapped in only after both scans, then the rules document is written back.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.engine.exceptions.RulebaseUpgradeException;
import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Rulebase upgrade from 12.2.3 to 12.2.4
 * <p>
 * - Moves table to v2
 */
public final class UpgradeRulebase_12_2_4 
{
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setReleaseVersion("12.2.4.0");
        upgradeRules(rulebase);
    }

    public static void upgradeRules(ExpandedRulebase rulebase)
    {
        XmlDocument doc = rulebase.getRulesDocument();
        List<XmlElement> deleteElements = new ArrayList<XmlElement>();
        List<XmlElement> replacementElements = new ArrayList<XmlElement>();
        
        // v1 to v2
        for (XmlElement tableEl : doc.selectElements("rulebase/rules/table-conclude"))
        {
            String entityId = tableEl.getAttribute("entity-id");
            String scopeId = tableEl.getAttribute("scope-id");
            String attrId = tableEl.getAttribute("attr-id");
            String tags = tableEl.getAttribute("tags");
            
            // no attr-id, no upgrade needed
            if(attrId.length() == 0)
            {
                continue;
            }
            
            XmlElement replaceTableEl = doc.createElement("table-conclude");
            replaceTableEl.setAttribute("entity-id", entityId);
            replaceTableEl.setAttribute("scope-id", scopeId);
            // create condition column
            XmlElement conditionCol = replaceTableEl.createChildElement("condition-col");
            XmlElement conditionColRows = conditionCol.createChildElement("rows");        
            
            // create conclusion column
            XmlElement conclusionCol = replaceTableEl.createChildElement("conclusion-col");
            // The table-level attr-id and tags move onto the conclusion column; empty tags are not
            // written.
            conclusionCol.setAttribute("attr-id", attrId);
            if(tags.length() > 0)
            {
                conclusionCol.setAttribute("tags", tags);
            }
            
            // v2
            for (XmlElement rowEl : tableEl.getChildElements())
            {       
                if(rowEl.getName().equals("row"))
                {
                    XmlElement conditionEl = rowEl.selectSingleElement("condition");                
                    XmlElement valueEl = rowEl.selectSingleElement("value");

                    // Removing the row's children detaches condition and value so they can be
                    // reattached under the new columns.
                    rowEl.removeAllChildren();

                    // tags are contained on the value
                    moveRuleTags(valueEl.getFirstChildElement(), valueEl);

                    // append in v2 order
                    conditionColRows.appendChildElement(conditionEl);
                    // Conditions and values are appended in row order, so the nth condition pairs
                    // with the nth value; for rows r1, r2 and an otherwise, rows holds cond1,
                    // cond2 and empty, and the conclusion column holds value1, value2 and the
                    // otherwise value.
                    conclusionCol.appendChildElement(valueEl);   
                }
                else if(rowEl.getName().equals("otherwise"))
                {
                    // An otherwise row has no condition, so an empty placeholder keeps the
                    // condition rows aligned with the conclusion values.
                    conditionColRows.createChildElement("empty");
                    XmlElement otherwiseInnerValueEl = rowEl.getFirstChildElement();
                    // The otherwise's first child is moved into a new value element, and its tags
                    // move onto that wrapper.
                    rowEl.removeChild(otherwiseInnerValueEl);
                    
                    XmlElement valueEl = conclusionCol.createChildElement("value");
                    moveRuleTags(otherwiseInnerValueEl, valueEl);
                    valueEl.appendChildElement(otherwiseInnerValueEl);
                }
                else
                {
                    // Any child other than row or otherwise aborts the whole upgrade.
                    throw new RulebaseUpgradeException("Error upgrading rulebase to 12.2.3: table rule is not valid");
                }
            }
            
            deleteElements.add(tableEl);
            replacementElements.add(replaceTableEl);
        }

        // identity table v1 -> conclusion table v2
        for (XmlElement tableEl : doc.selectElements("rulebase/rules/table-conclude-instance"))
        {
            String entityId = tableEl.getAttribute("source");
            String scopeId = tableEl.getAttribute("source-scope-id");            
            String relId = tableEl.getAttribute("relationship-id");
            
            XmlElement replaceTableEl = doc.createElement("table-conclude");
            replaceTableEl.setAttribute("entity-id", entityId);
            replaceTableEl.setAttribute("scope-id", scopeId);
            // create condition column
            XmlElement conditionCol = replaceTableEl.createChildElement("condition-col");
            XmlElement conditionColRows = conditionCol.createChildElement("rows");        
            
            // create conclusion column
            XmlElement conclusionCol = replaceTableEl.createChildElement("conclusion-col");
            // Identity tables conclude a relationship, so the relationship id goes on the
            // conclusion column in place of an attr-id.
            conclusionCol.setAttribute("relationship-id", relId);

            // v2
            for (XmlElement rowEl : tableEl.getChildElements())
            {       
                // Each child is treated as a row holding a condition and an identity; there is no
                // otherwise case here.
                XmlElement conditionEl = rowEl.selectSingleElement("condition");                
                XmlElement valueEl = rowEl.selectSingleElement("identity");

                rowEl.removeAllChildren();

                // append in v2 order
                XmlElement replacementValueEl = conclusionCol.createChildElement("value");
                
                // move tags to new element
                XmlElement valueInnerEl = valueEl.getFirstChildElement();
                // Tags move from the identity's inner element to the new value before the inner
                // element is moved under it.
                moveRuleTags(valueInnerEl, replacementValueEl);
                valueEl.removeChild(valueInnerEl);
                
                replacementValueEl.appendChildElement(valueInnerEl);
                conditionColRows.appendChildElement(conditionEl);
            }

            deleteElements.add(tableEl);
            replacementElements.add(replaceTableEl);
        }

        // Replacement i belongs to old table i; each new table is inserted before the old one,
        // which is then removed, so the order of the rules is kept.
        for (int i = 0; i < deleteElements.size(); i++)
        {
            XmlElement deleteEl = deleteElements.get(i);
            XmlElement replaceEl = replacementElements.get(i);
            deleteEl.getParentElement().insertBefore(replaceEl, deleteEl);
            deleteEl.getParentElement().removeChild(deleteEl);
        }

        rulebase.putRulesDocument(doc);
    }
    
    /**
     * Moves a tags attribute from one element to another and removes it from the source; an
     * element without tags leaves both untouched.
     */
    private static void moveRuleTags(XmlElement fromElement, XmlElement toElement)
    {
        if (fromElement.hasAttribute("tags"))
        {
            String ruleTags = fromElement.getAttribute("tags");
            fromElement.removeAttribute("tags");
            toElement.setAttribute("tags", ruleTags);
        }
    }

    private UpgradeRulebase_12_2_4()
    {
    }
}
