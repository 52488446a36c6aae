/*
 * A drive item that is a folder: it lists its direct children as Folder or Document objects,
 * creates subfolders and uploads documents into itself. Every call goes through the request
 * builder the base class set up for this item's drive and id, or for the drive root when the id is
 * null. Graph errors are logged and rethrown as ConnectorException.
 */
package nl.veltetra.office365connector.model;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.veltetra.office365connector.Login;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class Folder extends SharepointDiskItem {

	private  static  Logger log4j = Log4jUtil.createLogger();
	
	public Folder(Login login, String drive, String id) throws ConnectorException {
		super(login, drive, id);
		this.isFolder = true;
	}
	
    /**
     * With fetch false the Graph read is skipped, so getData and getName have no item data.
     * Listing children and creating items still work through the request builder.
     */
    public Folder(Login login, String drive, String id, boolean fetch) throws ConnectorException {
   		super(login, drive, id, fetch);
		this.isFolder = true;
	}	
	
	public Folder(Login login, DriveItem data) {
		super(login, data);
		this.isFolder = true;
	}
		
	public List<SharepointDiskItem> getChilds() throws ConnectorException {
		List<SharepointDiskItem> retValue = new ArrayList<SharepointDiskItem>();
		try {
			// Graph returns children in pages; the loop follows each next-page link until there is
			// none, adding the items of every page.
			DriveItemCollectionPage childPage = reqBuilder.children().buildRequest().get();
			while (childPage != null){
				List<DriveItem> page = childPage.getCurrentPage();
				for (DriveItem item : page){
					// Items with neither a folder nor a file facet are left out of the result.
					if (item.folder != null){
						Folder fld = new Folder(login, item);
						retValue.add(fld);
					} else if (item.file != null){
						Document doc = new Document(login, item);
						retValue.add(doc);
					}
				}							
				DriveItemCollectionRequestBuilder nextPage = childPage.getNextPage();
				if (nextPage == null)break;
				childPage = nextPage.buildRequest().get();
			}
		} catch (GraphServiceException e) {
			log4j.error("Could not fetch children: " + this, e);
			throw new ConnectorException("Could not fetch children: " + this, e);
		}
		return retValue;
	}
	
	public Folder createFolder(String name) throws ConnectorException{
		// Posting an item with an empty folder facet to the children collection makes Graph create
		// a folder.
		DriveItem driveItem = new DriveItem();
	    driveItem.name = name;
	    com.microsoft.graph.models.Folder folder = new com.microsoft.graph.models.Folder();
	    driveItem.folder = folder;
	    // With rename, a name already used in this folder makes Graph give the new folder a
	    // different name instead of failing, so the returned Folder's name may differ from the
	    // argument.
	    driveItem.additionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("rename"));	
	    try {
	    	DriveItem newFld = reqBuilder.children().buildRequest().post(driveItem);
	    	return new Folder(login, newFld);
	    } catch ( GraphServiceException e ){
	    	log4j.error("Could not create folder in " + this + ", name= " + name, e);
	    	throw new ConnectorException("Could not create folder in " + this + ", name= " + name, e);
	    }		
	};
	
	public Document createDocument(String name,  java.io.InputStream input) throws ConnectorException{
	    final DriveItemCreateUploadSessionParameterSet uploadParams = DriveItemCreateUploadSessionParameterSet
	            .newBuilder()
	            .withItem(new DriveItemUploadableProperties())
	            .build();
 
	    // The upload session is created at the given name, relative to this folder.
	    // LargeFileUploadTask then sends the stream to that session in chunks, and the drive item
	    // in the final response becomes the returned Document.
	    try {
		 // Create an upload session.
	        final UploadSession uploadSession = reqBuilder.itemWithPath(name)
	            .createUploadSession(uploadParams)
	            .buildRequest()
	            .post();
	        
	        // Set up the chunked provider.
            final LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(
                uploadSession, client, input, input.available(), DriveItem.class);
            
            // Upload document.
            LargeFileUploadResult<DriveItem> res =  largeFileUploadTask.upload(0, null, callback);
            return new Document(login, res.responseBody);
	     
	    } catch (IOException | GraphServiceException e ){
	    	log4j.error("Could not create docutment in " + this + ", name= " + name, e);
	    	throw new ConnectorException("Could not create document in " + this + ", name= " + name, e);
	    }		
	};
	
    /**
     * Logs upload progress as bytes sent against the total, and only when debug logging is
     * enabled.
     */
    IProgressCallback callback = new IProgressCallback() {
        @Override
        public void progress(final long current, final long max) {
        	if (log4j.isDebugEnabled()) 
             	log4j.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
        }
    };	
	
}
