package oracle.adfmf.framework;

import java.util.List;

/** ApplicationInformation interface represents structure of applications information
 *
 */
public interface ApplicationInformation
    {
    
    /**
     * getting the list of Feature descriptors.
     * @return list of feature descriptors.
     */
	public List getFeatures();

	/**
	 * returns spring board type
	 * @return spring board type.
	 */
	public int getSpringboardType();
	
	/**
	 * return spring board width.
	 * @return spring board width.
	 */
	public int getSpringboardWidth();
	
	/**
	 * application id
	 * @return application id.
	 */
	public String getId();
	

	/**
	 * application name
	 * @return application name
	 */
	public String getName();
	
	/**
	 * application version
	 * @return application version
	 */
	public String getVersion();


	/**
	 * application vendor
	 * @return vendor.
	 */
	public String getVendor();

    /**
     * return application legacy back.
     * @return legacy back.
     */
    public boolean isLegacyBack();


	/**
	 * all features id's
	 * @return all feature id's
	 */
	public String[] getAllFeatureIds();
	
	/**
	 * all feature names
	 * @return all feature names
	 */
	public String[] getAllFeatureNames();


	/**
	 * default feature's id 
	 * @return default feature id
	 */
	public String getDefaultFeature();
	
	/**
	 * springboard's feature.
	 * @return Springboard's feature.
	 */
	public String getSpringboardFeature();
	
	/**
	 * toggle springboard enabled
	 * @return toggle springboard enabled
	 */
	public boolean isToggleSpringboardEnabled();

	/**
	 * springboard enabled
	 * @return springboard enabled
	 */
	public boolean isSpringboardEnabled();
	
	/**
	 * showing springboard at startup
	 * @return showing springboard at startup
	 */
	public boolean isShowSpringboardAtStartup();

	/**
	 * animate springboard
	 * @return animate springboard
	 */
	public boolean isAnimateSpringboard();
	
    /**
     * Get Full Screen Layout preference.
     * @return the full screen layout preference
     */
    public String getFullscreenLayout();

    /**
     * Get AMX tag handling preference.
     * @return the AMX tag handling preference
     */
    public String getAmxTagHandling();

    /**
     * hideShowNavbarMenuEnabled
     * @return hideShowNavbarMenuEnabled
     */
	public boolean isHideShowNavbarMenuEnabled();
	
	/**
	 * navbar displayed on startup
	 * @return navbar displayed on startup
	 */
	public boolean isNavbarDisplayedAtStartup();
 
   
    }
