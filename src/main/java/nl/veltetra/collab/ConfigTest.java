/*
 * Command-line check of the MSGraph site settings in one configuration file. main loads the file
 * as the global configuration, then for each site group under MSGraph resolves its SiteSetting by
 * name and checks that the token endpoint, client id, shared secret and drive are present. It then
 * logs in, opens the root folder, creates a folder and a document in it, and deletes both again.
 * Each step prints its outcome, and the first failure ends the whole run with return, so sites
 * after a failing one are not checked.
 */
package nl.veltetra.collab;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import nl.veltetra.office365connector.Login;
import nl.veltetra.office365connector.SiteSetting;
import nl.veltetra.office365connector.SiteSettingFactory;
import nl.veltetra.office365connector.model.ConnectorException;
import nl.veltetra.office365connector.model.Document;
import nl.veltetra.office365connector.model.Folder;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

public class ConfigTest  {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: ConfigTest <path to config>");
            return;
        }
        String lSettings = args[0];
        File lConfigFile = new File(lSettings);
        if (!lConfigFile.exists()) {
            System.out.println("Config file "+lSettings+" does not exists");
            return;
        }
        File[] lConfigFiles = new File[1];
        lConfigFiles[0] = lConfigFile;
        ConfigurationProperties lConfig = new ConfigurationProperties(lConfigFiles);
        // The configuration is installed globally, and ConfigurationProperties.get() below reads
        // it back from there.
        ConfigurationProperties.set(lConfig);
        SiteSettingFactory fct = new SiteSettingFactory();

        Properties sites = ConfigurationProperties.get().getGroupedCollection("MSGraph");
        for (Object lSiteObj : sites.values()) {
            // Entries of the group that are not themselves property sets are skipped rather than
            // treated as sites.
            if (!(lSiteObj instanceof Properties)) {
                continue;
            }
            Properties lSite = (Properties) lSiteObj;

            String configName = lSite.getProperty("name");
            System.out.println("==========================================================================================");
            System.out.println("Config name: " +configName);
            SiteSetting siteSetting = null;
            try {
                // The site name from the config is the key for the factory; a lookup failure stops
                // everything, not just this site.
                siteSetting = fct.get(configName);
            } catch (SiteSettingFactory.SiteSettingException e) {
                System.out.println("Error getting msgraph config. Quitting");
                e.printStackTrace();
                return;
            }

            if (siteSetting.getTokenEndpoint() == null || siteSetting.getTokenEndpoint().isEmpty()) {
                System.err.println("tokenEndpoint not set!!!!");
                return;
            }

            System.out.println("tokenEndpoint: " +siteSetting.getTokenEndpoint());

            if (siteSetting.getClientId() == null || siteSetting.getClientId().isEmpty()) {
                System.err.println("clientId not set!!!!");
                return;
            }
            System.out.println("clientId: " +siteSetting.getClientId());


            // Unlike the checks above, an empty secret passes; only null fails, and the value
            // itself is never printed.
            if (siteSetting.getSharedSecret() == null ) {
                System.err.println("sharedSecret not set!!!!");
                return;
            }
            System.out.println("sharedSecret: set");

            Login login = null;
            try {
                // Only an Error thrown by getLogin is caught here; a login that comes back null or
                // without a graph client just skips the OK line, and the run goes on.
                login = siteSetting.getLogin();
            } catch (Error e) {
                System.out.println("Error creating login. Quitting");
                e.printStackTrace();
                return;
            }
            if (login != null && login.graphClient != null) {
                System.out.println("Login: OK");
            }

            if (siteSetting.getDrive() == null || siteSetting.getDrive().isEmpty()) {
                System.err.println("drive not set!!!!");
                return;
            }

            System.out.println("drive: " + siteSetting.getDrive());

            // A null rootId is passed to Folder as is, which the message reports as using the
            // drive's root folder.
            if (siteSetting.getRootId() == null ) {
                System.out.println("rootId not set, using root folder of drive");
            } else {
                System.out.println("rootId: " + siteSetting.getRootId());
            }

            Folder fld = null;
            try {
                fld = new Folder(login, siteSetting.getDrive(), siteSetting.getRootId(), true);
            } catch (ConnectorException e) {
                System.out.println("Error getting root folder. Quitting");
                e.printStackTrace();
                return;
            }

            System.out.println("Root folder: " +fld.getName());

            System.out.println("trying to create folder");
            Folder newFld = null;
            try {
                // The fixed name Configtest is created under the root folder on each run.
                newFld = fld.createFolder("Configtest");
                System.out.println("New folder: " +newFld.toString());
            } catch (ConnectorException e) {
                System.out.println("Cannot create folder");
                e.printStackTrace();
                return;
            }
            System.out.println("trying to create document");
            String content = "testing 1,2,3";
            // getBytes uses the platform default charset; the content is plain ASCII, so the bytes
            // are the same under any ASCII-compatible charset.
            InputStream targetStream = new ByteArrayInputStream(content.getBytes());
            Document newDoc = null;
            try {
                newDoc = newFld.createDocument("contiftest.txt", targetStream);
            } catch (ConnectorException e) {
                System.out.println("Cannot create document");
                e.printStackTrace();
                return;
            }
            System.out.println("New document: " +newDoc.toString());

            System.out.println("trying to remove new document");
            try {
                // The document is deleted before the folder that holds it, so cleanup runs in the
                // reverse order of creation.
                newDoc.delete();
            } catch (ConnectorException e) {
                System.out.println("Cannot remove new document");
                e.printStackTrace();
                return;
            }
            System.out.println("trying to remove new folder");
            try {
                newFld.delete();
            } catch (ConnectorException e) {
                System.out.println("Cannot remove new folder");
                e.printStackTrace();
                return;
            }


        }

    }
}
