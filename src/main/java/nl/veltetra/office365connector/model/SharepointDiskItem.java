/*
 * Base for files and folders in a Graph drive. It holds the drive id, the item id, the item's
 * metadata and a request builder for that item, all tied to one Login's Graph client. An item is
 * either looked up by drive and id (fetched now or left without data) or wrapped from metadata
 * Graph has already returned. Subclasses set isFolder or isDocument, and delete works for either.
 */
package nl.veltetra.office365connector.model;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;

import nl.veltetra.office365connector.Login;
import nl.knowledgeplaza.util.Log4jUtil;

import okhttp3.Request;

import org.apache.log4j.Logger;

public class SharepointDiskItem {
	protected String drive;
	protected String id;
	public boolean isFolder = false;
	public boolean isDocument = false;
	
	private static  Logger log4j = Log4jUtil.createLogger();
	Login login;
	GraphServiceClient<Request> client;
	DriveItem data;
	DriveItemRequestBuilder reqBuilder = null;
	
	
	
	/**
	 * When the Graph read fails, the error is logged and the ConnectorException carries the
	 * response code, so no item is constructed.
	 */
	public SharepointDiskItem(Login login, String drive, String id, boolean fetch) throws ConnectorException {
		log4j.info("new sharepoint diskitem, drive=" + drive + ", id=" + id + ", fetch data?" + fetch);
		this.login = login;
		this.client = login.graphClient;
		this.drive = drive;
		this.id = id;

		setRequestBuilder();
		try{
			if (fetch)data = reqBuilder.buildRequest().get();
		} catch (GraphServiceException e){
			log4j.error("Could not fetch data: " + this, e);
			throw new ConnectorException("Could not fetch data: " + this, e, e.getResponseCode());
		}
	}
	
	private void setRequestBuilder(){
		// A null id addresses the drive root instead of an item.
		if (id != null) {
			reqBuilder = client.drives(drive).items(id);
		} else {
			reqBuilder = client.drives(drive).root();
		}		
	}
	
	public SharepointDiskItem(Login login, String drive, String id) throws ConnectorException {
		this(login, drive, id, true);
	}

	/**
	 * Takes the drive and id from the metadata, so data.parentReference must be present. No
	 * request is made.
	 */
	public SharepointDiskItem(Login login, DriveItem data) {
		this.login = login;
		this.client = login.graphClient;
		this.data = data;
		this.drive = data.parentReference.driveId;
		this.id = data.id;
		log4j.info("new sharepoint diskitem from diskitem, drive=" + drive + ", id=" + id);
		setRequestBuilder();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SharepointDiskItem [drive=");
		builder.append(drive);
		builder.append(", id=");
		builder.append(id);
		builder.append(", isFolder=");
		builder.append(isFolder);
		builder.append(", isDocument=");
		builder.append(isDocument);
		if (data != null) {
			builder.append(", getName()=");
			builder.append(getName());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Needs data, which an item built with fetch false does not have.
	 */
	public String getName() {
		return (data.name);
	}
	
	public DriveItem getData(){
		return data;
	}
	
	public int delete() throws ConnectorException{
		log4j.info("delete sharepoint diskitem, drive=" + drive + ", id=" + id);
		try{
			reqBuilder.buildRequest().delete();
			return 0;
		} catch (GraphServiceException e){
			// 423 is HTTP Locked. It comes back as the return value rather than as an exception,
			// so callers must check for anything other than 0.
			if (e.getResponseCode() == 423){
				return e.getResponseCode();
			} else {
				log4j.error("Could not delete: " + this, e);
				throw new ConnectorException("Could not delete: " + this, e, e.getResponseCode());
			}
		}
	}
}
