package com.oracle.determinations.connector.core;

import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.collections.StringMap;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Utility methods shared by the data adaptors for reading and writing
 * checkpoint application data.
 */
public final class CheckpointUtils
{
  /**
   * This method is used by data adaptors to migrate older saved-data
   * formats to work with the current version of the connector.  If the
   * checkpoint data requires migration, a new object holding the migrated
   * data is built from <code>appData</code>.
   * 
   * @param appData The <code>JSONObject</code> representing the saved checkpoint data
   * @return The JSONObject containing the migrated data; this will be the
   *         same object as <code>appData</code> unless the version in
   *         <code>appData</code> is missing or older than 12.2.9.
   */
  public static JSONObject upgradeApplicationData(JSONObject appData)
  {
    // The result is either appData itself, or a new object when migration is needed; either way
    // the current version is stamped on it before returning.
    JSONObject result;
    
    // A missing "product-version" leaves version null, which forces the pre-12.2.9 conversion.
    String version = (appData.has("product-version")) ? appData.getString("product-version") : null;
    //  Data without a version or saved before 12.2.9 has to be converted
    if (version != null && !VersionUtils.isLowerVersion(version, "12.2.9"))
      result = appData;
    else
    {
      result = new JSONObject();
      upgradeAppDataPre1229(appData, result);
    }
    
    //  Be sure to set the current version when done
    result.put("product-version", "12.2.27.347");
    
    return result;
  }
  
  /**
   * Maps each legacy key to its current form. Keys that feed adaptor state are gathered into one
   * nested "data-adaptor-state" object. Any decode or parse failure aborts the whole upgrade with
   * a RuntimeException.
   */
  private static void upgradeAppDataPre1229(JSONObject appData, JSONObject upgraded)
  {
    JSONObject adaptorState = new JSONObject();
    for (String param : appData.keySet())
    {
      String paramVal = appData.getString(param);
      
      //  Visited screens stored as a serialised Java set
      if (param.equals("VisitedScreenSnapshot"))
      {
        try(ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(paramVal));
            ObjectInputStream ois = openSavedDataStream(bin))
        {
          @SuppressWarnings("unchecked")
          HashSet<String> visited = (HashSet<String>)ois.readObject();
          for (String screen : visited)
            upgraded.append("visited-screens", screen);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
      else if (param.equals("visited-screens"))
      {
        if (paramVal != null && paramVal.length() > 0)
          for (String screen : StringUtils.split(paramVal, ";")) //$NON-NLS-1$
            upgraded.append("visited-screens", screen);
      }
      else if (param.equals("DataAdapterContext"))
      {
        try(ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(paramVal));
            ObjectInputStream ois = openSavedDataStream(bin))
        {
          Object data = ois.readObject();
          if (data instanceof EntityInstanceMapping)
          {
            //  Serialised instance mapping object
            adaptorState.put("instance-mapping", ((EntityInstanceMapping)data).serialise());
          }
          else if (data instanceof String)
            adaptorState.put("instance-mapping", (String)data);
          else
          {
            // Anything that is neither a mapping nor a String is cast to StringMap, so any other
            // type ends in the ClassCastException wrapped below.
            StringMap rnConnectorData = (StringMap)data;
            for (Map.Entry<String,String> entryObj : rnConnectorData.entrySet())
            {
              String key = entryObj.getKey();
              // indexOf(...) > 0 drops keys where the marker is absent or in first position. A key
              // holding both markers takes this '#' branch, which keeps the value unprefixed.
              if (key.indexOf('#') > 0) 
              {
                adaptorState.put("__#RNINST#__" + key, entryObj.getValue());
              }
              else if (key.indexOf('@') > 0)
              {
                adaptorState.put("__#RNINST#__" + key, "__#RNINST#__" + entryObj.getValue());
              }
            }
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
      else if (param.equals("ent-inst-mappings") || param.equals("instance-mapping"))
      {
        //  Instance mapping stored under either name is moved into the adaptor state
        adaptorState.put("instance-mapping", paramVal);
      }
      else if (param.equals("data-adaptor-state"))
      {
        //  Adaptor state stored as a JSON string - its entries are copied into the adaptor state
        try
        {
          JSONObject json = new JSONObject(new ByteArrayInputStream(paramVal.getBytes("utf-8")));
          for (String key : json.keySet())
            adaptorState.put(key, json.getString(key));
        }
        catch (Exception ex)
        {
          throw new RuntimeException();
        }
      }
      else if (param.equals("answered-captchas"))
      {
        //  Answered captchas stored as a ';' separated list
        if (paramVal != null && paramVal.length() > 0)
          for (String id : StringUtils.split(paramVal, ";"))
            upgraded.append("answered-captchas", id);
      }
      else
      {
        //  All other values are copied unchanged
        upgraded.put(param, paramVal);
      }
    }
    
    // An empty adaptor state is not written at all.
    if (adaptorState.length() > 0)
      upgraded.put("data-adaptor-state", adaptorState);
  }
  
  /**
   * Only classes in java.lang, java.util, or com.oracle.determinations and its subpackages are
   * resolved. Subpackages of java.lang and java.util fail the exact match and are rejected with
   * InvalidClassException.
   */
  private static ObjectInputStream openSavedDataStream(InputStream in) throws IOException
  {
    return new ObjectInputStream(in)
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        String name = desc.getName();
        int start = 0;
        while (start < name.length() && name.charAt(start) == '[')
          start++;
        if (start > 0)
        {
          // Primitive arrays such as "[I" resolve directly, since they have no element class to
          // check.
          if (start == name.length() || name.charAt(start) != 'L')
            return super.resolveClass(desc);
          // For example, "[[Ljava.util.HashSet;" gives start 2, and the substring from 3 to
          // length-1 is "java.util.HashSet".
          name = name.substring(start + 1, name.length() - 1);
        }
        int dot = name.lastIndexOf('.');
        // A class with no package gets "" here and is rejected.
        String pkg = (dot < 0) ? "" : name.substring(0, dot);
        if (!pkg.equals("java.lang") && !pkg.equals("java.util") &&
            !pkg.equals("com.oracle.determinations") && !pkg.startsWith("com.oracle.determinations."))
          throw new InvalidClassException(desc.getName(), "Unexpected class in saved data");
        return super.resolveClass(desc);
      }
    };
  }
  
  /**
   * This static utility method can be used for writing common information
   * about the data held in the interview engine.
   * 
   * @param appData The <code>JSONObject</code> to which the data is appended 
   * @param visitedScreen A collection holding the visited screens that are being persisted
   * @param interviewFence The interview fence value if present
   */
  public static void writeCoreAppData(JSONObject appData, 
                                      Collection<String> visitedScreen, 
                                      String interviewFence)
  {
    // This is the same version that upgradeApplicationData stamps, so it must change in step with
    // that method.
    appData.put("product-version", "12.2.27.347");
    
    // A null fence is stored as JSON null, so the key is always present.
    appData.put("InterviewFence", (interviewFence == null) ? JSONObject.NULL : interviewFence);
    appData.put("visited-screens", new JSONArray(visitedScreen));
  }
}
