/*
 * Stand-in for the maker's sync service, the SOAP 1.1 web service at Funcs.URL that sign_up (RegisterUser) and
 * uploadentries (DeleteItems, SyncData, UpdateEntry, GetEntry, CheckMediaFiles, UploadImage, DownloadImage) call.
 * The real service can't be had, so this small one runs on this machine (127.0.0.1) and keeps, in memory and per
 * user: the account (login, password, e-mail), entries with their extra rows, categories, tags, deleted items and
 * images. Every answer is worked out from the request and the store.
 *
 * Answers have the shape the org.ksoap2 replacement reads: <MethodResponse><MethodResult>Resultcode, Resultmessage,
 * then the method's fields and lists</MethodResult></MethodResponse>, in the request's namespace. Resultcode is "1"
 * on success and "-1" with a message on failure; a wrong login or password is "Invalid username or password".
 * A request that can't be read is answered with a soap:Fault (HTTP 500).
 *
 * Use: SyncService service = SyncService.start(0); System.setProperty("diary.sync.url", service.url()); ... stop().
 */
package app.diary.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SyncService {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String INVALID_LOGIN = "Invalid username or password";

	/** One account and everything synced to it. */
	private static class User {
		String login, password, mail;
		/** guid → entry */
		final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
		/** guid → name */
		final Map<String, String> categories = new LinkedHashMap<String, String>();
		final Map<String, String> tags = new LinkedHashMap<String, String>();
		/** guid of a deleted entry, category or tag → its Item_type */
		final Map<String, String> deleted = new LinkedHashMap<String, String>();
		/** entry guid + "/" + image name → image bytes */
		final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	}

	private static class Entry {
		String guid, title, text, category;
		long date, updTime;
		/** the extra rows: {Type, Value} */
		final List<String[]> adds = new ArrayList<String[]>();

		int mediaCount() {
			int count = 0;
			for (String[] add : adds) {
				if (add[0].equals("photo")) {
					count++;
				}
			}
			return count;
		}
	}

	private final HttpServer server;
	private final Map<String, User> users = new LinkedHashMap<String, User>();

	private SyncService(HttpServer server) {
		this.server = server;
	}

	/** Starts the service on 127.0.0.1; port 0 takes any free port. */
	public static SyncService start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		final SyncService service = new SyncService(server);
		server.createContext("/", exchange -> service.handle(exchange));
		server.start();
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address for System property "diary.sync.url". */
	public String url() {
		return "http://127.0.0.1:" + port() + "/DiaryService.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	/** Titles of the user's entries (empty when there is no such user). */
	public synchronized List<String> entryTitles(String login) {
		List<String> titles = new ArrayList<String>();
		User user = users.get(login);
		if (user != null) {
			for (Entry entry : user.entries.values()) {
				titles.add(entry.title);
			}
		}
		return titles;
	}

	public synchronized List<String> categories(String login) {
		User user = users.get(login);
		return user == null ? new ArrayList<String>() : new ArrayList<String>(user.categories.values());
	}

	public synchronized List<String> tags(String login) {
		User user = users.get(login);
		return user == null ? new ArrayList<String>() : new ArrayList<String>(user.tags.values());
	}

	/** Names of the user's stored images. */
	public synchronized List<String> imageNames(String login) {
		List<String> names = new ArrayList<String>();
		User user = users.get(login);
		if (user != null) {
			for (String key : user.images.keySet()) {
				names.add(key.substring(key.indexOf('/') + 1));
			}
		}
		return names;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String xml;
		try {
			InputStream in = exchange.getRequestBody();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// the fault answers a request that can't be read; nothing is printed
			builder.setErrorHandler(new DefaultHandler());
			Element envelope = builder.parse(in).getDocumentElement();
			Element request = child(child(envelope, "Body"), null);
			String method = request.getLocalName();
			String namespace = request.getNamespaceURI() == null ? "" : request.getNamespaceURI();
			String result;
			synchronized (this) {
				result = answer(method, request);
			}
			xml = "<" + method + "Response xmlns=\"" + escape(namespace) + "\"><" + method + "Result>" + result
					+ "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			xml = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\" xmlns:xsi=\"" + XSI + "\"><soap:Body>" + xml + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The content of the method's Result element. */
	private String answer(String method, Element request) {
		if (method.equals("RegisterUser")) {
			return RegisterUser(request);
		}
		User user = users.get(text(request, "user_login"));
		if (user == null || !user.password.equals(text(request, "user_password"))) {
			return result("-1", INVALID_LOGIN);
		}
		if (method.equals("SyncData")) {
			return SyncData(user, request);
		} else if (method.equals("DeleteItems")) {
			return DeleteItems(user, request);
		} else if (method.equals("UpdateEntry")) {
			return UpdateEntry(user, request);
		} else if (method.equals("GetEntry")) {
			return GetEntry(user, request);
		} else if (method.equals("CheckMediaFiles")) {
			return CheckMediaFiles(user, request);
		} else if (method.equals("UploadImage")) {
			return UploadImage(user, request);
		} else if (method.equals("DownloadImage")) {
			return DownloadImage(user, request);
		}
		throw new IllegalArgumentException("Server did not recognize the method " + method);
	}

	private String RegisterUser(Element request) {
		String login = text(request, "user_name");
		String password = text(request, "user_password");
		if (login.length() == 0 || password.length() == 0) {
			return result("-1", "User name and password are required");
		}
		if (users.containsKey(login)) {
			return result("-1", "The user name " + login + " is already taken");
		}
		User user = new User();
		user.login = login;
		user.password = password;
		user.mail = text(request, "user_mail");
		users.put(login, user);
		return result("1", "User registered");
	}

	/**
	 * Entries: one deleted here is deleted on the device; one the device lacks or holds older is downloaded; one the
	 * service lacks or holds older is uploaded; with equal update times a differing media count moves the entry
	 * toward the side with fewer. Categories and tags are matched by name: a name the service holds under another
	 * guid is re-GUIDed on the device, a deleted guid is deleted on the device, a new one is kept here, and those the
	 * device lacks are sent down.
	 */
	private String SyncData(User user, Element request) {
		StringBuilder upload = new StringBuilder(), download = new StringBuilder(), deleteEntry = new StringBuilder();
		Set<String> deviceGuids = new HashSet<String>();
		for (Element device : children(child(request, "device_entries"), "entry_update_time")) {
			String guid = text(device, "Guid");
			if (guid.length() == 0) {
				continue;
			}
			deviceGuids.add(guid);
			long updTime = Long.parseLong(text(device, "Update_Time"));
			int mediaCount = Integer.parseInt(text(device, "MediaCount"));
			Entry entry = user.entries.get(guid);
			if (user.deleted.containsKey(guid)) {
				leaf(deleteEntry, "string", guid);
			} else if (entry == null || updTime > entry.updTime || (updTime == entry.updTime && mediaCount > entry.mediaCount())) {
				leaf(upload, "string", guid);
			} else if (updTime < entry.updTime || mediaCount < entry.mediaCount()) {
				leaf(download, "string", guid);
			}
		}
		for (String guid : user.entries.keySet()) {
			if (!deviceGuids.contains(guid)) {
				leaf(download, "string", guid);
			}
		}

		StringBuilder[] categories = syncNames(user.categories, user.deleted, children(child(request, "device_categories"), "category"), "Category");
		StringBuilder[] tags = syncNames(user.tags, user.deleted, children(child(request, "device_tags"), "tag"), "Tag");

		return result("1", "OK")
				+ list("Upload_to_server", upload) + list("Download_from_server", download)
				+ list("Download_categories", categories[0]) + list("Download_tags", tags[0])
				+ list("Update_categories", categories[1]) + list("Update_tags", tags[1])
				+ list("Delete_entry", deleteEntry)
				+ list("Delete_category", categories[2]) + list("Delete_tag", tags[2]);
	}

	/** Categories or tags (kind "Category" or "Tag"): returns the items to download, to re-GUID and to delete. */
	private static StringBuilder[] syncNames(Map<String, String> held, Map<String, String> deleted, List<Element> device, String kind) {
		StringBuilder download = new StringBuilder(), update = new StringBuilder(), delete = new StringBuilder();
		Set<String> deviceNames = new HashSet<String>();
		for (Element item : device) {
			String name = text(item, kind + "_name");
			String guid = text(item, kind + "_guid");
			deviceNames.add(name);
			String heldGuid = guidOf(held, name);
			if (heldGuid != null) {
				if (!heldGuid.equals(guid)) {
					item(update, kind, name, heldGuid);
				}
			} else if (deleted.containsKey(guid)) {
				item(delete, kind, name, guid);
			} else {
				if (guid.length() == 0) {
					guid = UUID.randomUUID().toString();
					item(update, kind, name, guid);
				}
				held.put(guid, name);
			}
		}
		for (Map.Entry<String, String> one : held.entrySet()) {
			if (!deviceNames.contains(one.getValue())) {
				item(download, kind, one.getValue(), one.getKey());
			}
		}
		return new StringBuilder[] {download, update, delete};
	}

	private static String guidOf(Map<String, String> held, String name) {
		for (Map.Entry<String, String> one : held.entrySet()) {
			if (one.getValue().equals(name)) {
				return one.getKey();
			}
		}
		return null;
	}

	/** Each item's value is the guid of an entry, category or tag deleted on the device. */
	private String DeleteItems(User user, Element request) {
		for (Element item : children(child(request, "deleted_items"), "deleted_item")) {
			String guid = text(item, "Item_value");
			user.deleted.put(guid, text(item, "Item_type"));
			user.entries.remove(guid);
			user.categories.remove(guid);
			String tag = user.tags.remove(guid);
			Iterator<String> images = user.images.keySet().iterator();
			while (images.hasNext()) {
				if (images.next().startsWith(guid + "/")) {
					images.remove();
				}
			}
			// as the devices do on Delete_tag, entries lose their rows of that tag
			if (tag != null) {
				for (Entry entry : user.entries.values()) {
					Iterator<String[]> adds = entry.adds.iterator();
					while (adds.hasNext()) {
						String[] add = adds.next();
						if (add[0].equals("Tag") && add[1].equals(tag)) {
							adds.remove();
						}
					}
				}
			}
		}
		return result("1", "OK");
	}

	private String UpdateEntry(User user, Element request) {
		Entry entry = new Entry();
		entry.guid = text(request, "entry_guid");
		entry.date = Long.parseLong(text(request, "date"));
		entry.title = text(request, "note_title");
		entry.text = text(request, "note_text");
		entry.category = text(request, "category");
		entry.updTime = Long.parseLong(text(request, "upd_time"));
		for (Element add : children(child(request, "add_entries"), "add_entry")) {
			entry.adds.add(new String[] {text(add, "Type"), text(add, "Value")});
		}
		user.entries.put(entry.guid, entry);
		return result("1", "OK");
	}

	private String GetEntry(User user, Element request) {
		Entry entry = user.entries.get(text(request, "entry_guid"));
		if (entry == null) {
			return result("-1", "Entry not found");
		}
		StringBuilder adds = new StringBuilder();
		for (String[] add : entry.adds) {
			adds.append("<Add_Entry>");
			leaf(adds, "Entry_Guid", entry.guid);
			leaf(adds, "Type", add[0]);
			leaf(adds, "Value", add[1]);
			adds.append("</Add_Entry>");
		}
		StringBuilder xml = new StringBuilder();
		leaf(xml, "Entry_Guid", entry.guid);
		leaf(xml, "Date", String.valueOf(entry.date));
		leaf(xml, "Note_title", entry.title);
		leaf(xml, "Note_text", entry.text);
		leaf(xml, "Category", entry.category);
		leaf(xml, "Upd_Time", String.valueOf(entry.updTime));
		xml.append(list("Add_Entries", adds));
		return result("1", "OK") + list("Entry", xml);
	}

	/** Answers the files of the request that the service does not hold yet, as sent. */
	private String CheckMediaFiles(User user, Element request) {
		StringBuilder files = new StringBuilder();
		for (Element file : children(child(request, "media_files"), "media_file")) {
			String guid = text(file, "EntryGuid");
			String name = text(file, "MediafileName");
			if (!user.images.containsKey(guid + "/" + imageName(name))) {
				files.append("<media_file>");
				leaf(files, "EntryGuid", guid);
				leaf(files, "MediafileName", name);
				files.append("</media_file>");
			}
		}
		return result("1", "OK") + list("MediaFiles", files);
	}

	private String UploadImage(User user, Element request) {
		byte[] image = Base64.getMimeDecoder().decode(text(request, "image_source"));
		user.images.put(text(request, "entry_guid") + "/" + text(request, "image_name"), image);
		return result("1", "OK");
	}

	private String DownloadImage(User user, Element request) {
		byte[] image = user.images.get(text(request, "entry_guid") + "/" + text(request, "image_name"));
		if (image == null) {
			return result("-1", "Image not found");
		}
		StringBuilder xml = new StringBuilder();
		leaf(xml, "Image", Base64.getMimeEncoder().encodeToString(image));
		return result("1", "OK") + xml;
	}

	/** The name an image is stored under, as the client makes it from a photo path. */
	private static String imageName(String path) {
		return path.substring(path.lastIndexOf('/') + 1).replace("%20", " ");
	}

	private static String result(String code, String message) {
		StringBuilder xml = new StringBuilder();
		leaf(xml, "Resultcode", code);
		leaf(xml, "Resultmessage", message);
		return xml.toString();
	}

	private static String list(String name, StringBuilder items) {
		return "<" + name + ">" + items + "</" + name + ">";
	}

	private static void item(StringBuilder xml, String kind, String name, String guid) {
		xml.append("<").append(kind).append(">");
		leaf(xml, kind + "_name", name);
		leaf(xml, kind + "_guid", guid);
		xml.append("</").append(kind).append(">");
	}

	private static void leaf(StringBuilder xml, String name, String value) {
		xml.append("<").append(name).append(">").append(escape(value)).append("</").append(name).append(">");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The text of the first child element of that name; "" when it is missing or nil. */
	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? "" : element.getTextContent();
	}

	/** The first child element, of that local name if one is given. */
	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getLocalName()))) {
					found.add((Element) node);
				}
			}
		}
		return found;
	}
}
