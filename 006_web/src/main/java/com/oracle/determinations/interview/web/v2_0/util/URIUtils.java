package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.feature.FeatureFlags;

import java.util.ArrayList;

/**
 * A collection of utility methods for constructing URLs and URIs for use with the
 * runtime.
 * 
 */
public class URIUtils
{
  /**
   * Returns the root of all static resource downloads for the specified context.  A resource
   * would be downloaded from <code>[resource-root]/[name]</code>.
   */
  public static String generateStaticResourceBaseUri(SessionContext context)
  {
    return context.getStaticResourcesRoot();
  }

  /**
   * Returns the root of all static resource downloads for the specified context.  A resource
   * would be downloaded from <code>[resource-root]/[name]</code>.
   */
  public static String generateStaticResourceBaseUri(String contextPath)
  {
    // With the KUBERNETES flag, the fixed segment "12.2.27" is appended after "/staticresource".
    if (FeatureFlags.KUBERNETES)
    {
       return contextPath + "/staticresource/" + "12.2.27";
    }
    else
    {
       return contextPath + "/staticresource";
    }
  }

  /**
   * Returns the root part of a resource download.
   */
  public static String generateResourceBaseUri(String contextPath, String rulebaseName, String locale)
  {
    return contextPath + URI.getEncodedURIPath(new String[]{"resource", rulebaseName, locale});
  }

  /**
   * Returns the root part of a resource download.
   */
  public static String generateResourceBaseUri(String contextPath, InterviewRulebase rulebase, String locale)
  {
    // A null rulebase yields null rather than a URI.
    if (rulebase == null)
      return null;
    // A null locale falls back to the rulebase default, so the locale segment is always filled.
    if (locale == null)
      locale = rulebase.getDefaultLocale();


    return generateResourceBaseUri(contextPath, rulebase.getName(), locale);
  }

  /**
   * Returns the root of all resource downloads for the specified context.  A resource
   * would be downloaded from <code>[resource-root]/[name]</code>.
   */
  public static String generateResourceBaseUri(SessionContext context)
  {
    return context.getVirtualContextPath()
         + URI.getEncodedURIPath(new String[]{"resource",
                                  context.getInterviewSession().getRulebase().getName(),
                                  context.getInterviewSession().getLocale()});
  }

  /**
   * filePath is appended unencoded, so it may carry several path segments and must already be
   * URI-safe.
   */
  public static String generateResourceUri(SessionContext context, String filePath)
  {
    return generateResourceBaseUri(context) + "/" + filePath;
  }

  /**
   * Returns the JSON investigate URI for the specified context and goal.
   */
  public static String generateJSONInvestigateUri(SessionContext context, InterviewGoal goal)
  {
    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"JSONInvestigate",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale(),
                                   goal.getGoalState()});
  }

  /**
   * Returns the JSONChat investigate URI for the specified context.
   */
  public static String generateJSONChatInvestigateUri(SessionContext context)
  {
    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"JSONChatInvestigate",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale()});
  }
  /**
   * Returns the startsession URI for the specified URI request.
   */
  public static String generateStartSessionUri(URI requestURI, String contextPath)
  {
    // At most five segments are ever added, for example ["secure", ns, "startsession", rulebase,
    // locale].
    ArrayList<String> parts = new ArrayList<>(5);

    if (requestURI.hasSecureParam())
      parts.add("secure");

    // An empty namespace adds no segment, so it never produces an empty path part.
    if (requestURI.getNamespace().length() > 0)
      parts.add(requestURI.getNamespace());

    parts.add("startsession");
    parts.add(requestURI.getRulebase());
    parts.add(requestURI.getLocale());

    return contextPath + URI.getEncodedURIPath(parts.toArray(new String[0]));
  }

  public static String generateStartSessionUri(String contextPath, String rulebaseName, String locale)
  {
    return contextPath + URI.getEncodedURIPath(new String[]{"startsession", rulebaseName, locale});
  }

  public static String generateResumeSessionUri(String contextPath, String rulebaseName, String locale)
  {
    return contextPath + URI.getEncodedURIPath(new String[]{"resumesession", rulebaseName, locale});
  }

  /**
   * Returns the HTML (display form) investigate URI for the given root and goal.
   */
  public static String generateScreenHtmlUri(SessionContext context, InterviewGoal goal)
  {
    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"investigate",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale(),
                                   goal.getGoalState()});
  }

  /**
   * Returns the Captcha URI for the given root and the screen answer.
   */
  public static String generateCaptchaUri(SessionContext context, String type, String answerId)
  {
    // The current time in milliseconds makes each captcha URI unique. type must be non-null, and
    // anything other than "image" gets ".wav".
    String filename = "" + System.currentTimeMillis();
    if (type.equals("image"))
        filename = filename + ".png";
    else
        filename = filename + ".wav";

    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"captcha",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale(),
                                   type, answerId, filename});
  }

  /**
   * Returns the document URI for the specified context and document ID.
   */
  public static String generateDocumentUri(final SessionContext context, String docId, final String type, final String disposition, final String fileName, final String entityInstanceName)
  {
    String uri =    context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"document",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale(),
                                   docId, type, disposition});
    // Any '+' in the encoded file-name segment becomes %20, which a path reads as a space.
    uri = uri + URI.getEncodedURIPath(new String[]{toFileName(fileName)}).replace("+","%20");
    // The entity instance name is always appended as its own final segment.
    uri = uri + URI.getEncodedURIPath(new String[]{entityInstanceName});
    return uri;
  }

  /**
   * Returns the investigate URI for the specified context and goal state,
   * plus an optional screen ID.
   */
  public static String generateInvestigateURI(SessionContext context, String goalState, String screenId)
  {
    return generateInvestigateURI(context.getVirtualContextPath(), 
        context.getInterviewSession().getRulebase().getName(),
        context.getInterviewSession().getLocale(), 
        goalState, screenId);
  }

  public static String generateInvestigateURI(String contextPath, String rulebase, String locale,
                                              String goalState, String screenId)
  {
    String encodedURIPath = null;
    // screenId is optional. When it is null, the URI ends at the goal state.
    if (screenId != null)
    {
        encodedURIPath = URI.getEncodedURIPath(new String[]{"investigate",
                                        rulebase,
                                        locale,
                                        goalState,
                                        screenId});
    }
    else
    {
        encodedURIPath = URI.getEncodedURIPath(new String[]{"investigate",
                                        rulebase,
                                        locale,
                                        goalState});
    }

    return contextPath + encodedURIPath;
  }

  /**
   * Convert a document title into a filename to use in various URLs. The operation
   * is somewhat constrained so we don't remove UTF-8 characters from whatever comes in
   * @param title the document title
   * @return a filename which is fairly close to the document title, but free of special characters
   */
  private static String toFileName(String title)
  {
    // Replace characters that are illegal in file names on common file systems.
    title = title.replaceAll("\\\\|/|\\||:|\\?|\\*|\"|<|>|\\p{Cntrl}", "_");

    // Also treat ;, %, and $ as unsafe in URLs and replace them with _.
    return title.replace(';', '_').replace('%', '_').replace('$', '_');
  }


  /**
   * Returns an attachment URI for the specified entity instance, group and attachment.
   */

  public static String generateAttachmentUri(SessionContext context, InterviewInstanceIdentifier entInstIdent,
      String groupName, String attachmentId)
  {
    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"attachment",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale(),
                                   entInstIdent.getEntityId(), entInstIdent.getInstanceName(),
                                   groupName, attachmentId});
  }

  /**
   * Returns the JSON data fetch internal URI for the specified context.
   */
  public static String generateFetchUri(SessionContext context)
  {
    return context.getVirtualContextPath()
          + URI.getEncodedURIPath(new String[]{"JSONFetchData",
                                   context.getInterviewSession().getRulebase().getName(),
                                   context.getInterviewSession().getLocale()});
  }

}
