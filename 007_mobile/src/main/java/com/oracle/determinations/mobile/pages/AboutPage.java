package com.oracle.determinations.mobile.pages;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Backing bean for the About page. Each handler ignores its event and opens one fixed link.
 */
public class AboutPage {
  public static final String TWITTER_LINK = "https://twitter.example/product";
  public static final String FACEBOOK_LINK = "https://facebook.example/product";
  public static final String BLOG_LINK = "https://blog.example/product/";
  public static final String FORUM_LINK = "https://forums.example/forums/forum.jspa?forumID=1";
  
  public AboutPage() {
    super();
  }

  /**
   * Handles the action to launch the twitter feed in the external browser.
   * 
   * @param evt The action event
   */
  public void handleLaunchTwitter(ActionEvent evt) {
    launchLinkInExternalBrowser(TWITTER_LINK);
  }

  /**
   * Handles the action to launch the facebook feed in the external browser.
   * 
   * @param evt The action event
   */
  public void handleLaunchFacebook(ActionEvent evt) {
    launchLinkInExternalBrowser(FACEBOOK_LINK);
  }

  /**
   * Handles the action to launch the blog in the external browser.
   * 
   * @param evt The action event
   */
  public void handleLaunchBlog(ActionEvent evt) {
    launchLinkInExternalBrowser(BLOG_LINK);
  }

  /**
   * Handles the action to launch the forum page in the external browser.
   * 
   * @param evt The action event
   */
  public void handleLaunchForum(ActionEvent evt) {
    launchLinkInExternalBrowser(FORUM_LINK);
  }

  /**
   * Launches the link in the external browser.
   * 
   * @param url The url to launch
   */
  private void launchLinkInExternalBrowser(String url) {
    AdfmfJavaUtilities.getFeatureContext();
    // Runs JavaScript in the current feature's container. The "_system" target makes the
    // InAppBrowser plugin hand the URL to the device's default browser instead of an in-app view.
    // The third argument is an empty options string.
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                              "cordova.InAppBrowser.open",
                                                              new Object[] {url,"_system",""});    
  }  
}
