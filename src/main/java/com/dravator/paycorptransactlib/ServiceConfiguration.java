/*
 * Keeps process-wide static settings for reaching the mobile POS gateway: the environment, a
 * primary and a secondary URL for each of QA, UAT and PROD, default credentials, proxy details and
 * a timeout. The chosen environment and the active URL are also written to the default
 * SharedPreferences so they survive restarts. That happens only after setContext supplies a
 * Context; before then saves do nothing and reads return null, so setContext must come before
 * setDomain. setDomain picks the starting URL and switchActiveUrl moves between primary and
 * secondary after a failed call.
 */
package com.dravator.paycorptransactlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ServiceConfiguration {

    /**
     * Starts as QA until setDomain changes it; every URL choice below branches on this value.
     */
    private static ServiceConfigurationEnum _domain = ServiceConfigurationEnum.QA;

    private static final String primaryQAUrl = "https://qa.gateway.example:4000/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String secondaryQAUrl = "https://qa.gateway.example:4000/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String primaryUATUrl = "https://uat.gateway.example/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String secondaryUATUrl = "https://uat.gateway.example/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String primaryPRODUrl = "https://gateway.example/MobileGatewayService/MobilePosGatewayService.svc";
    private static final String secondaryPRODUrl = "https://gateway01.example/MobileGatewayService/MobilePosGatewayService.svc";
    private static String _userName;
    private static String _password;

    @SuppressLint("StaticFieldLeak")
    private static Context _context;
    /**
     * This and serviceDomain are the preference keys for the active URL and the environment name.
     */
    private static final String serviceKey="ServiceUrl";
    private static final String serviceDomain="ServiceDomain";
    /**
     * True while the environment's primary URL is in use; switchActiveUrl toggles it, and
     * setDomain sets it back to true whenever it resets to the primary.
     */
    private static boolean _primaryIsActive = true;
    private static String _activeUrl;
    private static String _proxyUrl="";
    private static boolean _useProxy=false;
    /**
     * 60000 is both the starting value and the floor that setTimeOut enforces.
     */
    private static int _defaultTimeOut=60000;
    private static String _proxyUserName = "";
    private static String _proxyPassword="";

    public static void setContext(Context context){

        _context = context;
    }

    /**
     * Writes synchronously with commit, so the value is stored before returning; does nothing
     * without a Context.
     */
    private static void SaveUrl(String url){
        if(_context==null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        prefs.getString(serviceKey, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(serviceKey,url);
        editor.commit();
    }

    private static void SaveDomain(String domain){
        if(_context==null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(serviceDomain,domain);
        editor.commit();

    }

    /**
     * Returns null both when nothing is stored and when no Context has been set.
     */
    private static String GetUrl(){
        if(_context==null)
            return null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
       return prefs.getString(serviceKey, null);
    }

    private static String GetDomain(){
        if(_context==null)
            return null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        return prefs.getString(serviceDomain, null);
    }

    /**
     * Toggles the flag first, then loads that side's URL for the current environment and saves it,
     * so two calls in a row leave the flag as it was. Only the PROD pair holds two different
     * strings, so in QA and UAT a switch leaves the URL unchanged.
     */
    public static void switchActiveUrl() {

        _primaryIsActive = !_primaryIsActive;

        if(_domain==ServiceConfigurationEnum.QA){
            _activeUrl = _primaryIsActive ? primaryQAUrl : secondaryQAUrl;
            SaveUrl( _activeUrl);
        }
        else if(_domain==ServiceConfigurationEnum.UAT){
            _activeUrl = _primaryIsActive ? primaryUATUrl : secondaryUATUrl;
            SaveUrl( _activeUrl);
        }
        else if(_domain==ServiceConfigurationEnum.PROD){
            _activeUrl = _primaryIsActive ? primaryPRODUrl : secondaryPRODUrl;
            SaveUrl( _activeUrl);
        }

    }

    public static void setProxy(String url){
        _proxyUrl=url;
        // Only a non-empty url switches the proxy on.
        if(!Helpers.isEmpty(_proxyUrl)){
            _useProxy=true;
        }
    }

    public static void setProxyCredentials(String userName,String password){
        _proxyUserName=userName;
        _proxyPassword=password;
    }

    public static class ProxyUserCredentials{
        public String userName;
        public String password;
        public boolean isSet;
    }

    /**
     * Returns a new object each time. If either stored value is empty by Helpers.isEmpty, isSet is
     * false and name and password stay null; otherwise both are copied in.
     */
    public static ProxyUserCredentials getProxyCredentials(){
        if(Helpers.isEmpty(_proxyPassword) || Helpers.isEmpty(_proxyUserName)){
            ProxyUserCredentials pc = new ProxyUserCredentials();
            pc.isSet = false;
            return pc;
        }else
        {
            ProxyUserCredentials pc = new ProxyUserCredentials();
            pc.userName = _proxyUserName;
            pc.password = _proxyPassword;
            pc.isSet = true;
            return pc;
        }
    }

    /**
     * A null result means no proxy; the stored url is returned only after setProxy has enabled it.
     */
    public static String getProxy(){
        if(!_useProxy)
            return null;
        else
            return _proxyUrl;
    }

    /**
     * Clamps from below: 30000 becomes 60000, while 90000 is kept.
     */
    public static void setTimeOut(int timeOut){
        if(timeOut<60000){
            _defaultTimeOut=60000;
        }
        else{
            _defaultTimeOut=timeOut;
        }
    }

    public static int getTimeOut(){
        return _defaultTimeOut;
    }

    /**
     * If nothing is stored, or the stored environment differs (say QA stored and PROD requested),
     * it saves the new name and resets to the primary URL. If the same environment is stored, it
     * keeps the stored URL, which may be the secondary, and falls back to the primary only when no
     * URL is stored.
     */
    public static void setDomain(ServiceConfigurationEnum configurationDomain) {

        ServiceConfiguration._domain = configurationDomain;

        String domain=GetDomain();
        if(domain!=null)
        {
            // name() and toString() give the same text because the enum does not override
            // toString, so the saved value compares equal on the next call.
            if(!domain.equals(configurationDomain.name())){
                SaveDomain(configurationDomain.toString());
                _primaryIsActive = true;

                if(_domain==ServiceConfigurationEnum.QA){
                    _activeUrl = primaryQAUrl;
                    SaveUrl( _activeUrl);
                }
                else if(_domain==ServiceConfigurationEnum.UAT){
                    _activeUrl = primaryUATUrl;
                    SaveUrl( _activeUrl);
                }
                else if(_domain==ServiceConfigurationEnum.PROD){
                    _activeUrl = primaryPRODUrl;
                    SaveUrl( _activeUrl);
                }
            }
            else
            {
                // Reusing the stored URL keeps a switch to the secondary made in an earlier run.
                _activeUrl = GetUrl();
                if(_activeUrl==null){
                    if(_domain==ServiceConfigurationEnum.QA){
                        _activeUrl = primaryQAUrl;
                        SaveUrl( _activeUrl);
                    }
                    else if(_domain==ServiceConfigurationEnum.UAT){
                        _activeUrl = primaryUATUrl;
                        SaveUrl( _activeUrl);
                    }
                    else if(_domain==ServiceConfigurationEnum.PROD){
                        _activeUrl = primaryPRODUrl;
                        SaveUrl( _activeUrl);
                    }
                }
            }
        }else{
            SaveDomain(configurationDomain.toString());
            _primaryIsActive = true;

            if(_domain==ServiceConfigurationEnum.QA){
                _activeUrl = primaryQAUrl;
                SaveUrl( _activeUrl);
            }
            else if(_domain==ServiceConfigurationEnum.UAT){
                _activeUrl = primaryUATUrl;
                SaveUrl( _activeUrl);
            }
            else if(_domain==ServiceConfigurationEnum.PROD){
                _activeUrl = primaryPRODUrl;
                SaveUrl( _activeUrl);
            }
        }


    }

    /**
     * Makes url the active URL and stores it, so every later call uses it until setDomain changes the
     * domain or switchActiveUrl moves on after a failed call.
     */
    public static void setActiveUrl(String url) {
        _activeUrl = url;
        SaveUrl(url);
    }

    public static void setAuthDetails(String userName, String password)
    {
        _userName = userName;
        _password = password;
    }

    /**
     * A stored URL wins and replaces the in-memory one. If none or an empty one is stored, the
     * in-memory value is written back and returned, and it can be null if nothing has set it.
     */
    public static String getActiveUrl() {
        String activeUrl = GetUrl();
        if (activeUrl==null || activeUrl.isEmpty() ) {
            SaveUrl( _activeUrl);
        }
        else
        {
            _activeUrl = activeUrl;
        }
        return _activeUrl;
    }

    /**
     * Builds a new object from the static default credentials and the current environment's two
     * URLs; the active URL and the proxy settings are not consulted.
     */
    public static AccessConfiguration getConfiguration() {

        AccessConfiguration configuration = new AccessConfiguration();
        if(_domain==ServiceConfigurationEnum.QA){
            configuration.DefaultPassword = _password;
            configuration.DefaultUserName = _userName;
            configuration.PrimaryUrl = primaryQAUrl;
            configuration.SecondaryUrl = secondaryQAUrl;
        }
        else if(_domain==ServiceConfigurationEnum.UAT){
            configuration.DefaultPassword = _password;
            configuration.DefaultUserName = _userName;
            configuration.PrimaryUrl = primaryUATUrl;
            configuration.SecondaryUrl = secondaryUATUrl;
        }
        else if(_domain==ServiceConfigurationEnum.PROD){
            configuration.DefaultPassword = _password;
            configuration.DefaultUserName = _userName;
            configuration.PrimaryUrl = primaryPRODUrl;
            configuration.SecondaryUrl = secondaryPRODUrl;
        }

        return configuration;
    }

    public static ServiceConfigurationEnum getDomain(){
        return ServiceConfiguration._domain;
    }

}
