// Stand-in for Azure AD sign-in (login.microsoftonline.com, a plain stand-in answering MSAL's
// client credentials flow; its tokens expire after expires_in, and the drive calls refuse a token
// that has expired or was never given) and for the Microsoft Graph drive calls the connector makes
// (graph.microsoft.com, a small working in-memory drive). It serves HTTPS on this machine; the
// calling JVMs resolve those host names here through -Djdk.net.hosts.file=stubs/hosts.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GraphStandIn {
	static final String GRAPH = "https://graph.microsoft.com";
	static final int PAGE_SIZE = 200;

	/** A folder or file of a drive. */
	static class Item {
		String id = UUID.randomUUID().toString();
		String name;
		String driveId;
		Item parent;
		boolean folder;
		boolean checkedOut;
		byte[] content = new byte[0];
		Map<String, Item> children = new LinkedHashMap<String, Item>();
	}

	/** An upload session: the bytes received so far for a file in a folder. */
	static class Upload {
		Item folder;
		String name;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	private final Map<String, Item> iRoots = new HashMap<String, Item>();
	private final Map<String, Item> iItems = new HashMap<String, Item>();
	private final Map<String, Upload> iUploads = new HashMap<String, Upload>();
	private final Map<String, Long> iTokens = new HashMap<String, Long>();
	private int iTokenSeconds = 3599;
	private HttpsServer iServer;

	public GraphStandIn(String... pDrives) {
		for (String lDrive : pDrives) {
			Item lRoot = new Item();
			lRoot.name = "root";
			lRoot.driveId = lDrive;
			lRoot.folder = true;
			iRoots.put(lDrive, lRoot);
			iItems.put(lRoot.id, lRoot);
		}
	}

	/** Serves HTTPS on 127.0.0.1 with the keystore that the JVM also trusts (javax.net.ssl.trustStore). */
	public GraphStandIn start(int pPort) throws Exception {
		char[] lPassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore lStore = KeyStore.getInstance("PKCS12");
		try (InputStream lIn = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) {
			lStore.load(lIn, lPassword);
		}
		KeyManagerFactory lKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		lKeys.init(lStore, lPassword);
		SSLContext lSsl = SSLContext.getInstance("TLS");
		lSsl.init(lKeys.getKeyManagers(), null, null);
		iServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", pPort), 50);
		iServer.setHttpsConfigurator(new HttpsConfigurator(lSsl));
		iServer.createContext("/", this::handle);
		iServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread lThread = new Thread(r, "graph-standin");
			lThread.setDaemon(true);
			return lThread;
		}));
		iServer.start();
		return this;
	}

	/** Checks an item out, as SharePoint does with a file open for editing. */
	public synchronized void checkout(String pItemId) {
		iItems.get(pItemId).checkedOut = true;
	}

	/** Sets the lifetime of the tokens given from now on. */
	public synchronized void setTokenSeconds(int pSeconds) {
		iTokenSeconds = pSeconds;
	}

	/** Returns the items directly under a drive's root. */
	public synchronized List<String> rootNames(String pDrive) {
		return new ArrayList<String>(iRoots.get(pDrive).children.keySet());
	}

	private synchronized void handle(HttpExchange pEx) throws IOException {
		try {
			String lPath = pEx.getRequestURI().getRawPath();
			String lMethod = pEx.getRequestMethod();
			if (lPath.endsWith("/discovery/instance")) {
				discovery(pEx);
			} else if (lPath.endsWith("/oauth2/v2.0/token") && lMethod.equals("POST")) {
				token(pEx);
			} else if (lPath.startsWith("/v1.0/drives/") && !validToken(pEx)) {
				error(pEx, 401, "InvalidAuthenticationToken", "Access token has expired or is not yet valid.");
			} else if (lPath.startsWith("/v1.0/drives/")) {
				drive(pEx, lMethod, lPath.substring("/v1.0/drives/".length()));
			} else if (lPath.startsWith("/upload/") && lMethod.equals("PUT")) {
				upload(pEx, lPath.substring("/upload/".length()));
			} else if (lPath.startsWith("/download/") && iItems.containsKey(lPath.substring("/download/".length()))) {
				send(pEx, 200, iItems.get(lPath.substring("/download/".length())).content, "application/octet-stream");
			} else {
				error(pEx, 404, "itemNotFound", "No route for " + lMethod + " " + lPath);
			}
		} catch (RuntimeException e) {
			error(pEx, 400, "invalidRequest", String.valueOf(e));
		}
	}

	private void discovery(HttpExchange pEx) throws IOException {
		JsonObject lMeta = new JsonObject();
		lMeta.addProperty("preferred_network", "login.microsoftonline.com");
		lMeta.addProperty("preferred_cache", "login.windows.net");
		JsonArray lAliases = new JsonArray();
		lAliases.add("login.microsoftonline.com");
		lAliases.add("login.windows.net");
		lMeta.add("aliases", lAliases);
		JsonObject lBody = new JsonObject();
		lBody.addProperty("tenant_discovery_endpoint", "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration");
		lBody.addProperty("api-version", "1.1");
		JsonArray lMetadata = new JsonArray();
		lMetadata.add(lMeta);
		lBody.add("metadata", lMetadata);
		json(pEx, 200, lBody);
	}

	private void token(HttpExchange pEx) throws IOException {
		Map<String, String> lForm = form(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"client_credentials".equals(lForm.get("grant_type"))) {
			oauthError(pEx, 400, "unsupported_grant_type");
		} else if (isEmpty(lForm.get("client_id")) || isEmpty(lForm.get("client_secret"))) {
			oauthError(pEx, 401, "invalid_client");
		} else {
			JsonObject lBody = new JsonObject();
			lBody.addProperty("token_type", "Bearer");
			// The access token is a random UUID looked up in iTokens, not the signed JWT that
			// Azure AD issues, so a caller can read no claims from it.
			String lToken = UUID.randomUUID().toString();
			iTokens.put(lToken, System.currentTimeMillis() + iTokenSeconds * 1000L);
			lBody.addProperty("expires_in", iTokenSeconds);
			lBody.addProperty("ext_expires_in", iTokenSeconds);
			lBody.addProperty("access_token", lToken);
			json(pEx, 200, lBody);
		}
	}

	private boolean validToken(HttpExchange pEx) {
		String lAuth = pEx.getRequestHeaders().getFirst("Authorization");
		Long lExpires = lAuth == null ? null : iTokens.get(lAuth.replaceFirst("^Bearer ", ""));
		return lExpires != null && lExpires > System.currentTimeMillis();
	}

	/** pRest is what follows /v1.0/drives/: {drive}/root..., or {drive}/items/{id}... */
	private void drive(HttpExchange pEx, String pMethod, String pRest) throws IOException {
		String[] lParts = pRest.split("/", 2);
		Item lRoot = iRoots.get(URLDecoder.decode(lParts[0], StandardCharsets.UTF_8));
		String lRest = lParts.length > 1 ? lParts[1] : "";
		Item lItem;
		if (lRest.startsWith("root")) {
			lItem = lRoot;
			lRest = lRest.substring(4);
		} else if (lRest.startsWith("items/")) {
			int lEnd = lRest.length();
			for (char lStop : new char[] { '/', ':' }) {
				int lAt = lRest.indexOf(lStop, 6);
				lEnd = lAt >= 0 && lAt < lEnd ? lAt : lEnd;
			}
			lItem = lRoot == null ? null : iItems.get(lRest.substring(6, lEnd));
			lRest = lRest.substring(lEnd);
		} else {
			lItem = null;
		}
		if (lItem == null || !lItem.driveId.equals(lRoot.driveId)) {
			error(pEx, 404, "itemNotFound", "The resource could not be found.");
		} else if (lRest.isEmpty() && pMethod.equals("GET")) {
			json(pEx, 200, toJson(lItem));
		} else if (lRest.isEmpty() && pMethod.equals("DELETE")) {
			delete(pEx, lItem);
		} else if (lRest.equals("/children") && pMethod.equals("GET")) {
			children(pEx, lItem);
		} else if (lRest.equals("/children") && pMethod.equals("POST")) {
			createFolder(pEx, lItem);
		} else if (lRest.matches(":/[^:]+:/(microsoft\\.graph\\.)?createUploadSession") && pMethod.equals("POST")) {
			// The request body is never read, so any conflictBehavior sent with it has no effect;
			// the last chunk always overwrites an existing file of that name.
			Upload lUpload = new Upload();
			lUpload.folder = lItem;
			lUpload.name = URLDecoder.decode(lRest.substring(2, lRest.indexOf(':', 2)), StandardCharsets.UTF_8);
			String lId = UUID.randomUUID().toString();
			iUploads.put(lId, lUpload);
			JsonObject lBody = new JsonObject();
			lBody.addProperty("uploadUrl", GRAPH + "/upload/" + lId);
			// This expiry is only reported and never enforced; the session stays in iUploads until
			// its last chunk arrives.
			lBody.addProperty("expirationDateTime", Instant.now().plusSeconds(3600).toString());
			json(pEx, 200, lBody);
		} else {
			error(pEx, 400, "invalidRequest", "Not supported: " + pMethod + " " + lRest);
		}
	}

	private void delete(HttpExchange pEx, Item pItem) throws IOException {
		if (pItem.checkedOut) {
			error(pEx, 423, "resourceLocked", "The resource you are attempting to access is locked");
			return;
		}
		// The item and its whole subtree are dropped from the maps for good, whereas Graph moves a
		// deleted item to the recycle bin.
		if (pItem.parent != null) {
			pItem.parent.children.remove(pItem.name);
		}
		forget(pItem);
		send(pEx, 204, null, null);
	}

	private void forget(Item pItem) {
		iItems.remove(pItem.id);
		for (Item lChild : pItem.children.values()) {
			forget(lChild);
		}
	}

	private void children(HttpExchange pEx, Item pFolder) throws IOException {
		// $skiptoken is read as a plain numeric offset into the children, whereas Graph's skip
		// tokens are opaque values that clients take only from @odata.nextLink.
		int lSkip = Integer.parseInt(form(pEx.getRequestURI().getRawQuery()).getOrDefault("$skiptoken", "0"));
		List<Item> lAll = new ArrayList<Item>(pFolder.children.values());
		JsonArray lValue = new JsonArray();
		for (Item lChild : lAll.subList(Math.min(lSkip, lAll.size()), Math.min(lSkip + PAGE_SIZE, lAll.size()))) {
			lValue.add(toJson(lChild));
		}
		JsonObject lBody = new JsonObject();
		lBody.add("value", lValue);
		if (lSkip + PAGE_SIZE < lAll.size()) {
			lBody.addProperty("@odata.nextLink", GRAPH + "/v1.0/drives/" + pFolder.driveId + "/items/" + pFolder.id
					+ "/children?$skiptoken=" + (lSkip + PAGE_SIZE));
		}
		json(pEx, 200, lBody);
	}

	private void createFolder(HttpExchange pEx, Item pParent) throws IOException {
		JsonObject lRequest = JsonParser.parseString(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		String lName = lRequest.get("name").getAsString();
		// Only "rename" is honoured here; "replace" or any other value still gives 409 on a name
		// clash, unlike Graph, where "replace" overwrites the existing item.
		boolean lRename = lRequest.has("@microsoft.graph.conflictBehavior")
				&& "rename".equals(lRequest.get("@microsoft.graph.conflictBehavior").getAsString());
		if (pParent.children.containsKey(lName) && !lRename) {
			error(pEx, 409, "nameAlreadyExists", "The specified item name already exists.");
			return;
		}
		String lFree = lName;
		for (int i = 1; pParent.children.containsKey(lFree); i++) {
			lFree = lName + " " + i;
		}
		Item lFolder = add(pParent, lFree);
		lFolder.folder = true;
		json(pEx, 201, toJson(lFolder));
	}

	private Item add(Item pParent, String pName) {
		Item lItem = new Item();
		lItem.name = pName;
		lItem.driveId = pParent.driveId;
		lItem.parent = pParent;
		pParent.children.put(pName, lItem);
		iItems.put(lItem.id, lItem);
		return lItem;
	}

	/** Takes one Content-Range chunk; the last one makes (or replaces) the file. */
	private void upload(HttpExchange pEx, String pSession) throws IOException {
		Upload lUpload = iUploads.get(pSession);
		String lRange = pEx.getRequestHeaders().getFirst("Content-Range");
		if (lUpload == null || lRange == null) {
			error(pEx, 404, "itemNotFound", "No such upload session or no Content-Range");
			return;
		}
		String[] lNumbers = lRange.replace("bytes ", "").split("[-/]");
		// Chunks are appended in arrival order, and the start offset is never checked against the
		// bytes already received, while Graph rejects a range that does not match
		// nextExpectedRanges.
		lUpload.bytes.write(pEx.getRequestBody().readAllBytes());
		long lNext = Long.parseLong(lNumbers[1]) + 1;
		if (lNext < Long.parseLong(lNumbers[2])) {
			JsonObject lBody = new JsonObject();
			JsonArray lRanges = new JsonArray();
			lRanges.add(lNext + "-");
			lBody.add("nextExpectedRanges", lRanges);
			json(pEx, 202, lBody);
			return;
		}
		iUploads.remove(pSession);
		Item lOld = lUpload.folder.children.get(lUpload.name);
		Item lFile = lOld != null && !lOld.folder ? lOld : add(lUpload.folder, lUpload.name);
		lFile.content = lUpload.bytes.toByteArray();
		json(pEx, 201, toJson(lFile));
	}

	/**
	 * Only id, name, webUrl, size, parentReference, the folder or file facet and the download URL
	 * are sent, without the eTag, timestamps and other properties a Graph driveItem carries.
	 */
	private JsonObject toJson(Item pItem) {
		JsonObject lJson = new JsonObject();
		lJson.addProperty("id", pItem.id);
		lJson.addProperty("name", pItem.name);
		StringBuilder lPath = new StringBuilder();
		for (Item lAt = pItem; lAt.parent != null; lAt = lAt.parent) {
			lPath.insert(0, "/" + URLEncoder.encode(lAt.name, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		lJson.addProperty("webUrl", "https://localhost/sites/" + pItem.driveId + "/Shared%20Documents" + lPath);
		lJson.addProperty("size", pItem.content.length);
		JsonObject lParent = new JsonObject();
		lParent.addProperty("driveId", pItem.driveId);
		if (pItem.parent != null) {
			lParent.addProperty("id", pItem.parent.id);
		}
		lJson.add("parentReference", lParent);
		JsonObject lFacet = new JsonObject();
		if (pItem.folder) {
			lFacet.addProperty("childCount", pItem.children.size());
			lJson.add("folder", lFacet);
		} else {
			// Every file reports application/octet-stream, whereas Graph gives the file's detected
			// MIME type.
			lFacet.addProperty("mimeType", "application/octet-stream");
			lJson.add("file", lFacet);
			lJson.addProperty("@microsoft.graph.downloadUrl", GRAPH + "/download/" + pItem.id);
		}
		return lJson;
	}

	/** Splits a form body or query string into its decoded names and values. */
	static Map<String, String> form(String pRaw) {
		Map<String, String> lResult = new HashMap<String, String>();
		for (String lPair : pRaw == null ? new String[0] : pRaw.split("&")) {
			String[] lKv = lPair.split("=", 2);
			lResult.put(URLDecoder.decode(lKv[0], StandardCharsets.UTF_8), lKv.length > 1 ? URLDecoder.decode(lKv[1], StandardCharsets.UTF_8) : "");
		}
		return lResult;
	}

	private static boolean isEmpty(String pValue) {
		return pValue == null || pValue.isEmpty();
	}

	private void oauthError(HttpExchange pEx, int pStatus, String pCode) throws IOException {
		JsonObject lBody = new JsonObject();
		lBody.addProperty("error", pCode);
		// error_description only repeats the code, while Azure AD sends a longer message carrying
		// an AADSTS error number.
		lBody.addProperty("error_description", pCode);
		json(pEx, pStatus, lBody);
	}

	private void error(HttpExchange pEx, int pStatus, String pCode, String pMessage) throws IOException {
		JsonObject lError = new JsonObject();
		lError.addProperty("code", pCode);
		lError.addProperty("message", pMessage);
		JsonObject lBody = new JsonObject();
		lBody.add("error", lError);
		json(pEx, pStatus, lBody);
	}

	private void json(HttpExchange pEx, int pStatus, JsonObject pBody) throws IOException {
		send(pEx, pStatus, pBody.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	static void send(HttpExchange pEx, int pStatus, byte[] pBody, String pType) throws IOException {
		if (pType != null) {
			pEx.getResponseHeaders().set("Content-Type", pType);
		}
		pEx.sendResponseHeaders(pStatus, pBody == null || pBody.length == 0 ? -1 : pBody.length);
		try (OutputStream lOut = pEx.getResponseBody()) {
			if (pBody != null) {
				lOut.write(pBody);
			}
		}
	}

	/**
	 * Starts the stand-in on port 443 with the drives named as arguments, until it is stopped.
	 * With "-docstore FOLDER" first, the document store web app stand-in serves that folder on
	 * port 8089 too.
	 */
	public static void main(String[] pArgs) throws Exception {
		int lFirst = 0;
		if (pArgs.length > 1 && pArgs[0].equals("-docstore")) {
			new DocstoreStandIn(new File(pArgs[1])).start(8089);
			System.out.println("Document store stand-in on http://localhost:8089, folder " + pArgs[1]);
			lFirst = 2;
		}
		String[] lDrives = Arrays.copyOfRange(pArgs, lFirst, pArgs.length);
		new GraphStandIn(lDrives).start(443);
		System.out.println("Azure AD and Graph stand-in on https://127.0.0.1:443, drives " + Arrays.toString(lDrives));
		Thread.currentThread().join();
	}
}
