// Stand-in for the XAM engine, the host program that loads datasets such as CollaborationDataset;
// it is not served by any registry.
package nl.veltetra.xam.engine;

import java.io.File;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

/**
 * Finds datasets in the global configuration: XAM.&lt;name&gt;.class names the Dataset class, and
 * the other XAM.&lt;name&gt;.* keys are handed to its setProperties.
 */
public class XamEngine {

	public Dataset getDataset(String pName) throws DatasetException {
		Object lProps = ConfigurationProperties.get().getGroupedCollection("XAM").get(pName);
		if (!(lProps instanceof Properties) || ((Properties) lProps).getProperty("class") == null) {
			throw new DatasetException("Unknown dataset: " + pName);
		}
		try {
			Dataset lDataset = (Dataset) Class.forName(((Properties) lProps).getProperty("class"))
					.getDeclaredConstructor().newInstance();
			lDataset.setProperties((Properties) lProps);
			return lDataset;
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new DatasetException("Could not create dataset " + pName, e);
		}
	}

	/**
	 * The host's start: XamEngine &lt;config file&gt; &lt;dataset&gt; [&lt;operation&gt; name=value ...].
	 */
	public static void main(String[] pArgs) throws Exception {
		if (pArgs.length < 2) {
			System.out.println("Usage: XamEngine <config file> <dataset> [<operation> name=value ...]");
			System.exit(2);
		}
		ConfigurationProperties.set(new ConfigurationProperties(new File[] { new File(pArgs[0]) }));
		Dataset lDataset;
		try {
			lDataset = new XamEngine().getDataset(pArgs[1]);
		} catch (DatasetException e) {
			System.out.println(e.getMessage());
			System.exit(1);
			return;
		}
		if (pArgs.length == 2) {
			System.out.println(lDataset.getDescription());
			System.out.println("Operations: " + lDataset.listOperations());
			System.out.println(lDataset.getDocumentation());
			return;
		}
		try {
			Operation lOper = lDataset.getOperation(pArgs[2]);
			if (lOper == null) {
				System.out.println("Unknown operation: " + pArgs[2]);
				System.exit(1);
			}
			for (int i = 3; i < pArgs.length; i++) {
				String[] lPair = pArgs[i].split("=", 2);
				String lValue = lPair.length > 1 ? lPair[1] : "";
				lOper.setParameter(lPair[0], lValue.matches("\\d+") ? (Object) Integer.valueOf(lValue) : lValue);
			}
			if (!lOper.canExecute()) {
				System.out.println("Operation " + pArgs[2] + " cannot execute with these parameters");
				System.exit(1);
			}
			System.out.println(lOper.executeAsValueMap());
		} catch (OperationException e) {
			System.out.println("Operation failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
