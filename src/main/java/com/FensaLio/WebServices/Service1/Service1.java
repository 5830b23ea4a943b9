/*
 * Wraps each operation of one SOAP service in a typed Java method that names its operation and
 * argument elements in one space-separated string. Sync methods go through call, which turns any
 * exception or missing result into the failure value passed in and picks the parse type from that
 * value's class. Async methods go through callAsync, which posts on a background thread and hands
 * the outcome to an IFensaLioEvents handler. Both end in post, which builds the envelope, sends it
 * over HttpURLConnection and reads the first <method>Result element. Calls share no state beyond
 * the url string.
 */
package com.FensaLio.WebServices.Service1;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * SOAP 1.1 client of the Service1 web service at the URL in the system property
 * connect.service.url (read when the client is made). A sync method returns the result, or the
 * callers' failure value (null, -1, false) when the call fails. An Async method runs the call on a
 * serial AsyncTask and reports to eventHandler on the main thread: FensaLioStartedRequest, then
 * FensaLioFinished(name without "Async", result) or FensaLioFinishedWithException, then
 * FensaLioEndedRequest.
 */
public class Service1 {

	/**
	 * Must be set before any Async method runs, because callAsync uses the handler with no null
	 * check, starting with FensaLioStartedRequest.
	 */
	public IFensaLioEvents eventHandler;

	/**
	 * Built once per instance, so changing the property later affects only clients made
	 * afterwards; with the property unset, calls go to the local default plus Service1.svc.
	 */
	private final String url = System.getProperty("connect.service.url", "http://localhost:8765/") + "Service1.svc";

	public String GetUserOrgBlogs(String TokenID) { return (String) call(url, null, "GetUserOrgBlogs", "TokenID", TokenID); }
	public void GetUserOrgBlogsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetUserOrgBlogs", "TokenID", TokenID); }

	/**
	 * Passing -1 as the failure value makes call parse the reply as Integer, so a reply of 42
	 * returns 42, while any failure or a reply without a result returns -1.
	 */
	public int GetUserOrg(String TokenID) { return (Integer) call(url, -1, "GetUserOrg", "TokenID", TokenID); }
	public void GetUserOrgAsync(String TokenID) { callAsync(url, eventHandler, Integer.class, "GetUserOrg", "TokenID", TokenID); }

	/**
	 * Each Specified flag is sent as its own element right after its value, so GetOrgConfig(7,
	 * true) posts <OrgID>7</OrgID><OrgIDSpecified>true</OrgIDSpecified>.
	 */
	public String GetOrgConfig(int OrgID, boolean OrgIDSpecified) { return (String) call(url, null, "GetOrgConfig", "OrgID OrgIDSpecified", OrgID, OrgIDSpecified); }
	public void GetOrgConfigAsync(int OrgID, boolean OrgIDSpecified) { callAsync(url, eventHandler, String.class, "GetOrgConfig", "OrgID OrgIDSpecified", OrgID, OrgIDSpecified); }

	public String GetUserIDEnc(String TokenID) { return (String) call(url, null, "GetUserIDEnc", "TokenID", TokenID); }
	public void GetUserIDEncAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetUserIDEnc", "TokenID", TokenID); }

	public String GetUser(String TokenID, String UserIDEnc) { return (String) call(url, null, "GetUser", "TokenID UserIDEnc", TokenID, UserIDEnc); }
	public void GetUserAsync(String TokenID, String UserIDEnc) { callAsync(url, eventHandler, String.class, "GetUser", "TokenID UserIDEnc", TokenID, UserIDEnc); }

	public void AuthenticateUserAsync(String UserName, String Password) { callAsync(url, eventHandler, String.class, "AuthenticateUser", "UserName Password", UserName, Password); }

	/**
	 * Boolean.class makes the handler receive a Boolean, or null when the reply has no result
	 * element.
	 */
	public void RequestPasswordWithEmailAsync(String Email, int OrgID, boolean OrgIDSpecified) { callAsync(url, eventHandler, Boolean.class, "RequestPasswordWithEmail", "Email OrgID OrgIDSpecified", Email, OrgID, OrgIDSpecified); }

	public void OpenRegistrationAsync(String Email, int OrgID, boolean OrgIDSpecified, String LastName, String FirstName, String MidInitial) { callAsync(url, eventHandler, String.class, "OpenRegistration", "Email OrgID OrgIDSpecified LastName FirstName MidInitial", Email, OrgID, OrgIDSpecified, LastName, FirstName, MidInitial); }

	public String GetOrgFeatures(String TokenID) { return (String) call(url, null, "GetOrgFeatures", "TokenID", TokenID); }

	public void GetPublicUserBlogsAsync(String TokenID, String FSGDefined) { callAsync(url, eventHandler, String.class, "GetPublicUserBlogs", "TokenID FSGDefined", TokenID, FSGDefined); }

	public void AuditOpenBlogPostAsync(String TokenID, int PostID, boolean PostIDSpecified) { callAsync(url, eventHandler, String.class, "AuditOpenBlogPost", "TokenID PostID PostIDSpecified", TokenID, PostID, PostIDSpecified); }

	public void IsUserAdminAsync(String TokenID) { callAsync(url, eventHandler, Boolean.class, "IsUserAdmin", "TokenID", TokenID); }

	public void GetMyGroupsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetMyGroups", "TokenID", TokenID); }

	public void GetUserDiscussionForumsBlogsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetUserDiscussionForumsBlogs", "TokenID", TokenID); }

	public void RemoveMeFromOpenGroupAsync(String TokenID, String GroupIDEnc) { callAsync(url, eventHandler, Boolean.class, "RemoveMeFromOpenGroup", "TokenID GroupIDEnc", TokenID, GroupIDEnc); }

	public void GetOpenGroupsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetOpenGroups", "TokenID", TokenID); }

	public void AddMeToOpenGroupAsync(String TokenID, String GroupIDEnc) { callAsync(url, eventHandler, Boolean.class, "AddMeToOpenGroup", "TokenID GroupIDEnc", TokenID, GroupIDEnc); }

	public void GetUserPrefsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetUserPrefs", "TokenID", TokenID); }

	public void UpdateUserPrefsAsync(String TokenID, String UserPrefs) { callAsync(url, eventHandler, Boolean.class, "UpdateUserPrefs", "TokenID UserPrefs", TokenID, UserPrefs); }

	public void RemoveDiscussionForumJoinedUserAsync(String TokenID, int BlogID, boolean BlogIDSpecified, String GroupIDEnc, String UserIDEnc) { callAsync(url, eventHandler, Boolean.class, "RemoveDiscussionForumJoinedUser", "TokenID BlogID BlogIDSpecified GroupIDEnc UserIDEnc", TokenID, BlogID, BlogIDSpecified, GroupIDEnc, UserIDEnc); }

	public void ApproveDiscussionForumPendingUserAsync(String TokenID, int BlogID, boolean BlogIDSpecified, String GroupIDEnc, String UserIDEnc) { callAsync(url, eventHandler, Boolean.class, "ApproveDiscussionForumPendingUser", "TokenID BlogID BlogIDSpecified GroupIDEnc UserIDEnc", TokenID, BlogID, BlogIDSpecified, GroupIDEnc, UserIDEnc); }

	public void GetModeratorDiscussionForumGroupUsersPendingAsync(String TokenID, int BlogID, boolean BlogIDSpecified) { callAsync(url, eventHandler, String.class, "GetModeratorDiscussionForumGroupUsersPending", "TokenID BlogID BlogIDSpecified", TokenID, BlogID, BlogIDSpecified); }

	public void GetModeratorDiscussionForumGroupUsersMembersAsync(String TokenID, int BlogID, boolean BlogIDSpecified) { callAsync(url, eventHandler, String.class, "GetModeratorDiscussionForumGroupUsersMembers", "TokenID BlogID BlogIDSpecified", TokenID, BlogID, BlogIDSpecified); }

	public void GetGroupUsersAsync(String TokenID, String GroupIDEnc) { callAsync(url, eventHandler, String.class, "GetGroupUsers", "TokenID GroupIDEnc", TokenID, GroupIDEnc); }

	public void GetAdminMessageUsersAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetAdminMessageUsers", "TokenID", TokenID); }

	public void GetOrgGroupsAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetOrgGroups", "TokenID", TokenID); }

	public void GetFoldersByUserAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetFoldersByUser", "TokenID", TokenID); }

	public void GetFoldersByAdminAsync(String TokenID) { callAsync(url, eventHandler, String.class, "GetFoldersByAdmin", "TokenID", TokenID); }

	public void GetSmallProcessesByDivAsync(String TokenID, int FolderID, boolean FolderIDSpecified, int Div, boolean DivSpecified, int Size, boolean SizeSpecified) { callAsync(url, eventHandler, String.class, "GetSmallProcessesByDiv", "TokenID FolderID FolderIDSpecified Div DivSpecified Size SizeSpecified", TokenID, FolderID, FolderIDSpecified, Div, DivSpecified, Size, SizeSpecified); }

	/**
	 * Posts one call to the service at url and returns its result, read as the type of failure
	 * (String when failure is null); returns failure when the call fails or holds no result.
	 * ServiceData's sync methods call through this too.
	 */
	public static Object call(String url, Object failure, String method, String names, Object... args) {
		try {
			// The parse type follows the failure value: null means String, -1 means Integer and
			// false means Boolean; post reads any class other than Integer and Boolean as plain
			// text.
			Object result = post(url, failure == null ? String.class : failure.getClass(), method, names, args);
			// A reply with no result element gives null from post, which is replaced by failure
			// here, so the caller cannot tell it apart from an error.
			return result != null ? result : failure;
		} catch (Exception e) {
			// Failures, including a SOAP fault, a non-numeric Integer reply or a network error,
			// are printed and swallowed rather than thrown.
			e.printStackTrace();
			return failure;
		}
	}

	/**
	 * Runs one call on a serial AsyncTask and reports to handler on the main thread, with the result
	 * read as type. ServiceData's Async methods call through this too.
	 */
	public static void callAsync(final String url, final IFensaLioEvents handler, final Class<?> type, final String method, final String names, final Object... args) {
		new AsyncTask<Void, Void, Object>() {
			Exception error;

			@Override
			protected void onPreExecute() {
				// callAsync must be called on the main thread, because AsyncTask runs this on the
				// thread that calls execute and requires that thread to be the main one.
				handler.FensaLioStartedRequest();
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					// Exceptions are caught here instead of escaping the worker, and the stored
					// error is what onPostExecute later checks.
					return post(url, type, method, names, args);
				} catch (Exception e) {
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// error takes precedence, and when it is set the result, which is then null, is
				// never reported.
				if (error != null) {
					handler.FensaLioFinishedWithException(error);
				} else {
					// result may be null when the reply held no result element, so handlers must
					// allow for that.
					handler.FensaLioFinished(method, result);
				}
				// Sent after either outcome, so each FensaLioStartedRequest is paired with exactly
				// one FensaLioEndedRequest.
				handler.FensaLioEndedRequest();
			}
		}.execute();
	}

	/**
	 * Posts the SOAP 1.1 envelope (args as child elements named by names, in order) and returns the
	 * result text read as type (String, Integer or Boolean), or null when the reply holds no result.
	 * A SOAP fault or an I/O failure throws.
	 */
	private static Object post(String url, Class<?> type, String method, String names, Object... args) throws Exception {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body><" + method + " xmlns=\"http://tempuri.org/\">");
		// names must hold at least as many space-separated words as there are args, because word i
		// names args[i]; "TokenID UserIDEnc" with two args yields <TokenID> and then <UserIDEnc>.
		String[] name = names.split(" ");
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				// A null argument becomes an empty element marked xsi:nil rather than being left
				// out.
				body.append("<" + name[i] + " xsi:nil=\"true\"/>");
			} else {
				// Only &, < and > are escaped, which is enough for element text; non-string
				// arguments go through String.valueOf, so true becomes "true" and 7 becomes "7".
				body.append("<" + name[i] + ">" + String.valueOf(args[i]).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name[i] + ">");
			}
		}
		body.append("</" + method + "></soap:Body></soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 routes on this quoted header, which must match the element name written into
		// the body.
		connection.setRequestProperty("SOAPAction", "\"http://tempuri.org/" + method + "\"");
		OutputStream out = connection.getOutputStream();
		// The body is sent as UTF-8 to match both the XML declaration and the Content-Type
		// charset.
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		// Reading the status sends the request and waits for the reply before anything is parsed.
		int status = connection.getResponseCode();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS below, because a parser that is not namespace-aware
		// would not match elements by local name under the "*" wildcard.
		factory.setNamespaceAware(true);
		// Non-200 replies are read from the error stream, where a SOAP 1.1 server puts its fault
		// envelope.
		Document reply = factory.newDocumentBuilder().parse(status == 200 ? connection.getInputStream() : connection.getErrorStream());
		if (status != 200) {
			NodeList fault = reply.getElementsByTagNameNS("*", "faultstring");
			// The fault text becomes the exception message; with no faultstring the message is
			// just the status, such as "HTTP 500".
			throw new Exception(fault.getLength() > 0 ? fault.item(0).getTextContent() : "HTTP " + status);
		}
		// The wildcard namespace finds the result element whatever prefix or namespace the server
		// uses, and only the first match is read.
		NodeList result = reply.getElementsByTagNameNS("*", method + "Result");
		if (result.getLength() == 0) {
			return null;
		}
		String text = result.item(0).getTextContent();
		if (type == Integer.class) {
			// Whitespace around the number is trimmed; text such as "abc" throws
			// NumberFormatException, which call turns into the failure value and callAsync reports
			// as an exception.
			return Integer.valueOf(text.trim());
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes" read as
		// false; any other type gets the raw text.
		return type == Boolean.class ? Boolean.valueOf(text.trim()) : text;
	}
}
