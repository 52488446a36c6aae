package nl.veltetra.collab.dataset;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Dataset for Collaboration objects.
 *
 * @see Dataset
 * @see Properties
 * @see nl.veltetra.collab.dataset.CollaborationStart
 * @see nl.veltetra.collab.dataset.CollaborationEnd
 * @see nl.veltetra.collab.dataset.CollaborationEndAll
 */
public class CollaborationDataset implements Dataset {
    //
    // Class data.
    //
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 1L;

    private static Logger log4j = Log4jUtil.createLogger();

    //
    // Object stuff.
    //
    /**
     * Properties for the Collabaration data set.
     */
    private Properties iProperties = null;



    //
    // Methods
    //
    /**
     * Returns a create operation.
     *
     * @return A create operation or <code>null</code> if this operation is not
     *   supported.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public Operation getCreate() throws OperationException {
        // None of the generic CRUD operations are offered. This dataset works only through the
        // named operations from getOperation.
        return null;
    } //- getCreate



    /**
     * Returns a read operation.
     *
     * @return A read operation or <code>null</code> if this operation is not
     *   supported.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public Operation getRead() throws OperationException {
        return null;
    } //- getRead



    /**
     * Returns a update operation.
     *
     * @return An update operation or <code>null</code> if this operation is not
     *   supported.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public Operation getUpdate() throws OperationException {
        return null;
    } //- getUpdate



    /**
     * Returns a delete operation.
     *
     * @return A delete operation or <code>null</code> if this operation is not
     *   supported.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public Operation getDelete() throws OperationException {
        return null;
    } //- getDelete



    /**
     * Returns a list operation.
     *
     * @return A list operation or <code>null</code> if this operation is not
     *   supported.
     *
     * @throws OperationException
     *   Thrown if there is a configuration exception.
     */
    public Operation getList() throws OperationException {
        return null;
    } //- getList



    /**
     * This method returns a list with names of all operations that this data set
     * supports.
     *
     * @return List of operation names supported by this data set.
     */
    public List<String> listOperations() {
        List<String> lRetVal = new ArrayList<String>();
        // These names must match the cases in getOperation exactly, including case.
        lRetVal.add("Start");
        lRetVal.add("End");
        lRetVal.add("EndAll");

        return lRetVal;
    } //- listOperations



    /**
     * This method returns the operation with operation name
     * <code>pOperation</code>.
     *
     * @param pOperation String with operation name.
     *
     * @return Operation bean or null if operation cannot be found.
     *
     * @throws OperationException in case of errors.
     */
    public Operation getOperation(String pOperation) throws OperationException {
        // Every call returns a new instance, so parameters set on one operation never reach
        // another.
        Operation lRet = null;

        switch (pOperation) {
            case "Start":
                lRet = new CollaborationStart();
                // The operation gets the dataset's properties at creation time. Calling
                // setProperties later does not change operations already handed out. setDataset is
                // not called on them.
                lRet.setProperties(this.iProperties);

                break;
            case "End":
                lRet = new CollaborationEnd();
                lRet.setProperties(this.iProperties);

                break;
            case "EndAll":
                lRet = new CollaborationEndAll();
                lRet.setProperties(this.iProperties);

                break;
            // An unknown name gives null. A null name throws NullPointerException from the switch
            // on a String.
            default:
                // Do nothing
                break;
        }

        return lRet;
    } //- getOperation



    //
    // Object routines.
    //
    /**
     * Sets properties to this data set.
     *
     * @param pProperties The properties.
     *
     */
    public void setProperties(Properties pProperties) {
        iProperties = pProperties;
    } //- setProperties



    /**
     * Returns a short description of this data set.
     *
     * @return Human readable description of the data set.
     */
    public String getDescription() {
        return "Collaboration data for sharepoint";
    } //- getDescription

    @Override
    public String getDocumentation() {
        ClassLoader classLoader = getClass().getClassLoader();
        // Read from the classpath on every call. An IOException yields null rather than an
        // exception.
        InputStream lDocStream = classLoader.getResourceAsStream("collab/documentation.md");

        try {
            return IOUtil.toString(lDocStream);
        } catch (IOException e) {
            log4j.error("Could not get documentation", e);
            return null;
        }
    }
}
