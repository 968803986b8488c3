package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UpgradeRulebase_49_0_0
{
    /**
     * Maps a locale code to the message keys and texts to add. Only "en" has an entry, so every
     * locale ends up using it.
     */
    private static final HashMap<String, HashMap<String, String>> newMessageProps = new HashMap<String, HashMap<String, String>> ();
    
    static
    {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("more-stages-text", "{0} more");
        newMessageProps.put("en", props);
    }
    
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("49.0.0.0");
        upgradeMessages(rulebase);
    }
    
    private static void upgradeMessages(ExpandedRulebase rulebase)
    {
        try
        {
            for (String path : rulebase.getFiles())
            {
                // Accepts any path under the configuration folder that does not end in a slash;
                // the name after the last slash is what gets tested.
                int idx = path.lastIndexOf('/');
                if (path.startsWith("interview-theme/configuration/")
                        && idx + 1 < path.length()
                        && path.indexOf('/', idx + 1) <= -1)
                {
                    String file = path.substring(idx + 1);
                    if (file.startsWith("messages.") && file.endsWith(".json"))
                    {
                        // For example, messages.en-US.json gives "en-US", which has no entry, so
                        // the "en" texts apply.
                        String loc = file.substring("messages.".length(),
                                file.length() - ".json".length());
                        HashMap<String, String> newProps = newMessageProps
                                .get(loc);
                        if (newProps == null)
                        {
                            newProps = newMessageProps.get("en");
                        }
                        JSONObject json = new JSONObject(
                                rulebase.getFileStream(path));
                        
                        for (Map.Entry<String, String> entry : newProps.entrySet())
                        {
                            json.put(entry.getKey(), entry.getValue());
                        }
                        // After each key is set on the parsed object, the whole object is stored
                        // back as UTF-8 bytes.
                        rulebase.putFile(path,
                                json.toString().getBytes("utf-8"));
                    }
                }
            }
        }
        catch (RuntimeException ex)
        {
            // Runtime exceptions pass through unchanged; checked ones are wrapped below.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }       
}
