/*
 * Ends every open collaboration in one call by replaying the single-document end operation for
 * each row of listCollabs. For each row it sets the inherited doc_id and ugName fields, calls the
 * parent's executeAsValueMap, and then records the row in the doc_id and ug_name lists of the
 * returned map. Those two lists stay parallel by index.
 */
package nl.veltetra.collab.dataset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.veltetra.collab.model.VpFactory;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

public class CollaborationEndAll extends CollaborationEnd implements Operation {


    public Map<String, List<Object>> executeAsValueMap() throws OperationException {

        Map<String, List<Object>> retVal = new HashMap<String, List<Object>>();

        List<Object> colDocId = new ArrayList<Object>();
        List<Object> colUgName = new ArrayList<Object>();

        retVal.put("doc_id", colDocId);
        retVal.put("ug_name", colUgName);

        VpFactory vfct = new VpFactory();

        // The try-with-resources closes the result set even when an exception ends the loop.
        try (ResultSet collabs = vfct.listCollabs()) {
            while(collabs.next()) {
                this.doc_id = collabs.getInt("doc_id");
                this.ugName = collabs.getString("ug_name");

                // The parent's result map is dropped. An exception from it stops the loop, and
                // rows handled before it stay processed.
                super.executeAsValueMap();
                colDocId.add(collabs.getInt("doc_id"));
                colUgName.add(collabs.getString("ug_name"));
            }
        } catch (SQLException e) {
            throw new OperationException(e);
        }

        return retVal;
    } //- executeAsValueMap


    /**
     * EndAll takes no document id: it ends every collaboration that listCollabs returns.
     *
     * @return Always true.
     */
    public boolean canExecute() {
        return true;
    } //- canExecute


    /**
     * Returns a short description of this operation.
     *
     * @return Human readable description of the operation.
     */
    public String getDescription() {
        return "Stop all collabaration";
    } //- getDescription

}
