package nl.veltetra.collab.dataset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.veltetra.collab.model.VpDocument;
import nl.veltetra.collab.model.VpFactory;
import nl.veltetra.collab.model.VpOrgSector;
import nl.veltetra.office365connector.Login;
import nl.veltetra.office365connector.SiteSetting;
import nl.veltetra.office365connector.SiteSettingFactory;
import nl.veltetra.office365connector.model.ConnectorException;
import nl.veltetra.office365connector.model.Document;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Operation that ends a collaboration: the document is taken back from
 * sharepoint into the document store.
 *
 * @see nl.veltetra.collab.dataset.CollaborationDataset
 * @see Operation
 * @see Operator
 */
public class CollaborationEnd implements Operation  {
    //
    // Class data
    //
    /**
     * Version string for SCCS like purposes.
     */
    public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

    private static Logger log4j = Log4jUtil.createLogger();

    //
    // Object data
    //
    /**
     * Parameter table for this operation.
     */
    private Map<String, Object> iParams = new HashMap<String, Object>();

    /**
     * The dataset that this object belongs to.
     */
    private Dataset iDataset;

    /**
     * The properties (parameters) for this dataset.
     */
    private Properties iProperties;

    /**
     * The "team" parameter has no effect, because executeAsValueMap always overwrites team with
     * the organisation's sector code.
     */
    private String team = null;
    /**
     * Protected so that CollaborationEndAll can set them directly for each row.
     */
    protected Integer doc_id = null;
    protected String ugName = null;
    protected Integer medewerkerId = null;
    private String sessionId = null;

    //
    // Methods
    //
    /**
     * Get an operator.
     *
     * @param pName
     *   Name of the operator.
     *
     * @return Always <code>null</code>.
     */
    public Operator getOperator(String pName) {
        return null;
    } //- getOperator



    /**
     * Set a parameter.
     *
     * @param pName
     *   Name of the parameter to set.
     *
     * @param pValue
     *   Value of the parameter.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public void setParameter(String pName, Object pValue) throws OperationException {
        // Known names go into typed fields, and a value of the wrong type throws
        // ClassCastException. For example, doc_id must be the Integer 12, not the String "12".
        // Other names are kept in iParams, which nothing here reads.
        if (pName.equals("team")) {
            this.team = (String) pValue;

        } else if (pName.equals("doc_id")) {
            this.doc_id = (Integer) pValue;

        }
        else if (pName.equals("ug_name")) {
            this.ugName = (String) pValue;

        }
        else if (pName.equals("medewerker_id")) {
            this.medewerkerId = (Integer) pValue;

        } else if (pName.equals("session_id")) {
            this.sessionId = (String) pValue;

        } else {
            iParams.put(pName, pValue);
        }
    } //- setParameter



    /**
     * Sets repeating parameters; ignored by this operation.
     *
     * @param pName
     *   The name of the repeating parameter set.
     *
     * @param pValue
     *   The value of the repeating parameter set.
     */
    public void setParameter(String pName, List<Object> pValue) {
    } //- setParameter



    /**
     * This operation can be executed once a document id is set.
     *
     * @return TRUE if this operation can be executed, FALSE if not.
     */
    public boolean canExecute() {
        // Only doc_id is required; ugName and sessionId may be null and are passed on as they are.
        if (this.doc_id != null) {
            return true;
        }

        return false;
    } //- canExecute



    /**
     * Determines if this operation supports returning the result as a JDBC
     * result set.
     *
     * @return Always false.
     */
    public boolean supportsResultset() {
        return false;
    } //- supportsResultset



    /**
     * Not supported by this operation.
     *
     * @return Always <code>null</code>.
     *
     * @throws OperationException
     *   Thrown if there is an operation exception.
     */
    public ResultSet executeAsResultset() throws OperationException {
        return null;
    } //- executeAsResultset



    /**
     * Downloads the document from sharepoint, removes it there, uploads it to
     * the document store and unlocks it.
     *
     * @return A map with "result" set to OK, or "fail_reason" set to NOT_FOUND
     *    or LOCKED.
     *
     * @throws OperationException
     *   Thrown if there is an operation exception.
     */
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {
        SiteSettingFactory sfct = new SiteSettingFactory();
        VpFactory vfct = new VpFactory();

        Map<String, List<Object>> retVal = new HashMap<String, List<Object>>();

        // Get the document
        VpDocument doc = vfct.getDocument(this.doc_id);

        if (log4j.isDebugEnabled()) {
            log4j.debug("Document: "+doc);
        }

        // Set before any document store call so those calls run under the caller's session.
        doc.setSessionId(this.sessionId);

        // Without both the drive id and the drive item id there is no sharepoint copy to take
        // back.
        if (doc.getDriveId() == null  || doc.getDriveItemId() == null) {
            throw new OperationException("No collabs found");
        }

        // The team is the sector code of the document's organisation.
        VpOrgSector org = vfct.getOrgSector(doc.getOrgId());

        if (log4j.isDebugEnabled()) {
            log4j.debug("Organisation: "+org);
        }

        this.team = org.getSectorCode();

        SiteSetting siteSetting = null;
        try {
            // Site settings are keyed by the sector code, not by a team name given by the caller.
            siteSetting = sfct.get(this.team);
        } catch (SiteSettingFactory.SiteSettingException e) {
            log4j.error("Error getting setting for site with name " +this.team, e);
            throw new OperationException("Error getting setting for site with name " +this.team, e);
        }

        Login login = siteSetting.getLogin();

        Document spDoc = null;
        try {
            spDoc = new Document(login, doc.getDriveId(), doc.getDriveItemId());
        } catch (ConnectorException e) {
            // A 404 means the sharepoint copy is already gone. The local document is unlocked and
            // its collaboration removed without an upload, and the result is fail_reason
            // NOT_FOUND. Any other code fails the operation.
            if (e.getResultCode() == 404) {
                vfct.unlockDocument(doc.getDocId());

                vfct.removeDoc(doc.getDocId());
                List<Object> retValRow = new ArrayList<Object>();
                retValRow.add("NOT_FOUND");
                retVal.put("fail_reason", retValRow);

                return retVal;
            }
            log4j.error("Error getting document from sharepoint", e);
            throw new OperationException("Error getting document from sharepoint", e);
        }

        if (log4j.isDebugEnabled()) {
            log4j.debug("Sharepoint document: "+spDoc);
        }

        // Download the document temporarily
        File tmpDoc = null;

        FileOutputStream out=null;

        try {
            UUID uuid = UUID.randomUUID();
            // The random UUID prefix keeps concurrent downloads apart in the default temp
            // directory.
            tmpDoc = File.createTempFile(uuid.toString(), ".doctmp",null);

            out=new FileOutputStream(tmpDoc);

            if (log4j.isDebugEnabled()) {
                log4j.debug("Download url: "+spDoc.getDownloadURL());
            }

            URL url = new URL(spDoc.getDownloadURL());
            if (log4j.isDebugEnabled()) {
                log4j.debug("Download url: "+url);
            }

            IOUtil.copy(url.openStream(),out);
            // The whole download is on disk before the sharepoint copy is deleted. A failed
            // download therefore leaves sharepoint untouched and throws.
            out.close();
            try {
                int result = spDoc.delete();
                // 423 is the HTTP "Locked" status: the document is still open in sharepoint.
                // Nothing is uploaded, the local lock stays, and the result is fail_reason LOCKED.
                if (result == 423) {
                    List<Object> retValRow = new ArrayList<Object>();
                    retValRow.add("LOCKED");
                    retVal.put("fail_reason", retValRow);

                    return retVal;
                }
            } catch (ConnectorException e) {
                log4j.error("Error deleting document from sharepoint", e);
                throw new OperationException("Error deleting document from sharepoint", e);
            }

            // The upload only happens after the sharepoint copy is removed.
            doc.uploadToDocstore(tmpDoc, this.ugName);

        } catch (IOException e) {
            log4j.error("Error downloading document from sharepoint", e);
            throw new OperationException("Error downloading document from sharepoint", e);
        } finally {
            // Also closes the stream when an exception skips the close above; closing an already
            // closed FileOutputStream has no effect. The document's own session is logged out and
            // the temporary file deleted.
            IOUtil.close(out);
            IOUtil.close(doc);
            if (tmpDoc != null) tmpDoc.delete();
        }

        // Unlock first, then remove the collaboration record, in the same order as the NOT_FOUND
        // path.
        vfct.unlockDocument(doc.getDocId());

        vfct.removeDoc(doc.getDocId());

        // On success the result is {"result": ["OK"]}.
        List<Object> retValRow = new ArrayList<Object>();
        retValRow.add("OK");
        retVal.put("result", retValRow);

        return retVal;
    } //- executeAsValueMap



    /**
     * Not supported by this operation.
     *
     * @return Always <code>null</code>.
     *
     * @throws OperationException
     *   Thrown if there is an operation exception.
     */
    public List<Map<String, Object>> executeAsValueList() throws OperationException {
        return null;
    } //- executeAsValueList



    /**
     * Closes the operator; there is nothing to clean up.
     */
    public void close() {
    }


    /**
     * Sets properties to this operation.
     *
     * @param pProperties
     *   The properties.
     */
    public void setProperties(Properties pProperties) {
        iProperties = pProperties;
    } //- setProperties



    /**
     * Set the dataset for this operation.
     *
     * @param pDataset
     *   The dataset to set.
     */
    public void setDataset(Dataset pDataset) {
        iDataset = pDataset;
    } //- setDataset



    /**
     * Returns a short description of this operation.
     *
     * @return Human readable description of the operation.
     */
    public String getDescription() {
        return "Stop collabaration";
    } //- getDescription
}
