/*
 * Starts collaboration on one stored document by copying its content into a remote drive folder
 * tree and recording where it went. The engine sets parameters, checks canExecute, then calls
 * executeAsValueMap. That method loads the document, its organisation and optional project through
 * VpFactory, and picks site settings by the organisation's sector code. It then finds or creates
 * the organisation folder and, below it, the project folder. The content is streamed through a
 * temporary file into the chosen folder, the new drive item is recorded and the document is
 * locked.
 */
package nl.veltetra.collab.dataset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.veltetra.collab.model.VpDocument;
import nl.veltetra.collab.model.VpFactory;
import nl.veltetra.collab.model.VpOrgSector;
import nl.veltetra.collab.model.VpProject;
import nl.veltetra.office365connector.Login;
import nl.veltetra.office365connector.SiteSetting;
import nl.veltetra.office365connector.SiteSettingFactory;
import nl.veltetra.office365connector.model.ConnectorException;
import nl.veltetra.office365connector.model.Document;
import nl.veltetra.office365connector.model.Folder;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.persistence.tools.file.FileUtil;

public class CollaborationStart implements Operation
{
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Holds parameters whose names are not team, doc_id, medewerker_id or session_id.
	 */
	private Map<String, Object> iParams = new HashMap<String, Object>();
	private Dataset iDataset;
	private Properties iProperties;
	/**
	 * Overwritten in executeAsValueMap with the organisation's sector code, so a value passed as
	 * the team parameter does not reach the site-setting lookup.
	 */
	private String team = null;
	/**
	 * The only required parameter: canExecute returns true exactly when this is non-null.
	 */
	private Integer doc_id;
	/**
	 * Passed to addDoc and lockDocument as given; stays null if the parameter was never set.
	 */
	private Integer medewerkerId;
	/**
	 * When set, it is handed to the document so the content fetch reuses this session instead of
	 * logging in.
	 */
	private String sessionId = null;

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public void setParameter(String pName, Object pValue)
			throws OperationException {
		// Names are matched exactly. The casts throw ClassCastException when a value has another
		// type, e.g. a Long given for doc_id.
		if(pName.equals("team")) {
			this.team = (String)pValue;
		} else if(pName.equals("doc_id")) {
			this.doc_id = (Integer)pValue;
		} else if(pName.equals("medewerker_id")) {
			this.medewerkerId = (Integer)pValue;
		} else if(pName.equals("session_id")) {
			this.sessionId = (String)pValue;
		} else {
			iParams.put(pName, pValue);
		}
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
	}

	@Override
	public boolean canExecute() {
		if(this.doc_id != null) return true;
		return false;
	}

	@Override
	public boolean supportsResultset() {
		return false;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		return null;
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap()
			throws OperationException {
		SiteSettingFactory sfct = new SiteSettingFactory();
		VpFactory vfct = new VpFactory();
		// getDocument throws when no row matches, so doc is non-null from here on.
		VpDocument doc = vfct.getDocument(doc_id);
		if(log4j.isDebugEnabled()) log4j.debug("Document: "+doc);
		// This must come before any getFileStream call, because the stream is opened once and
		// cached using whichever session is present at that moment.
		doc.setSessionId(sessionId);
		VpOrgSector org = vfct.getOrgSector(doc.getOrgId());
		if(log4j.isDebugEnabled()) log4j.debug("Organisation: "+org);
		team = org.getSectorCode();
		
		VpProject proj = null;
		// A document without a project id skips the project lookup and later lands directly in the
		// organisation folder.
		if(doc.getProjId()!=null) {
			proj = vfct.getProject(doc.getProjId());
			if(log4j.isDebugEnabled()) log4j.debug("Project: "+proj);
		}
		SiteSetting siteSetting = null;
		try {
			siteSetting = sfct.get(team);
		} catch (SiteSettingFactory.SiteSettingException e) {
			log4j.error("Error getting setting for site with name "+team, e);
			throw new OperationException("Error getting setting for site with name "+team,e);
		}
		Login login = siteSetting.getLogin();
		
		Folder rootFolder = null;
		try {		
			rootFolder = new Folder(login, siteSetting.getDrive(), siteSetting.getRootId(), true);
		} catch (ConnectorException e) {
			log4j.error("Error getting root folder for site with name "+team);
			throw new OperationException("Error getting root folder for site with name "+team);
		}
		
		Folder orgFolder = null;
		
		// A null drive item id means the organisation has no folder yet. One is created under the
		// root, named after the organisation, and its id and web URL are stored so later runs take
		// the lookup branch instead.
		if(org.getDriveItemid()==null) {
			try {
				orgFolder = rootFolder.createFolder(org.getOrgName());
				vfct.addOrgFolder(doc.getOrgId(), siteSetting.getDrive(), orgFolder.getData().id, orgFolder.getData().webUrl);
				if(log4j.isDebugEnabled()) log4j.debug("Organisation folder created: "+orgFolder);
			} catch (ConnectorException e) {
				throw new OperationException(e);
			}
		} else {
			try {
				// Uses the drive id stored with the organisation, not the drive from the current
				// site setting.
				orgFolder = new Folder(login, org.getDriveId(), org.getDriveItemid());
				log4j.debug("Organisation folder found: "+orgFolder);
			} catch (ConnectorException e) {
				throw new OperationException(e);
			}	        
		}
		
		Folder projFolder = null;

		// There are three cases. A project without a folder gets one created inside the
		// organisation folder and recorded. A project with a folder is looked up by its stored
		// ids. No project means projFolder is the organisation folder itself.
		if(proj!=null && proj.getDriveItemid()==null) {
			try {
				projFolder = orgFolder.createFolder(proj.getProjName());
				vfct.addProjFolder(doc.getProjId(),siteSetting.getDrive(), projFolder.getData().id, projFolder.getData().webUrl);
				if(log4j.isDebugEnabled()) log4j.debug("Project folder created: "+projFolder);
			} catch (ConnectorException e) {
				throw new OperationException(e);
			}
		} else if(proj!=null) {
			try {
				projFolder = new Folder(login, proj.getDriveId(), proj.getDriveItemid());
				log4j.debug("Project folder found: "+projFolder);
			} catch (ConnectorException e) {
				throw new OperationException(e);
			}						
		} else {
			projFolder = orgFolder;
		}
		
		OutputStream tmpDocStream = null;
		InputStream in = null;
		File tmpDoc = null;
		try {
			UUID uuid = UUID.randomUUID();
			// The remote stream is first copied to a temporary file, and the upload reads from
			// that file, which is deleted at the end. The random UUID prefix keeps concurrent runs
			// from sharing a file name. A null directory means the JVM's default temp directory.
			tmpDoc = File.createTempFile(uuid.toString(), ".doctmp", null);
			tmpDocStream = new FileOutputStream(tmpDoc);
			// First call to getFileStream, so the HTTP fetch happens here, preceded by a login
			// when no session id was set.
			FileUtil.copy(doc.getFileStream(), tmpDocStream);
			in = new FileInputStream(tmpDoc);
	        Document newDoc = projFolder.createDocument(doc.getDocName(), in);
	        // Recording runs only after the upload returned, and locking only after recording. An
	        // exception at any step skips the remaining ones, and folders and records made earlier
	        // stay in place.
	        vfct.addDoc(doc.getDocId(), siteSetting.getDrive(), newDoc.getData().id, newDoc.getURL(), newDoc.getDownloadURL(), medewerkerId);
	        vfct.lockDocument(doc.getDocId(), medewerkerId);
	        
			// Each key maps to a list of values; here the map is a single key with a one-element
			// list, e.g. {url=[<new document URL>]}.
			Map<String,List<Object>> retVal = new HashMap<String, List<Object>>();
			List<Object> retValRow = new ArrayList<>();
			retValRow.add(newDoc.getURL());
			retVal.put("url", retValRow);			
	        return retVal;
		} catch (ConnectorException | IOException e) {
			throw new OperationException(e);
		} finally {
			// Runs on success and on failure. It closes the cached content stream, then the
			// document (its close also calls httpLogout), then the two local streams, and finally
			// deletes the temp file.
			IOUtil.close(doc.getFileStream());
			IOUtil.close(doc);
			IOUtil.close(tmpDocStream);
			IOUtil.close(in);
			if (tmpDoc != null) tmpDoc.delete();
		}		
	}

	@Override
	public List<Map<String, Object>> executeAsValueList()
			throws OperationException {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
		this.iProperties = pProperties;
	}

	@Override
	public void setDataset(Dataset pDataset) {
		this.iDataset = pDataset;
	}

	@Override
	public String getDescription() {
		return "Start collaberation";
	}

}
