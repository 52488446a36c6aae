/*
 * Reads and writes collaboration records through the engine's Collab dataset, one named operation
 * per method. The three getters run a lookup by id, map the rows into entity objects and return
 * the first. An empty or null result becomes an OperationException. The writers set parameters on
 * a named operation and run it for its effect, ignoring the returned map. AddSPDriveItem serves
 * organisations, projects and documents, told apart by item_type. Each call builds its own engine
 * and dataset, and the factory holds no state of its own.
 */
package nl.veltetra.collab.model;

import java.sql.ResultSet;
import java.util.List;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.dataset.jdbc.ListGeneric;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class VpFactory {
	private static Logger log4j 					= Log4jUtil.createLogger();
	
	/**
	 * Example: if two rows match a doc_id, the first in the operation's order is returned; zero
	 * rows raise "Doc not found".
	 */
	public VpDocument getDocument(Integer pDocId) throws OperationException {
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
			Operation lOper = lDS.getOperation("GetDocument");
			lOper.setParameter("doc_id", pDocId);			
			// The trailing {} creates an anonymous subclass, which keeps VpDocument as a type
			// argument readable by reflection; a plain new ListGeneric<VpDocument>(lOper) would
			// have it erased.
			ListGeneric<VpDocument> lDocOper = new ListGeneric<VpDocument>(lOper){};
			List<VpDocument> docs = lDocOper.execute();
			if(docs==null||docs.isEmpty()) throw new OperationException("Doc not found");
			return docs.get(0);
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
	}

	/**
	 * Same lookup pattern as getDocument, keyed by org_id, with "Org not found" for an empty
	 * result.
	 */
	public VpOrgSector getOrgSector(Integer pOrgId) throws OperationException {
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
			Operation lOper = lDS.getOperation("GetOrgSector");
			lOper.setParameter("org_id", pOrgId);			
			ListGeneric<VpOrgSector> lOrgOper = new ListGeneric<VpOrgSector>(lOper){};
			List<VpOrgSector> orgSector = lOrgOper.execute();
			if(orgSector==null||orgSector.isEmpty()) throw new OperationException("Org not found");
			return orgSector.get(0);
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
	}

	/**
	 * Same lookup pattern, keyed by proj_id; CollaborationStart calls it only when the document
	 * has a project id.
	 */
	public VpProject getProject(Integer pProjId) throws OperationException {
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
			Operation lOper = lDS.getOperation("GetProject");
			lOper.setParameter("proj_id", pProjId);			
			ListGeneric<VpProject> lProjOper = new ListGeneric<VpProject>(lOper){};
			List<VpProject> projects = lProjOper.execute();
			if(projects==null||projects.isEmpty()) throw new OperationException("Project not found");
			return projects.get(0);
		} catch (DatasetException e) {
			throw new OperationException(e);
		}		
	}

	/**
	 * Stores the drive, item id and web URL of a newly created folder against an organisation. The
	 * vp_organisation type keeps this row apart from project and document rows written by the same
	 * operation.
	 */
	public void addOrgFolder(Integer pOrgId, String pDrive, String pId, String pUrl) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("addOrgFolder called, pOrgId="+pOrgId+", pDrive="+pDrive+", pId="+pId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("AddSPDriveItem");
		lOper.setParameter("item_id", pOrgId);
		lOper.setParameter("item_type","vp_organisation");
		lOper.setParameter("drive_id", pDrive);			
		lOper.setParameter("driveitem_id", pId);			
		lOper.setParameter("url", pUrl);				
		lOper.executeAsValueMap();		
	}
	
	/**
	 * Same as addOrgFolder but with item_type vp_project, keyed by the project id.
	 */
	public void addProjFolder(Integer pProjId, String pDrive, String pId, String pUrl) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("addProjFolder called, pProjId="+pProjId+", pDrive="+pDrive+", pId="+pId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("AddSPDriveItem");
		lOper.setParameter("item_id", pProjId);
		lOper.setParameter("item_type","vp_project");
		lOper.setParameter("drive_id", pDrive);			
		lOper.setParameter("driveitem_id", pId);	
		lOper.setParameter("url", pUrl);
		lOper.executeAsValueMap();
	}	
	
	/**
	 * Document rows also carry davurl, which CollaborationStart fills with the download URL, and
	 * the medewerker_id passed in, which may be null.
	 */
	public void addDoc(Integer pDocId, String pDrive, String pId, String pUrl, String pDavUrl, Integer pMedewerkerId) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("addDoc called, pDocId="+pDocId+", pDrive="+pDrive+", pId="+pId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("AddSPDriveItem");
		lOper.setParameter("item_id", pDocId);
		lOper.setParameter("item_type","vp_document");
		lOper.setParameter("drive_id", pDrive);			
		lOper.setParameter("driveitem_id", pId);
		lOper.setParameter("url", pUrl);
		lOper.setParameter("davurl", pDavUrl);
		lOper.setParameter("medewerker_id", pMedewerkerId);
		lOper.executeAsValueMap();
	}	
	
	/**
	 * Called by CollaborationStart right after addDoc, with the same medewerker_id.
	 */
	public void lockDocument(Integer pDocId, Integer medewerkerId) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("lockDocument called, pDocId="+pDocId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("LockDocument");
		lOper.setParameter("doc_id", pDocId);
		lOper.setParameter("medewerker_id", medewerkerId);
		lOper.executeAsValueMap();
	}	
	
	/**
	 * Takes only doc_id; unlike lockDocument, no medewerker_id is sent.
	 */
	public void unlockDocument(Integer pDocId) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("unlockDocument called, pDocId="+pDocId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("UnlockDocument");
		lOper.setParameter("doc_id", pDocId);
		lOper.executeAsValueMap();
	}	
	
	/**
	 * Sends only doc_id to RemoveDoc; no drive details are passed.
	 */
	public void removeDoc(Integer pDocId) throws OperationException {
		if(log4j.isDebugEnabled()) log4j.debug("removeDoc called, pDocId="+pDocId);
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("RemoveDoc");
		lOper.setParameter("doc_id", pDocId);
		lOper.executeAsValueMap();
	}	
	
	/**
	 * Returns whatever executeAsResultset yields without reading any rows, so iterating and
	 * closing it is left to the caller.
	 */
	public ResultSet listCollabs() throws OperationException {
		XamEngine lXE = new XamEngine();
		Dataset lDS;
		try {
			lDS = lXE.getDataset("Collab");
		} catch (DatasetException e) {
			throw new OperationException(e);
		}
		Operation lOper = lDS.getOperation("ListCollabs");
		return lOper.executeAsResultset();
	}		
}
