package nl.veltetra.office365connector.model;

import com.google.gson.JsonElement;
import com.microsoft.graph.models.DriveItem;

import java.io.OutputStream;

import nl.veltetra.office365connector.Login;

/**
 * A file item in a drive. Both constructors set isDocument.
 */
public class Document extends SharepointDiskItem {
	public Document(Login login, String drive, String id) throws ConnectorException {
		super(login, drive, id);
		this.isDocument = true;
	}
	
	public Document(Login login, DriveItem data) {
		super(login, data);
		this.isDocument = true;
	}

	public OutputStream getContent() {
		return null;
	}
	
	public String getURL() {
		return data.webUrl;	
	}
	
	/**
	 * Tries both annotation names the download URL can arrive under, in this order. Returns null
	 * when neither is present.
	 */
	public String getDownloadURL() {
		JsonElement url = (JsonElement) data.additionalDataManager().get("@content.downloadUrl");
		if (url == null){
			url = (JsonElement) data.additionalDataManager().get("@microsoft.graph.downloadUrl");					
		}		
		if (url != null){
			return url.getAsString();
		} else {
			return null;
		}	
	}	
}
