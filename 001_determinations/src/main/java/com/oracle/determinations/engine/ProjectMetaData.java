package com.oracle.determinations.engine;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to project meta-data information like the source rule documents that contain the rules for a hierarchy attribute or relationship. 
 */
public class ProjectMetaData
{
	/**
	 * Each model item maps to a single document name. When several documents conclude the same
	 * item, the document read last wins.
	 */
	private Map<ModelItem, String> m_ModelItems = new HashMap<ModelItem, String>();

	ProjectMetaData(Rulebase rb, JSONObject metaData)
	{
		JSONArray documents = metaData.getJSONArray("rule-documents");
		// Each document lists its concluded attributes and relationships by name, and these are
		// resolved against the rulebase.
		for (Object docMetaDataObj : documents)
		{
			JSONObject docMetaData = (JSONObject) docMetaDataObj;
			String docName = docMetaData.getString("name");
			for (Object attrNameObj : docMetaData.getJSONArray("concluded-attributes"))
			{
				Attribute attr = rb.getAttribute((String) attrNameObj);
				m_ModelItems.put(attr, docName);
			}
			for (Object relNameObj : docMetaData.getJSONArray("concluded-relationships"))
			{
				Relationship rel = rb.getRelationship((String) relNameObj);
				m_ModelItems.put(rel, docName);
			}
		}
	}

	/**
	 * Returns the rule document name that contains at least one rule for the model item that is specified.
	 * 
	 * @param attrOrRel An attribute or relationship
	 * 
	 * @return The rule document name that contains at least one rule for the model item that is specified. If null, no rule document concludes this model item.
	 */
	public String getConcludingRuleDocument(ModelItem attrOrRel)
	{
		// Returns null for items that no document concludes.
		return m_ModelItems.get(attrOrRel);
	}
}
