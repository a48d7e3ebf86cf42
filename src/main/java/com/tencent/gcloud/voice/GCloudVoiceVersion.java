/*
 * Holds version strings as constants; Version() returns the one built from Major, Minor and Fix
 * with the ONESDK_GIT suffix appended.
 */
package com.tencent.gcloud.voice;

public class GCloudVoiceVersion
{
	public static final String GCLOUD_VERSION = "2.0.17";

    public static final String GVOICE_VERSION = "2.5.0" + '.' + "6208b741";

    // 版本号
    public static final int Major = 2;// OneSDK版本号
    public static final int Minor = 5;// OneSDK次版本号
    public static final int Fix = 0;// OneSDK修订号
    
    public final static String ONESDK_GIT = "14b4566";
    public final static String GVOICE4ONESDK_VERSION = Major + "." + Minor + "." + (Fix < 10 ? ("0" + Fix) + "." + ONESDK_GIT : (Fix + "." + ONESDK_GIT));

    
    public static String Version(){
    	return GVOICE4ONESDK_VERSION;
    }
}
