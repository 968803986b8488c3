package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Internal class responsible for upgrading a rulebase from an older version of Oracle Policy Modeling to 12.2.8.
 */
public final class UpgradeRulebase_12_2_8 {
	
	/**
	 * Key under which the localized text is written, used for both .properties and .json message
	 * files.
	 */
	static String userErrPropName = "MissingUserAuthenticationError";
	/**
	 * Language tag to message text, 27 entries with a matching initial capacity. Tags are matched
	 * whole, so pt-BR finds its own entry while a bare pt is not listed and falls back to en.
	 */
	static HashMap<String, String> userErrTranslationMap = new HashMap<String, String>(27);
	static {
		userErrTranslationMap.put("ar", "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0647\u0630\u0647 \u0627\u0644\u0645\u0642\u0627\u0628\u0644\u0629 \u0625\u0644\u0627 \u0628\u0648\u0627\u0633\u0637\u0629 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u0648\u0643\u0644\u0627\u0621 \u0627\u0644\u0630\u064a\u0646 \u0642\u0627\u0645\u0648\u0627 \u0628\u0627\u0644\u062f\u062e\u0648\u0644.");
		userErrTranslationMap.put("cs", "Tento rozhovor mohou pou\u017e\u00edt pouze kontaktn\u00ed osoby nebo oper\u00e1to\u0159i.");
		userErrTranslationMap.put("da", "Dette interview kan kun anvendes af kontakter eller agenter\\, der er logget p\u00e5.");
		userErrTranslationMap.put("de", "Dieses Interview kann nur von angemeldeten Kontakten oder Agents verwendet werden.");
		userErrTranslationMap.put("en-GB", "This interview can be used only by logged in Contacts or Agents.");
		userErrTranslationMap.put("en", "This interview can be used only by logged in Contacts or Agents.");
		userErrTranslationMap.put("en-US", "This interview can be used only by logged in Contacts or Agents.");
		userErrTranslationMap.put("es", "Esta entrevista solo pueden utilizarla contactos o agentes conectados.");
		userErrTranslationMap.put("fi", "Vain sis\u00e4\u00e4nkirjautuneet yhteyshenkil\u00f6t tai asiakaspalvelijat voivat k\u00e4ytt\u00e4\u00e4 t\u00e4t\u00e4 haastattelua.");
		userErrTranslationMap.put("fr", "Cette enqu\u00eate ne peut \u00eatre utilis\u00e9e que par des contacts ou des agents connect\u00e9s.");
		userErrTranslationMap.put("he", "\u05e8\u05e7 \u05d0\u05e0\u05e9\u05d9 \u05e7\u05e9\u05e8 \u05d0\u05d5 \u05e1\u05d5\u05db\u05e0\u05d9 \u05de\u05db\u05d9\u05e8\u05d5\u05ea \u05de\u05d7\u05d5\u05d1\u05e8\u05d9\u05dd \u05d9\u05db\u05d5\u05dc\u05d9\u05dd \u05dc\u05d4\u05e9\u05ea\u05de\u05e9 \u05d1\u05e8\u05d0\u05d9\u05d5\u05df \u05d6\u05d4.");
		userErrTranslationMap.put("id", "Wawancara ini hanya dapat digunakan oleh Kontak atau Agen yang sudah masuk.");
		userErrTranslationMap.put("it", "Questa intervista pu\u00f2 essere utilizzata solo dai contatti o dagli agenti che hanno eseguito il login.");
		userErrTranslationMap.put("ja", "\u3053\u306e\u30a4\u30f3\u30bf\u30d3\u30e5\u30fc\u306f\u3001\u30ed\u30b0\u30a4\u30f3\u3057\u305f\u9023\u7d61\u5148\u307e\u305f\u306f\u30a8\u30fc\u30b8\u30a7\u30f3\u30c8\u306e\u307f\u304c\u4f7f\u7528\u3067\u304d\u307e\u3059\u3002");
		userErrTranslationMap.put("ko", "\uc774 \uc778\ud130\ubdf0\ub294 \ub85c\uadf8\uc778\ud55c \uc5f0\ub77d\ucc98 \ub610\ub294 \uc0c1\ub2f4\uc6d0\ub9cc \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
		userErrTranslationMap.put("ms", "Temu duga ini hanya boleh digunakan oleh Kenalan atau Agen yang telah log masuk.");
		userErrTranslationMap.put("nb", "Dette intervjuet kan bare brukes av p\u00e5loggede kontaktpersoner eller agenter.");
		userErrTranslationMap.put("nl", "Dit vraaggesprek kan alleen worden gebruikt door ingelogde contactpersonen of agenten.");
		userErrTranslationMap.put("pl", "Ten wywiad mo\u017ce by\u0107 u\u017cywany tylko przez zalogowane osoby kontaktowe lub agent\u00f3w.");
		userErrTranslationMap.put("pt-BR", "Esta entrevista s\u00f3 pode ser utilizada por Contatos ou Agentes conectados.");
		userErrTranslationMap.put("pt-PT", "Esta entrevista s\u00f3 pode ser utilizada por Contactos ou Agentes com entrada em sess\u00e3o.");
		userErrTranslationMap.put("ru", "\u042d\u0442\u043e \u0438\u043d\u0442\u0435\u0440\u0432\u044c\u044e \u043c\u043e\u0436\u0435\u0442 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u043e\u0448\u0435\u0434\u0448\u0438\u043c\u0438 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0443 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430\u043c\u0438 \u0438\u043b\u0438 \u0430\u0433\u0435\u043d\u0442\u0430\u043c\u0438.");
		userErrTranslationMap.put("sv", "Den h\u00e4r intervjun kan endast anv\u00e4ndas av kontakter eller handl\u00e4ggare som \u00e4r inloggade.");
		userErrTranslationMap.put("th", "\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e21\u0e20\u0e32\u0e29\u0e13\u0e4c\u0e19\u0e35\u0e49\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e42\u0e14\u0e22\u0e1c\u0e39\u0e49\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e2d\u0e40\u0e08\u0e19\u0e15\u0e4c\u0e17\u0e35\u0e48\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19");
		userErrTranslationMap.put("tr", "Bu g\u00f6r\u00fc\u015fme sadece oturum a\u00e7an \u0130lgili Ki\u015filer veya Arac\u0131lar taraf\u0131ndan kullan\u0131labilir.");
		userErrTranslationMap.put("zh-CN", "\u6b64\u8bc4\u4f30\u53ea\u80fd\u4f9b\u767b\u5f55\u7684\u8054\u7cfb\u4eba\u6216\u4ee3\u7406\u4f7f\u7528\u3002");
		userErrTranslationMap.put("zh-HK", "\u6b64\u9762\u8ac7\u53ea\u80fd\u7531\u5df2\u767b\u5165\u806f\u7d61\u4eba\u6216\u670d\u52d9\u4eba\u54e1\u4f7f\u7528\u3002");
	}


	private UpgradeRulebase_12_2_8() {
		// all static methods
	}
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.8.0");
		upgradeInterview(rulebase);
		upgradeConfig(rulebase);
		upgradeDataMapping(rulebase);
	}
	
	private static void upgradeInterview(ExpandedRulebase rulebase) {
		// Legacy is decided once for the whole rulebase: if appearance.properties exists, every
		// screen gets dynamic-errors false, otherwise true.
		boolean isLegacy = rulebase.hasFile("interview-theme/configuration/appearance.properties");
		for (Map.Entry<String, XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
			XmlDocument xd = entry.getValue();
			// Every screen element at any depth is stamped, overwriting any existing
			// dynamic-errors value, and each document is written back even when it holds no
			// screen.
			for (XmlElement el : xd.selectElements("//screen")) {
				el.setAttribute("dynamic-errors", isLegacy ? "false" : "true");
			}
			rulebase.putFile(entry.getKey(), xd);
		}
	}
	
	private static void upgradeConfig(ExpandedRulebase rulebase) {
		try {
			// Length of the messages. prefix, 9, which is where the language tag starts in the
			// file name.
			int msgLen = "messages.".length();
			for (String path : rulebase.getFiles()) {
				// only files directly inside the configuration folder
				int idx = path.lastIndexOf('/');
				if (path.startsWith("interview-theme/configuration/") &&
					idx+1 < path.length() && path.indexOf('/', idx+1) <= -1) {
					String file = path.substring(idx+1);
					// Any messages.* name qualifies here, but only .properties and .json files are
					// rewritten below; other extensions are skipped.
					if (file.startsWith("messages.")) {
						String userErrMsg = userErrTranslationMap.get("en");
						// The language runs from position 9 to the next dot. messages.pt-BR.json
						// gives pt-BR and its translation. messages.properties has no dot after
						// position 9, so indexOf returns -1 and the en text is kept, and an
						// unlisted tag also keeps en.
						if (file.indexOf('.', msgLen) > 0) {
							String lang = file.substring(msgLen, file.indexOf('.', msgLen));
							if (userErrTranslationMap.containsKey(lang)) {
								userErrMsg = userErrTranslationMap.get(lang);
							}
						}
						if (file.endsWith(".properties")) {
							OPAExtendedProperties propFile = OPAExtendedProperties.loadFrom(rulebase.getFileStream(path));
							// The connector error is copied, not moved: RightNowConnectorError
							// stays in the file beside the new ServiceCloudConnectorError key.
							if (propFile.containsKey("RightNowConnectorError")) {
								propFile.put("ServiceCloudConnectorError", propFile.get("RightNowConnectorError"));
							}
							// Overwrites any MissingUserAuthenticationError value the file already
							// had.
							propFile.put(userErrPropName, userErrMsg);

							try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
								propFile.saveTo(bos);
								rulebase.putFile(path, bos.toByteArray());
							}						
						}
						else if (file.endsWith(".json")) {
							// JSON message files get the same two changes as the properties files
							// and are written back as UTF-8 bytes.
							JSONObject json = new JSONObject(rulebase.getFileStream(path));
							if (json.has("RightNowConnectorError")) {
								json.put("ServiceCloudConnectorError", json.getString("RightNowConnectorError"));
							}
							json.put(userErrPropName, userErrMsg);
							rulebase.putFile(path, json.toString().getBytes("utf-8"));
						}
					}
				}
			}
		}
		catch (RuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			// Checked exceptions from the stream, save and encoding calls are wrapped in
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
				// Any value other than exactly true becomes false, so the new attribute always
				// holds true or false, and the old attribute is removed.
				boolean supportsContactCheckpoints = root.getAttribute("supports-checkpoints").equals("true");
				root.removeAttribute("supports-checkpoints");
				root.setAttribute("supports-contact-checkpoints", supportsContactCheckpoints ? "true" : "false");
				rulebase.putFile("rulebase-mapping.xml", mappingXml);
			}
		}
	}
}
