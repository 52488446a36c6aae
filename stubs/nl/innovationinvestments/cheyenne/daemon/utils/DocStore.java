// Stand-in for nl.innovationinvestments.cheyenne.daemon.utils.DocStore, the upload client of the
// document store web app; not served by any registry.
package nl.innovationinvestments.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public class DocStore {
	private final String iSessionId;

	public DocStore(String pSessionId) {
		iSessionId = pSessionId;
	}

	/** POSTs the parts as multipart/form-data to DOCSTORE_BASE + location. */
	public void Store(File pFile, String pName, Part[] pParts, String pLocation) throws IOException {
		PostMethod lPost = new PostMethod(ConfigurationProperties.get().get("DOCSTORE_BASE") + pLocation);
		try {
			lPost.addRequestHeader("Cookie", "JSESSIONID=" + iSessionId);
			lPost.setRequestEntity(new MultipartRequestEntity(pParts, lPost.getParams()));
			int lStatus = new HttpClient().executeMethod(lPost);
			if (lStatus / 100 != 2) {
				throw new IOException("Storing " + pName + " at " + pLocation + " gave HTTP " + lStatus);
			}
		} finally {
			lPost.releaseConnection();
		}
	}
}
