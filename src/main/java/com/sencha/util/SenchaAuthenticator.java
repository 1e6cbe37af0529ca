/*
 * Supplies user names and passwords to the JVM's networking code as the process-wide default
 * java.net.Authenticator, installed the first time getInstance is called. Proxy challenges get the
 * single configured proxy user and password. Server challenges are matched against credentials
 * registered per URL string: an exact match wins, otherwise the longest registered prefix that
 * ends at a path, query or fragment boundary. Credentials and proxy settings are held in fields of
 * the one shared instance, so they have to be set before a request triggers a challenge.
 */
package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class SenchaAuthenticator extends java.net.Authenticator {
	
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	private static SenchaAuthenticator _instance;
	
	/**
	 * Synchronized so that concurrent first callers cannot create two instances and register
	 * different defaults.
	 */
	public static synchronized SenchaAuthenticator getInstance () {
		
		if(null == _instance) {
			
			_instance = new SenchaAuthenticator();
			
			// Registering as the default is what makes the JDK call getPasswordAuthentication when
			// a connection is challenged.
			Authenticator.setDefault(_instance);
		}
		
		return _instance;
	}
	
	private Map<String, Pair<String, String>> _credentials =
			new HashMap<String, Pair<String, String>>();
	
	@Override
    protected PasswordAuthentication getPasswordAuthentication() {
		
		RequestorType type = getRequestorType();
		
		if(type == RequestorType.PROXY) {
			// Proxy challenges never consult the per-URL map.
			return new PasswordAuthentication(getProxyUser(), getProxyPassword().toCharArray());
		}
		
		URL url = this.getRequestingURL();
		String urlStr = url.toString();
		
		Pair<String, String> creds = null;
		
		_logger.info("Requesting auth for url : {}", url);
		
		if(_credentials.containsKey(urlStr)) {
			creds = _credentials.get(urlStr);
		}
		else {
			
			// pick the longest registered prefix of the requested URL
			String match = null;
			
			for(String key : _credentials.keySet()) {
				
				if(isPrefixMatch(urlStr, key)) {
					
					if(match != null) {
						match = match.length() < key.length() ? key : match;
					}
					else {
						match = key;
					}
				}
			}
			
			if(match != null) {
				creds = _credentials.get(match);
			}
			
		}
		
		if(creds != null) {
			return new PasswordAuthentication(creds.getLeft(), creds.getRight().toCharArray());
		}
		// Null tells the JDK that no credentials are available for this challenge.
		return null;
	}
	
	private static boolean isPrefixMatch (String urlStr, String key) {
		if(!urlStr.startsWith(key)) {
			return false;
		}
		if(key.endsWith("/") || urlStr.length() == key.length()) {
			return true;
		}
		char next = urlStr.charAt(key.length());
		return next == '/' || next == '?' || next == '#';
	}
	
	private String _proxyUser;
	
	public String getProxyUser () {
		return _proxyUser;
	}
	
	public void setProxyUser (String proxyUser) {
		_proxyUser = proxyUser;
	}
	
	private String _proxyPassword;
	
	public String getProxyPassword () {
		return _proxyPassword;
	}
	
	public void setProxyPassword (String proxyPassword) {
		_proxyPassword = proxyPassword;
	}
	
	/**
	 * Keys are compared as raw strings against URL.toString(), so they must be spelled the same
	 * way. Registering the same URL again replaces its credentials.
	 */
	public void registerCredentials (String url, String user, String password) {
		_credentials.put(url, new Pair<String, String> (user, password));
	}

}
