/*
 * Turns decision reports into XML through a writer the caller owns. writeAuditReports opens the
 * outer element and writes one report for every attribute and for every instance of that
 * attribute's entity in the session. writeNode then walks each report's node tree depth-first.
 * Each element is opened before its children and closed after them, so the nesting of the XML
 * mirrors the tree.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_1;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.List;

/**
 * Writes the decision reports of attributes as XML:
 * <pre>
 * &lt;audit-reports&gt;
 *   &lt;audit-report entity-id="..." instance-id="..." attribute-id="..."&gt;
 *     &lt;attribute-node entity-id instance-id attribute-id text value inferred&gt; ...
 *     &lt;relationship-node entity-id instance-id relationship-id text&gt; ...
 * </pre>
 * One audit-report is written for each instance of each attribute's entity; each node holds the
 * nodes of the decision report below it.
 */
public final class AuditReportWriter
{
  /**
   * The writer must already sit where the block belongs. An empty attribute list still yields an
   * empty audit-reports element.
   */
  public static void writeAuditReports(XMLWriter xw, List<Attribute> attributes, Session session)
  {
    xw.openElement("audit-reports");
    for (Attribute attr : attributes)
    {
      // Instances are looked up per attribute, so two attributes of the same entity each produce a
      // report for every instance.
      for (EntityInstance inst : attr.getEntity().getEntityInstances(session))
      {
        xw.openElement("audit-report",
                       new String[] { "entity-id", "instance-id", "attribute-id" },
                       new String[] { attr.getEntity().getName(), inst.getName(), attr.getName() });
        writeNode(xw, attr.getDecisionReport(inst));
        xw.closeElement("audit-report");
      }
    }
    xw.closeElement("audit-reports");
  }

  private static void writeNode(XMLWriter xw, DecisionReportNode node)
  {
    EntityInstance inst = node.getEntityInstance();
    String element;
    // A node with an attribute becomes an attribute-node. Every other node is written as a
    // relationship-node, even one with no relationship, in which case relationship-id is passed as
    // null.
    if (node.getAttribute() != null)
    {
      Attribute attr = node.getAttribute();
      element = "attribute-node";
      // The value and inferred flag are read from the attribute for the node's instance, not from
      // the report node.
      xw.openElement(element,
                     new String[] { "entity-id", "instance-id", "attribute-id", "text", "value", "inferred" },
                     new String[] { inst.getEntity().getName(), inst.getName(), attr.getName(), node.getAttributeText(),
                                    attr.getFormattedValue(inst), attr.isInferred(inst) ? "true" : "false" });
    }
    else
    {
      Relationship rel = node.getRelationship();
      element = "relationship-node";
      xw.openElement(element,
                     new String[] { "entity-id", "instance-id", "relationship-id", "text" },
                     new String[] { inst.getEntity().getName(), inst.getName(), (rel != null) ? rel.getName() : null, node.getRelationshipText() });
    }
    for (DecisionReportNode child : node.getChildren())
      writeNode(xw, child);
    // The element name is kept from the branch taken, so the closing tag always matches the kind
    // that was opened.
    xw.closeElement(element);
  }

  private AuditReportWriter()
  {
  }
}
