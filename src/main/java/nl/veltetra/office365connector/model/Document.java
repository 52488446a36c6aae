/*
 * A drive item that is a file. It adds the web URL, a download URL read from the item's extra JSON
 * data, and getContent, which opens that URL and copies the whole file into memory. Both
 * constructors reuse the base item and set isDocument.
 */
package nl.veltetra.office365connector.model;

import com.google.gson.JsonElement;
import com.microsoft.graph.models.DriveItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import nl.veltetra.office365connector.Login;

public class Document extends SharepointDiskItem {
	public Document(Login login, String drive, String id) throws ConnectorException {
		super(login, drive, id);
		this.isDocument = true;
	}
	
	public Document(Login login, DriveItem data) {
		super(login, data);
		this.isDocument = true;
	}

	/**
	 * Downloads the document from its download URL into the returned stream.
	 */
	public OutputStream getContent() throws ConnectorException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The download URL is opened with a plain URL stream, not through the Graph client. The
		// whole body is buffered in a byte array before it is returned.
		try (InputStream in = new URL(getDownloadURL()).openStream()) {
			in.transferTo(content);
		} catch (IOException e) {
			throw new ConnectorException("Could not download: " + this, e);
		}
		return content;
	}
	
	public String getURL() {
		return data.webUrl;	
	}
	
	public String getDownloadURL() {
		JsonElement url = data.additionalDataManager().get("@content.downloadUrl");
		if (url == null){
			url = data.additionalDataManager().get("@microsoft.graph.downloadUrl");					
		}		
		if (url != null){
			return url.getAsString();
		} else {
			return null;
		}	
	}	
}
