/*
 * Maps a row of the vp_document table and gives access to the document's content over HTTP.
 * getFileStream builds a request URL from two configured base addresses, the session id and the
 * store location. It opens that URL once and caches the stream, and close releases it and logs
 * out. uploadToDocstore sends a replacement file to the new store location as a multipart request,
 * and getContentType derives the MIME type from the document name. Fetch and upload both log in
 * first through the inherited login support when no session id has been set.
 */
package nl.veltetra.collab.model;

import io.milton.common.ContentTypeUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import nl.veltetra.xam.engine.OperationException;
import nl.groenfonds.jobs.CheyenneLogin;
import nl.innovationinvestments.cheyenne.daemon.utils.DocStore;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

@Entity
@Table(name = "vp_document")
public class VpDocument extends CheyenneLogin implements Closeable {
	private static Logger log4j = Log4jUtil.createLogger();
	
	@Id
	@Column(name = "doc_id")
	private Integer docId;

	@Column(name = "org_id")
	private Integer orgId;

	@Column(name = "proj_id")
	private Integer projId;

	@Column(name = "fr_id")
	private Integer frId;

	@Column(name = "docname")
	private String docName;

	@Column(name = "docstore_loc")
	private String docstoreLocation;
	
	/**
	 * Target of uploadToDocstore, kept apart from docstoreLocation, which is where getFileStream
	 * reads from.
	 */
	@Column(name = "new_docstore_loc")
	private String newDocstoreLocation;
	
	public String getNewDocstoreLocation() {
		return newDocstoreLocation;
	}

	public void setNewDocstoreLocation(String pNewDocstoreLocation) {
		this.newDocstoreLocation = pNewDocstoreLocation;
	}


	@Column(name = "drive_id")
	private String driveId;

	@Column(name = "driveitem_id")
	private String driveItemId;
	
	/**
	 * When null, getFileStream and uploadToDocstore log in and use the session obtained then; that
	 * session is kept in a local variable and never written back here.
	 */
	private String sessionId = null; 
	

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String pSessionId) {
		this.sessionId = pSessionId;
	}

	/**
	 * Opened by the first successful getFileStream call and returned unchanged by later calls,
	 * until close.
	 */
	private InputStream iStream = null;

	public Integer getDocId() {
		return docId;
	}

	public void setDocId(Integer docId) {
		this.docId = docId;
	}

	public Integer getOrgId() {
		return orgId;
	}

	public void setOrgId(Integer orgId) {
		this.orgId = orgId;
	}

	public Integer getProjId() {
		return projId;
	}

	public void setProjId(Integer projId) {
		this.projId = projId;
	}

	public Integer getFrId() {
		return frId;
	}

	public void setFrId(Integer frId) {
		this.frId = frId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDocstoreLocation() {
		return docstoreLocation;
	}

	public void setDocstoreLocation(String docstoreLocation) {
		this.docstoreLocation = docstoreLocation;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String pDriveId) {
		this.driveId = pDriveId;
	}

	public String getDriveItemId() {
		return driveItemId;
	}

	public void setDriveItemId(String pDriveItemId) {
		this.driveItemId = pDriveItemId;
	}

	@Override
	public String toString() {
		StringBuilder lBuilder = new StringBuilder();
		lBuilder.append("VpDocument [docId=").append(docId).append(", orgId=").append(orgId).append(", projId=")
				.append(projId).append(", frId=").append(frId).append(", docName=").append(docName)
				.append(", docstoreLocation=").append(docstoreLocation).append(", driveId=").append(driveId)
				.append(", driveItemId=").append(driveItemId).append(", iStream=").append(iStream).append("]");
		return lBuilder.toString();
	}
	
	public InputStream getFileStream() throws OperationException {
		// Only the first call does network work; later calls return the same stream even after it
		// has been read to the end.
		if(iStream==null) {
			String lSessionId = this.sessionId;
			if(lSessionId==null) {
				httpLogin();
				lSessionId = getSession();
			}
			String contentUrl = ConfigurationProperties.get().get("LOCAL_BASE");
			String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
			
			// The base must end in a slash since it is concatenated directly. For example, session
			// S and location a/b.docx give
			// <LOCAL_BASE>jsp/callDocstore.jsp;jsessionid=S?url=<encoded
			// DOCSTORE_BASE+a/b.docx>&mimeType=<type>&P_DOC_ID=<id>.
			contentUrl += "jsp/callDocstore.jsp;jsessionid="+lSessionId+'?';
			// Locations ending in .fo get an extra xslfo=docx parameter, placed before url.
			if(docstoreLocation.endsWith(".fo")) contentUrl += "xslfo=docx&";
			try {
				// The whole store address is form-encoded as one value, so its slashes and spaces
				// cannot break the outer query string.
				contentUrl += "url="+URLEncoder.encode(lDocstoreBase+docstoreLocation,"UTF-8")+'&';
				// The type is derived from docName, not from the store location.
				contentUrl += "mimeType="+getContentType(null);
				contentUrl += "&P_DOC_ID="+getDocId();
				// the session id is masked so it does not end up in the log
				if(log4j.isDebugEnabled()) log4j.debug("Get doc for url "+contentUrl.replace("jsessionid="+lSessionId, "jsessionid=***"));
				URL ldocLoc = new URL(contentUrl);
				// If opening fails, iStream stays null, so a later call tries the request again.
				iStream = ldocLoc.openStream();
			} catch (IOException e) {
				log4j.error("Could not get file", e);
				throw new OperationException(e);
			}
		}
		return iStream;
	}

	public void uploadToDocstore(File newDoc, String ugName) throws OperationException {
		String lSessionId = this.sessionId;
		if(lSessionId==null) {
			httpLogin();
			lSessionId = getSession();
		}

		try {
			ConfigurationProperties.get().get("DOCSTORE_BASE");
			// Escapes the new location for use as a URL path and query before it is handed to
			// DocStore.
			String docStoreLoc = URIUtil.encodePathQuery(getNewDocstoreLocation());
			log4j.debug("Uploading to: "+docStoreLoc);

			// The same session id goes to the DocStore client and into the sid part. The file part
			// is named after the local file and presents docName as its file name.
			DocStore lDocstore = new DocStore(lSessionId);
			Part[] lParts = { new StringPart("sid", lSessionId), new StringPart("cusername", ugName),
				new StringPart("P_DOC_ID",Integer.toString(this.docId)),
				new FilePart(newDoc.getName(), this.docName,newDoc)};
			lDocstore.Store(newDoc, newDoc.getName(), lParts, docStoreLoc);
		} catch (IOException e) {
			log4j.error("Error uploading new version", e);
			throw new OperationException("Error uploading new version",e);			
		}
	}	

	/**
	 * The argument is only logged; the result depends on docName alone. For example, report.docx
	 * gets the Word type directly, report.pdf goes through ContentTypeUtils' name lookup, and a
	 * name it cannot match falls back to application/octet-stream.
	 */
	public String getContentType(String pArg0) {
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyDocumentResource.getContentType called - pArg0=%1$s", pArg0));
		String file = getDocName();
		String mime = null;
		// Checked ahead of the library lookup, so docx names always get this type.
		if (file.endsWith("docx")) {
			mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else {
			mime = ContentTypeUtils.findAcceptableContentTypeForName(file, null);
		}
		if (mime == null) {
			mime = "application/octet-stream";
		}
		if (log4j.isDebugEnabled()) log4j.debug("file:" + file + " mime:" + mime);
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyDocumentResource.getContentType returns - value=%1$s", mime));
		return mime;
	}

	@Override
	public void close() throws IOException {
		// A failing logout is logged and not rethrown, so closing from a finally block is not
		// interrupted by it.
		try {
			IOUtil.close(iStream);
			super.httpLogout();
		} catch (OperationException e) {
			log4j.error("Coud not close",e);
		}
	}
}
