/*
 * Holds one configured Graph site: its token endpoint, client id, shared secret, drive and root
 * id. The Login and its Graph client are built lazily on the first call to getGraphClient or
 * getLogin, and both getters then return that same pair. Setters that change the credentials
 * afterwards do not rebuild them. toString leaves out the shared secret.
 */
package nl.veltetra.office365connector;

import com.microsoft.graph.requests.GraphServiceClient;

import nl.knowledgeplaza.util.Log4jUtil;

import okhttp3.Request;

import org.apache.log4j.Logger;

public class SiteSetting {

	private static Logger log4j = Log4jUtil.createLogger();
	
	private GraphServiceClient<Request> graphClient;

	private String tokenEndpoint;
	
	private String clientId;
	
	private String sharedSecret;
	
	private String drive;
	
	private String rootId;
	
	private Login login;
		
	/**
	 * Only stores the values; nothing signs in until a client or a login is asked for.
	 */
	public SiteSetting(String tokenEndpoint, String clientId, String sharedSecret, String drive, String rootId) {
		super();
		this.tokenEndpoint = tokenEndpoint;
		this.clientId = clientId;
		this.sharedSecret = sharedSecret;
		this.drive = drive;
		this.rootId = rootId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SiteSetting [tokenEndpoint=");
		builder.append(tokenEndpoint);
		builder.append(", clientId=");
		builder.append(clientId);
		builder.append(", drive=");
		builder.append(drive);
		builder.append(", rootId=");
		builder.append(rootId);
		builder.append("]");
		return builder.toString();
	}

	public static Logger getLog4j() {
		return log4j;
	}

	public static void setLog4j(Logger log4j) {
		SiteSetting.log4j = log4j;
	}



	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public String getDrive() {
		return drive;
	}

	public void setDrive(String drive) {
		this.drive = drive;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	/**
	 * Building the Login signs in at once, so bad credentials surface here as an Error thrown by
	 * Login rather than when the setting is constructed.
	 */
	public GraphServiceClient<Request> getGraphClient() {
		if (graphClient == null){
			login = new Login(clientId, sharedSecret, tokenEndpoint);
			graphClient = login.graphClient;
		}
		return graphClient;
	}
	
	/**
	 * Tests graphClient rather than login because the two are always set together, so after either
	 * getter has run the other reuses the same Login.
	 */
	public Login getLogin(){
		if (graphClient == null){
			login = new Login(clientId, sharedSecret, tokenEndpoint);
			graphClient = login.graphClient;
		}		
		return login;
	}
	
}
