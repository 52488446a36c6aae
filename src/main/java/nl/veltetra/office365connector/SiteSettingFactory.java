/*
 * Reads every Properties entry of the MSGraph group in the global configuration once, at
 * construction. Each entry becomes a SiteSetting in a map keyed by the entry's name property. get
 * looks a site up by that name and throws the nested checked exception when it is absent. Entries
 * that are not Properties are skipped.
 */
package nl.veltetra.office365connector;

import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class SiteSettingFactory {
	
	private static Logger log4j = Log4jUtil.createLogger();
	
	private Map<String, SiteSetting> settings;
	
	public SiteSettingFactory() {
		super();
		init();
	}

	private void init(){
		settings = new HashMap<>();
		Properties prop = ConfigurationProperties.get().getGroupedCollection("MSGraph");
		readProperties(prop);
	}
	
	private void readProperties(Properties prop) {
		for(Object lPropObj: prop.values()) {
			if (lPropObj instanceof Properties) {
				Properties lProp = (Properties) lPropObj;
				String lName = lProp.getProperty("name");
				SiteSetting setting = new SiteSetting(lProp.getProperty("tokenEndpoint"), 
													  lProp.getProperty("clientId"), 
													  lProp.getProperty("sharedSecret"), 
													  lProp.getProperty("drive"), 
													  lProp.getProperty("rootId"));
				// SiteSetting.toString() leaves out the shared secret
				log4j.debug("Found msgraph site, name= " + lName + " ,settings: " + setting);
				// HashMap.put replaces any earlier site with the same name, so the last matching
				// entry wins. An entry without a name is stored under a null key.
				settings.put(lProp.getProperty("name"), setting);	
			}
		}		
	}
	
	public SiteSetting get(String name) throws SiteSettingException{
		// An unknown name throws instead of returning null, so callers never receive a null
		// setting.
		if (settings.containsKey(name)) return settings.get(name);
		else throw new SiteSettingException("SiteSetting not found: " + name);
	}
	
	public class SiteSettingException extends Exception {

		/** serial version id */
		private static final long serialVersionUID = 1L;

		public SiteSettingException() {
		}

		public SiteSettingException(String message, Throwable cause,
				boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}

		public SiteSettingException(String message, Throwable cause) {
			super(message, cause);
		}

		public SiteSettingException(String message) {
			super(message);
		}

		public SiteSettingException(Throwable cause) {
			super(cause);
		}

	}
}
