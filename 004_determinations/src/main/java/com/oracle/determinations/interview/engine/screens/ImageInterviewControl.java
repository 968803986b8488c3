/*
 * Holds an image control's settings, read once from its template in initialise: the image source,
 * an optional link with text substitution, a height and a horizontal alignment. The getters return
 * these stored values; only openLinkNewWindow reads the template on each call.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.util.RuleSessionUtils;

public final class ImageInterviewControl extends InterviewControl
{
    private static String URL_PARAM = "url";
    private static String  FILE_PARAM = "file";
    private static String HEIGHT_PARAM = "control-height";
    private static String LINK_PARAM = "link";
    private static String HORIZONTAL_PARAM = "horizontal-align";
    
    private String url = null;
    private String fileName = null;
    private String rawLinkAddress = null;
    private String linkAddress = null;
    private int controlHeight = -1;
    private HorizontalAlignment hAlign;
    
    void initialise()
    {
        super.initialise();
        
        url = (String)controlTemplate.getControlProperty(URL_PARAM, null);
        // A URL takes precedence: the file name is read only when no URL is set, so at most one of
        // the two is non-null.
        if (url == null)
        {
        	fileName = (String)controlTemplate.getControlProperty(FILE_PARAM, null);
        }
        
        rawLinkAddress = (String)controlTemplate.getControlProperty(LINK_PARAM, null);
        
        // The link is substituted against this control's substitution context; with no link both
        // link fields stay null.
        if(rawLinkAddress!=null){
            linkAddress = SubstitutionUtils.getSubstitutedText(rawLinkAddress, RuleSessionUtils.getSubstitutionContext(this));
        }
        // Defaults to -1 when no height is set; the stored property is cast to Integer.
        controlHeight = (Integer)controlTemplate.getControlProperty(HEIGHT_PARAM, -1);
        
        // Defaults to "left"; any value other than the three alignment names throws from
        // fromString, so initialise fails.
        hAlign = HorizontalAlignment.fromString((String)controlTemplate.getControlProperty(HORIZONTAL_PARAM, "left"));
    }
    
    public String getImageUrl()
    {
    	return url;
    }
    
    public String getImageFileName()
    {
    	return fileName;
    }
    
    
    /**
     * Same value as getImageUrl.
     */
    public String getUrl()
    {
        return url;
    }
    
    // Retrieves the value of the template flag indicating whether the control is configured to open
    // the link in a new browser window.
    public boolean openLinkNewWindow()
    {
    	// Read from the template on each call and false when the property is absent.
    	Boolean bVal =  (Boolean)controlTemplate.getControlProperty("link-new-window", false);
    	return bVal;
    }
    
    public String getFileName()
    {
        return fileName;
    }

    public String getRawLinkAddress(){
        return rawLinkAddress;
    }

    public String getLinkAddress(){
        return linkAddress;
    }

    public int getControlHeight()
    {
    	return controlHeight;
    }

    public HorizontalAlignment getHorizontalAlign(){
    	return hAlign;
    }
    
}
