package nl.veltetra.office365connector;

import com.microsoft.graph.authentication.BaseAuthenticationProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Builds a Graph client whose requests carry the access token of one AzureLogin, which fetches a
 * new token once the last one has expired.
 */
public class Login {
	
	private String clientId;
	private String clientSecret;
	private String tokenEndpoint;
	/**
	 * The ".default" scope requests every application permission granted to the client.
	 */
	private String resourceId = "https://graph.microsoft.com/.default";
	 Map<String, Properties> iSites = new HashMap<String, Properties>();	
	public GraphServiceClient<Request> graphClient = null;
	private AzureLogin aLogin = null;
	
	/**
	 * Signs in with the clientId, sharedSecret and tokenEndpoint of the MSGraph site of that name
	 * in the global configuration.
	 */
	public Login (String site)
	{
		for (Object lSite : ConfigurationProperties.get().getGroupedCollection("MSGraph").values()) {
			if (lSite instanceof Properties) iSites.put(((Properties) lSite).getProperty("name"), (Properties) lSite);
		}
		Properties lSite = iSites.get(site);
		this.clientId = lSite.getProperty("clientId");
		this.clientSecret = lSite.getProperty("sharedSecret");
		this.tokenEndpoint = lSite.getProperty("tokenEndpoint");
		GetClient(true);
	}
	
	public Login (String clientId, String clientSecret, String tokenEndpoint)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenEndpoint = tokenEndpoint;
		// Fetches the token and builds the client at once, so a bad id, secret or endpoint fails
		// here.
		GetClient(true);
	}
	
	private void GetClient(boolean authenticate) {
		if (graphClient == null){
			try{		
					OkHttpClient httpClient = HttpClients.createDefault(getAuthenticationProvider());
					graphClient = GraphServiceClient.builder().httpClient(httpClient).buildClient();
			} catch (Exception e){
				// Failures are wrapped in an Error, so callers catching only Exception will not
				// see them.
				throw new Error("Could not create a graph client: " + e.getLocalizedMessage());
			}
		}
	}
	
	private BaseAuthenticationProvider getAuthenticationProvider() {
		// The first token is fetched here, so that a failed sign-in fails at once. Each request
		// asks for the token again, stripped of double quotes: MSAL's token cache gives the same
		// one until it expires, and then a new one.
		GetAccessToken();
		return new BaseAuthenticationProvider() {
				@Override
				public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
					 // Only URLs the SDK treats as Graph hosts get the token. Any other host gets
					 // a null token.
					 if (shouldAuthenticateRequestWithUrl(requestUrl)) {
			                return CompletableFuture.completedFuture(GetAccessToken().replace("\"", ""));
			            }
					return CompletableFuture.completedFuture(null);
				}
			};			
	}
	
	private String GetAccessToken() {
		try{
			if (aLogin == null) aLogin = new AzureLogin(clientId,clientSecret,resourceId,tokenEndpoint);
			return aLogin.getToken();
		} catch ( Exception e ) {
			throw new Error( "Error retrieving access token: " + e.getLocalizedMessage());
		}			
	}
}
