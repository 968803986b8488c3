package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.HTMLUtils;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Internal class responsible for upgrading a rulebase from an older version of Oracle Policy Modeling to 12.2.6.
 */
public final class UpgradeRulebase_12_2_6 {
	/**
	 * Message keys and texts to add, keyed by locale. Only an en entry exists, so every messages
	 * file gets these English texts through the fallback in upgradeConfig, with the ${...}
	 * placeholders copied as written.
	 */
	private final static HashMap<String, HashMap<String, String>> newMessageProps = new HashMap<String, HashMap<String,String>>();
	
	static {
		HashMap<String, String> props;
		
		props = new HashMap<String, String>();
		props.put("AttachmentNameTooLongError", "The file '${e.getFilename()}' could not be attached because its filename exceeds ${e.getMaxChars()} characters.");
		props.put("AttachmentNotAllowedError", "Only attachments with the following extension(s) are allowed: ${e.getAllowableExtensions()}.");
		newMessageProps.put("en", props);
	}

	private UpgradeRulebase_12_2_6() {
		// all static methods
	}
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.6.0");
		
		upgradeDataMapping(rulebase);
		upgradeConfig(rulebase);
	}
	
	private static void upgradeConfig(ExpandedRulebase rulebase) {
		try {
			HashMap<String, String> newProps;
			for (String path : rulebase.getFiles()) {
				
				// only files directly inside the configuration folder
				int idx = path.lastIndexOf('/');
				// Accepts paths that start with the configuration folder and do not end in a
				// slash; file is the name after the last slash.
				if (path.startsWith("interview-theme/configuration/") &&
					idx+1 < path.length() && path.indexOf('/', idx+1) <= -1) {
					
					String file = path.substring(idx+1);
					
					if (file.startsWith("messages.") && file.endsWith(".properties")) {
						
						// Locale is the text between messages. and .properties, and Math.min stops
						// the start from passing the end. For messages.fr.properties (length 22)
						// the end is 11 and the start is 9, giving fr. For messages.properties
						// (length 19) the end is 8, so the start is clamped to 8; substring(8, 8)
						// matches no key and the en texts are used.
						String loc = file.substring(Math.min("messages.".length(), file.length() - ".properties".length()), file.length() - ".properties".length());
						
						newProps = newMessageProps.get(loc);
						if (newProps == null)
							newProps = newMessageProps.get("en");
						
						OPAExtendedProperties propFile = OPAExtendedProperties.loadFrom(rulebase.getFileStream(path));
						
						for (Map.Entry<String, String> entry : newProps.entrySet()) {
							propFile.addProperty(entry.getKey(), entry.getValue());						
						}

						try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
							propFile.saveTo(bos);
							rulebase.putFile(path, bos.toByteArray());
						}						
					}
					else if (file.startsWith("messages.") && file.endsWith(".json")) {
						
						// Same extraction for .json: messages.json (length 13) gives substring(8,
						// 8), which matches no key and falls back to en.
						String loc = file.substring(Math.min("messages.".length(), file.length() - ".json".length()), file.length() - ".json".length());
						
						newProps = newMessageProps.get(loc);
						if (newProps == null)
							newProps = newMessageProps.get("en");
						
						JSONObject json = new JSONObject(rulebase.getFileStream(path));
						
						for (Map.Entry<String, String> entry : newProps.entrySet()) {
							json.put(entry.getKey(), entry.getValue());						
						}
						
						// Only these three display strings are replaced by their HTMLUtils.encode
						// form; other values are left as they are.
						if (json.has("footer-left-text"))
							json.put("footer-left-text", HTMLUtils.encode(json.getString("footer-left-text")));
						
						if (json.has("footer-right-text"))
							json.put("footer-right-text", HTMLUtils.encode(json.getString("footer-right-text")));
						
						if (json.has("application-name"))
							json.put("application-name", HTMLUtils.encode(json.getString("application-name")));
						
						rulebase.putFile(path, json.toString().getBytes("utf-8"));
					}
					else if (file.equals("appearance.properties")) {
						
						OPAExtendedProperties propFile = OPAExtendedProperties.loadFrom(rulebase.getFileStream(path));
						
						// The properties variant gets only the whitelist flag, as the string
						// false; the JSON variant below also sets disable-image-sliders, both as
						// JSON booleans.
						propFile.addProperty("enforce-attachment-whitelist", "false");						

						try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
							propFile.saveTo(bos);
							rulebase.putFile(path, bos.toByteArray());
						}						
					}
					else if (file.equals("appearance.json")) {
						
						JSONObject json = new JSONObject(rulebase.getFileStream(path));
						
						json.put("enforce-attachment-whitelist", false);						
						json.put("disable-image-sliders", true);						

						rulebase.putFile(path, json.toString().getBytes("utf-8"));						
					}
				}
			}			
		}
		catch (RuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			// Checked exceptions from the stream, save and UTF-8 encoding calls are wrapped in
			// RuntimeException; runtime exceptions are rethrown unchanged.
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Changes nothing unless rulebase-mapping.xml exists and its root endpoint-type is exactly
	 * RightNow.
	 */
	private static void upgradeDataMapping(ExpandedRulebase rulebase) {
		XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
		if (mappingXml != null) {
			XmlElement root = mappingXml.getDocumentElement();
			String endpointType = root.getAttribute("endpoint-type");
			if (endpointType.equals("RightNow")) {
				boolean allowAnonymous = false,
						allowContact   = false,
						allowAccount   = false;
				
				XmlElement adapter = root.selectSingleElement("adapter-mappings");
				// anonymous-contact-interview is checked first, so if both flags are true only
				// Anonymous and Contact are allowed.
				if (adapter.getAttribute("anonymous-contact-interview").equals("true")) {
					allowContact = true;
					allowAnonymous = true;
				}
				else if (adapter.getAttribute("contact-account-interview").equals("true")) {
					allowAccount = true;
					allowContact = true;
				}
				else {
					// With neither flag true, the context-table-target whose sibling
					// mapping-context is Identity decides: none gives all three types, text
					// Contact gives Contact only, any other text gives Account only.
					XmlElement identityContext = root.selectSingleElement("//context-table-target[../mapping-context='Identity']");
					if (identityContext == null) {
						// no identity context: no special restrictions
						allowAnonymous = true;
						allowContact = true;
						allowAccount = true;
					} else if (identityContext.getInnerText().equals("Contact")) {
						allowContact = true;
					} else {
						allowAccount = true;
					}
				}
				
				adapter.removeAttribute("anonymous-contact-interview");
				adapter.removeAttribute("contact-account-interview");
				
				// allowed-user-types becomes the root's first child element; user children follow
				// the fixed order Anonymous, Contact, Account, so a contact-account rulebase
				// yields Contact then Account.
				XmlElement allowedUsers = root.insertBefore(mappingXml.createElement("allowed-user-types"), root.getFirstChildElement());
				
				if (allowAnonymous)
					allowedUsers.createChildElement("user").setAttribute("type", "Anonymous");
				if (allowContact)
					allowedUsers.createChildElement("user").setAttribute("type", "Contact");
				if (allowAccount)
					allowedUsers.createChildElement("user").setAttribute("type", "Account");
				
				rulebase.putFile("rulebase-mapping.xml", mappingXml);
			}
		}
	}
}
