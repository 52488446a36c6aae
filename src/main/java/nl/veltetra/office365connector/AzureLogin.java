package nl.veltetra.office365connector;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches an app-only access token with MSAL4J's client credentials flow, signing in with a client
 * secret.
 */
public class AzureLogin {
	private String iClientId = null;
	private String iClientSecret = null;
	private String iResource = null;
	private String iAuthority = null;
	private ConfidentialClientApplication iApp = null;
    
	public AzureLogin(final String pClientId, 
					  final String pClientSecret, 
					  final String pResource, 
					  final String pAuthority ){
		iClientId = pClientId;
		iClientSecret = pClientSecret;
		iResource = pResource;
		iAuthority = pAuthority;
	}
	
    /**
     * Builds the client application on the first call and keeps it, so its token cache gives the
     * same token until it expires. Blocks on get() until the token arrives, and any failure escapes
     * as the checked exception.
     */
    public String getToken() throws Exception {
         if (iApp == null) iApp = ConfidentialClientApplication.builder(
               iClientId,
               ClientCredentialFactory.createFromSecret(iClientSecret)).authority(iAuthority).build();

        // The resource is passed as the only scope, for example a ".default" scope.
        ClientCredentialParameters clientCredentialParam = ClientCredentialParameters.builder(

            Collections.singleton(iResource)).build();
        CompletableFuture<IAuthenticationResult> future = iApp.acquireToken(clientCredentialParam);
        IAuthenticationResult result = future.get();
         return result.accessToken();
    }    	
	
}
