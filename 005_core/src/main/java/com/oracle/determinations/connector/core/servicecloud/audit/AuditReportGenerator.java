/*
 * Builds an HTML audit report from decision reports and appends it to a list of interview
 * attachments. For every audited attribute and every instance of its entity in the session,
 * addLines walks the decision report depth first into maps of depth, text and value. These maps
 * and the policy model name go to a class path Velocity template, and the rendered text is
 * attached as UTF-8 bytes.
 */
package com.oracle.determinations.connector.core.servicecloud.audit;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the decision reports of the attributes the mapping audits into an HTML file, attached to
 * the global record when the interview is submitted.
 */
public class AuditReportGenerator
{
	private static final String DEFAULT_FILE_NAME = "AuditReport.html";
	/**
	 * The class path resource that VelocityEngine.render loads.
	 */
	private static final String TEMPLATE = "com/oracle/determinations/connector/core/servicecloud/audit/AuditReport.vm";

	/**
	 * Adds the audit report to the attachments, owned by the global instance. Nothing is added when
	 * the mapping audits no attribute.
	 *
	 * @param fileName the name of the report file, or null for "AuditReport.html"
	 */
	public static void addAuditReportToAttachments(ConnectorContext context, Session session, List<InterviewAttachment> files, String fileName)
	{
		List<Attribute> auditAttrs = context.getConnectorMapping().getAuditAttrs();
		// A null files list also adds nothing, and then no template is rendered.
		if (files == null || auditAttrs == null || auditAttrs.isEmpty())
			return;

		List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
		for (Attribute attr : auditAttrs)
		{
			// One report per entity instance: an audited attribute whose entity has three
			// instances gives three reports, in the order the session lists them.
			for (EntityInstance inst : attr.getEntity().getEntityInstances(session))
			{
				List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
				addLines(attr.getDecisionReport(inst), 0, lines);
				Map<String, Object> report = new HashMap<String, Object>();
				// Escaped before it reaches the template, as is every text put in below.
				report.put("title", escape(attr.getSubstitutedText(inst, SentenceForm.CURRENT)));
				report.put("lines", lines);
				reports.add(report);
			}
		}

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("policyModel", escape(context.getPolicyModelName()));
		values.put("reports", reports);
		// Falls back to a new engine when the context has none.
		VelocityEngine engine = (context.getVelocityEngine() != null) ? context.getVelocityEngine() : new VelocityEngine();
		byte[] content = engine.render(TEMPLATE, values).getBytes(StandardCharsets.UTF_8);

		files.add(new InterviewAttachment(fileName != null ? fileName : DEFAULT_FILE_NAME, content,
		                                  InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, InterviewAttachmentType.Other));
	}

	/**
	 * One line per node, depth first, with its depth and the text and value of its attribute or
	 * the text of its relationship.
	 */
	private static void addLines(DecisionReportNode node, int depth, List<Map<String, Object>> lines)
	{
		Map<String, Object> line = new HashMap<String, Object>();
		// Depth is 0 for the root and grows by one per level, so a grandchild's line has depth 2.
		line.put("depth", depth);
		line.put("text", escape(node.getCurrentText()));
		// A node without an attribute, such as a relationship node, gets no "value" key at all.
		if (node.getAttribute() != null)
			line.put("value", escape(node.getAttribute().getFormattedValue(node.getEntityInstance())));
		lines.add(line);
		for (DecisionReportNode child : node.getChildren())
			addLines(child, depth + 1, lines);
	}

	private static String escape(String text)
	{
		if (text == null)
			return "";
		// The ampersand is replaced first, so the ampersands that the later replacements add are
		// not escaped again. Null becomes an empty string.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
