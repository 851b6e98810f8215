/*
 * Supplies proxy or server credentials to the JDK networking layer. Username and password live in
 * static fields, so setCredentials on any instance changes what every instance returns.
 */
package com.dravator.paycorptransactlib;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {
   
		static String _username = "yourUserName";
		static String _password = "YourPassword";
		
	    public void setCredentials(String username, String password) {
			_username = username;
			_password = password;
		}
	 
	    @Override
	    protected java.net.PasswordAuthentication getPasswordAuthentication() {
	      // Requires a non-null password, since toCharArray is called on it for each
	      // authentication request.
	      return new PasswordAuthentication(_username, _password.toCharArray());
	    }
	 
	}
