/*
 * Fixed strings for IdP enrollment: app-link callback URIs, the FileProvider authority and file
 * name of the sign-in page, and the package names that get read access to that page or route
 * Custom Tabs.
 */
package com.taltedex.netskopeclient;

/** 
 * Constants used for IdP based enrollment.
 * 
 */
final class NSIdpProvisioning {
    public static final String APP_LINK_FALLBACK_SIGNATURE = "vendorclient://applink.vendor.example/nsclientcallback";
    public static final String APP_LINK_SIGNATURE = "https://applink.vendor.example/nsclientcallback";
    public static final String NS_FILE_PROVIDER_AUTHORITY = "com.taltedex.netskopeclient";
    public static final String CHROME_BROWSER = "com.android.chrome";
    public static final String EDGE_BROWSER = "com.microsoft.emmx";
    public static final String SAML_PAGE_FILE = "saml_page.html";
    public static final String ARC_INTENT_HELPER = "org.chromium.arc.intent_helper";
}
