/*
 * Gives the data service the same kind of typed call wrappers as Service1, but sends them to its
 * own endpoint and reuses Service1's static call and callAsync instead of building SOAP itself.
 * Sync methods hand Service1.call a failure value whose class picks the parse type. Async methods
 * go through the private async method, which adapts this package's handler interface to Service1's
 * and forwards each callback to eventHandler. Some numeric parameters are Integer rather than int,
 * so null can be passed and is then sent as an xsi:nil element.
 */
package com.FensaLio.WebServices.ServiceData;

import com.FensaLio.WebServices.Service1.Service1;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * SOAP 1.1 client of the ServiceData web service at the URL in the system property
 * connect.service.url (read when the client is made); calls go through Service1.call and
 * Service1.callAsync. A sync method returns the result, or the callers' failure value (null,
 * false) when the call fails. An Async method runs the call on a serial AsyncTask and reports to
 * eventHandler on the main thread: FensaLioStartedRequest, then FensaLioFinished(name without
 * "Async", result) or FensaLioFinishedWithException, then FensaLioEndedRequest.
 */
public class ServiceData {

	/**
	 * Read at the moment each callback fires, not when the call starts, so it must stay set until
	 * FensaLioEndedRequest; replacing it mid-call sends the remaining callbacks to the new
	 * handler.
	 */
	public IFensaLioEvents eventHandler;

	/**
	 * Only the service file name differs from Service1's endpoint, so both clients follow the same
	 * connect.service.url property.
	 */
	private final String url = System.getProperty("connect.service.url", "http://localhost:8765/") + "ServiceData.svc";

	/**
	 * The result text is Base64; null when the call fails or the id is unknown.
	 */
	public VectorByte GetImage(String TokenID, String ImageID) {
		// A null failure value makes the reply parse as String, and null comes back both on error
		// and when the reply has no GetImageResult element.
		String text = (String) Service1.call(url, null, "GetImage", "TokenID ImageID", TokenID, ImageID);
		// The Base64 text is wrapped in a SoapPrimitive named for the result element in the
		// tempuri namespace before it is handed to VectorByte.
		return text == null ? null : new VectorByte(new SoapPrimitive("http://tempuri.org/", "GetImageResult", text));
	}

	/**
	 * Stores an image sent as Base64 text; the result is its new id, which GetImage then serves
	 * ("-1" for an unknown token).
	 */
	public void UploadImageAsync(String TokenID, String ImageData) { async(String.class, "UploadImage", "TokenID ImageData", TokenID, ImageData); }

	/**
	 * null is the only failure signal for these String methods; an empty result element returns ""
	 * instead, since the text content of an empty element is empty.
	 */
	public String GetWFPacket(String TokenID, String ProcessIDEnc, String ProcessRecNumEnc) { return (String) Service1.call(url, null, "GetWFPacket", "TokenID ProcessIDEnc ProcessRecNumEnc", TokenID, ProcessIDEnc, ProcessRecNumEnc); }

	public String PreviewWFPacket(String TokenID, String ProcessIDEnc, String ProcessRecNumEnc) { return (String) Service1.call(url, null, "PreviewWFPacket", "TokenID ProcessIDEnc ProcessRecNumEnc", TokenID, ProcessIDEnc, ProcessRecNumEnc); }

	public String ProcessWFPacket(String TokenID, String WFPacket) { return (String) Service1.call(url, null, "ProcessWFPacket", "TokenID WFPacket", TokenID, WFPacket); }

	/**
	 * FormID is an Integer, so a null id is sent as <FormID xsi:nil="true"/> alongside
	 * FormIDSpecified.
	 */
	public String GetForm(String TokenID, Integer FormID, boolean FormIDSpecified) { return (String) Service1.call(url, null, "GetForm", "TokenID FormID FormIDSpecified", TokenID, FormID, FormIDSpecified); }

	public String GetFormDataRecord(String TokenID, Integer FormID, boolean FormIDSpecified, String FormRecordID) { return (String) Service1.call(url, null, "GetFormDataRecord", "TokenID FormID FormIDSpecified FormRecordID", TokenID, FormID, FormIDSpecified, FormRecordID); }

	public String GetFormDataExtra(String TokenID, Integer FormID, boolean FormIDSpecified, String FormRecordID) { return (String) Service1.call(url, null, "GetFormDataExtra", "TokenID FormID FormIDSpecified FormRecordID", TokenID, FormID, FormIDSpecified, FormRecordID); }

	public String GetBucketDataWithCommitments(String TokenID, String FulfillmentObjGuid) { return (String) Service1.call(url, null, "GetBucketDataWithCommitments", "TokenID FulfillmentObjGuid", TokenID, FulfillmentObjGuid); }

	public void GetBucketAsync(String TokenID, String FulfillmentObjGuid) { async(String.class, "GetBucket", "TokenID FulfillmentObjGuid", TokenID, FulfillmentObjGuid); }

	/**
	 * false covers failure, a missing result and any reply text other than "true", so a false
	 * return alone does not show what the server decided.
	 */
	public boolean AddCommitment(String TokenID, String BucketIDEnc, String Comment, Integer Quantity, boolean QuantitySpecified) { return (Boolean) Service1.call(url, false, "AddCommitment", "TokenID BucketIDEnc Comment Quantity QuantitySpecified", TokenID, BucketIDEnc, Comment, Quantity, QuantitySpecified); }

	/**
	 * The reply is parsed as String and then dropped, and failures are only printed inside
	 * Service1.call, so the caller gets no signal either way.
	 */
	public void DeleteCommitment(String TokenID, String CommitmentIDEnc) { Service1.call(url, null, "DeleteCommitment", "TokenID CommitmentIDEnc", TokenID, CommitmentIDEnc); }

	/**
	 * CartID is a primitive int, so unlike the Integer ids in this class it cannot be sent as nil.
	 */
	public String GetShoppingCart(String TokenID, int CartID, boolean CartIDSpecified) { return (String) Service1.call(url, null, "GetShoppingCart", "TokenID CartID CartIDSpecified", TokenID, CartID, CartIDSpecified); }

	/**
	 * The handler receives an Integer, and reply text that is not a number arrives as
	 * FensaLioFinishedWithException instead.
	 */
	public void ProcessShoppingCartAsync(String TokenID, String CartData) { async(Integer.class, "ProcessShoppingCart", "TokenID CartData", TokenID, CartData); }

	/**
	 * Both Integer arguments may be null and are then sent as nil; the eight names and eight
	 * arguments must stay in the same order.
	 */
	public void UpdateFormDataRecordAsync(String TokenID, String FormRecordID, Integer FormID, boolean FormIDSpecified, Integer FormStatus, boolean FormStatusSpecified, String FormData, String FormDataExtra) { async(String.class, "UpdateFormDataRecord", "TokenID FormRecordID FormID FormIDSpecified FormStatus FormStatusSpecified FormData FormDataExtra", TokenID, FormRecordID, FormID, FormIDSpecified, FormStatus, FormStatusSpecified, FormData, FormDataExtra); }

	public void GetFreshUnroutedByUserIdAndProcessAsync(String TokenID, String ProcessIDEnc) { async(String.class, "GetFreshUnroutedByUserIdAndProcess", "TokenID ProcessIDEnc", TokenID, ProcessIDEnc); }

	public void GetUnroutedByUserIdAndProcessAsync(String TokenID, String ProcessIDEnc) { async(String.class, "GetUnroutedByUserIdAndProcess", "TokenID ProcessIDEnc", TokenID, ProcessIDEnc); }

	public String UpdateToDoStatus(String TokenID, String TrackIDEnc, int Status, boolean StatusSpecified) { return (String) Service1.call(url, null, "UpdateToDoStatus", "TokenID TrackIDEnc Status StatusSpecified", TokenID, TrackIDEnc, Status, StatusSpecified); }

	/**
	 * This form does the network I/O on the calling thread; on Android's main thread that throws
	 * NetworkOnMainThreadException, which call turns into false.
	 */
	public boolean UpdateSentStatus(String TokenID, String TrackIDEnc, int Status, boolean StatusSpecified) { return (Boolean) Service1.call(url, false, "UpdateSentStatus", "TokenID TrackIDEnc Status StatusSpecified", TokenID, TrackIDEnc, Status, StatusSpecified); }
	/**
	 * The handler gets methodName "UpdateSentStatus" and a Boolean, or null when the reply has no
	 * result element.
	 */
	public void UpdateSentStatusAsync(String TokenID, String TrackIDEnc, int Status, boolean StatusSpecified) { async(Boolean.class, "UpdateSentStatus", "TokenID TrackIDEnc Status StatusSpecified", TokenID, TrackIDEnc, Status, StatusSpecified); }

	public void GetToDoByStatusAsync(String TokenID, int Status, boolean StatusSpecified) { async(String.class, "GetToDoByStatus", "TokenID Status StatusSpecified", TokenID, Status, StatusSpecified); }

	public void GetSentByStatusAsync(String TokenID, int Status, boolean StatusSpecified) { async(String.class, "GetSentByStatus", "TokenID Status StatusSpecified", TokenID, Status, StatusSpecified); }

	public void GetCanDoAsync(String TokenID) { async(String.class, "GetCanDo", "TokenID", TokenID); }

	public void GetProfileDataRecordAsync(String TokenID) { async(String.class, "GetProfileDataRecord", "TokenID", TokenID); }

	public void UpdateProfileDataRecordAsync(String TokenID, String ProfileData) { async(Boolean.class, "UpdateProfileDataRecord", "TokenID ProfileData", TokenID, ProfileData); }

	public void GetProfileFormAsync(String TokenID) { async(String.class, "GetProfileForm", "TokenID", TokenID); }

	public void GetNotificationsAsync(String TokenID) { async(String.class, "GetNotifications", "TokenID", TokenID); }

	public void ChangeNotificationStatusAsync(String TokenID, int NotificationID, boolean NotificationIDSpecified, int Status, boolean StatusSpecified) { async(String.class, "ChangeNotificationStatus", "TokenID NotificationID NotificationIDSpecified Status StatusSpecified", TokenID, NotificationID, NotificationIDSpecified, Status, StatusSpecified); }

	public void ClearNewNotificationsAsync(String TokenID) { async(String.class, "ClearNewNotifications", "TokenID", TokenID); }

	/**
	 * Start and Count travel with their own Specified flags, and each flag is sent right after its
	 * value.
	 */
	public void GetBlogAsync(String TokenID, int BlogID, boolean BlogIDSpecified, int Start, boolean StartSpecified, int Count, boolean CountSpecified) { async(String.class, "GetBlog", "TokenID BlogID BlogIDSpecified Start StartSpecified Count CountSpecified", TokenID, BlogID, BlogIDSpecified, Start, StartSpecified, Count, CountSpecified); }

	public void GetBlogAlphaAsync(String TokenID, int BlogID, boolean BlogIDSpecified, int Start, boolean StartSpecified, int Count, boolean CountSpecified) { async(String.class, "GetBlogAlpha", "TokenID BlogID BlogIDSpecified Start StartSpecified Count CountSpecified", TokenID, BlogID, BlogIDSpecified, Start, StartSpecified, Count, CountSpecified); }

	public void GetBlogPostsAsync(String TokenID, String BlogPosts) { async(String.class, "GetBlogPosts", "TokenID BlogPosts", TokenID, BlogPosts); }

	public void GetBlogFeedAsync(String TokenID, int Start, boolean StartSpecified, int Count, boolean CountSpecified) { async(String.class, "GetBlogFeed", "TokenID Start StartSpecified Count CountSpecified", TokenID, Start, StartSpecified, Count, CountSpecified); }

	public void GetBlogPostAsync(String TokenID, int PostID, boolean PostIDSpecified) { async(String.class, "GetBlogPost", "TokenID PostID PostIDSpecified", TokenID, PostID, PostIDSpecified); }

	public void GetPostParentCommentsAsync(String TokenID, int PostID, boolean PostIDSpecified, int Start, boolean StartSpecified, int Count, boolean CountSpecified) { async(String.class, "GetPostParentComments", "TokenID PostID PostIDSpecified Start StartSpecified Count CountSpecified", TokenID, PostID, PostIDSpecified, Start, StartSpecified, Count, CountSpecified); }

	/**
	 * The ten names and ten arguments must line up one to one, since post pairs them by position;
	 * the result reaches FensaLioFinished as an Integer.
	 */
	public void AddPostCommentsAsync(String TokenID, int PostID, boolean PostIDSpecified, int Height, boolean HeightSpecified, int PostType, boolean PostTypeSpecified, String PostContent, String PostTitle, String PostURL) { async(Integer.class, "AddPostComments", "TokenID PostID PostIDSpecified Height HeightSpecified PostType PostTypeSpecified PostContent PostTitle PostURL", TokenID, PostID, PostIDSpecified, Height, HeightSpecified, PostType, PostTypeSpecified, PostContent, PostTitle, PostURL); }

	public void AddBlogPostAsync(String TokenID, int BlogID, boolean BlogIDSpecified, int Height, boolean HeightSpecified, int PostType, boolean PostTypeSpecified, String PostContent, String PostTitle, String PostURL) { async(Integer.class, "AddBlogPost", "TokenID BlogID BlogIDSpecified Height HeightSpecified PostType PostTypeSpecified PostContent PostTitle PostURL", TokenID, BlogID, BlogIDSpecified, Height, HeightSpecified, PostType, PostTypeSpecified, PostContent, PostTitle, PostURL); }

	public void UpdateBlogPostAsync(String TokenID, int PostID, boolean PostIDSpecified, int Height, boolean HeightSpecified, int PostType, boolean PostTypeSpecified, String PostContent, String PostTitle, String PostURL) { async(Boolean.class, "UpdateBlogPost", "TokenID PostID PostIDSpecified Height HeightSpecified PostType PostTypeSpecified PostContent PostTitle PostURL", TokenID, PostID, PostIDSpecified, Height, HeightSpecified, PostType, PostTypeSpecified, PostContent, PostTitle, PostURL); }

	public void DeleteBlogPostAsync(String TokenID, int PostID, boolean PostIDSpecified) { async(Boolean.class, "DeleteBlogPost", "TokenID PostID PostIDSpecified", TokenID, PostID, PostIDSpecified); }

	/**
	 * ImageID is sent as text, while the handler receives the reply as an Integer.
	 */
	public void AddBlogPostImageAsync(String TokenID, int PostID, boolean PostIDSpecified, String ImageID) { async(Integer.class, "AddBlogPostImage", "TokenID PostID PostIDSpecified ImageID", TokenID, PostID, PostIDSpecified, ImageID); }

	public void AddUserToPendingDiscussionForumGroupAsync(String TokenID, String GroupIDEnc, int BlogID, boolean BlogIDSpecified) { async(Boolean.class, "AddUserToPendingDiscussionForumGroup", "TokenID GroupIDEnc BlogID BlogIDSpecified", TokenID, GroupIDEnc, BlogID, BlogIDSpecified); }

	public void GetMyMessageStreamsAsync(String TokenID) { async(String.class, "GetMyMessageStreams", "TokenID", TokenID); }

	public void GetMessageStreamAsync(String TokenID, String ConversationUserIDEnc, int Start, boolean StartSpecified, int Count, boolean CountSpecified) { async(String.class, "GetMessageStream", "TokenID ConversationUserIDEnc Start StartSpecified Count CountSpecified", TokenID, ConversationUserIDEnc, Start, StartSpecified, Count, CountSpecified); }

	public void GetUnreadMessageStreamAsync(String TokenID, String ConversationUserIDEnc) { async(String.class, "GetUnreadMessageStream", "TokenID ConversationUserIDEnc", TokenID, ConversationUserIDEnc); }

	/**
	 * MessageType is an int, so it is always sent with a value; the handler receives a Boolean.
	 */
	public void AddMessageAsync(String TokenID, String ToUserIDEnc, int MessageType, boolean MessageTypeSpecified, String MessageBody, String MessageData) { async(Boolean.class, "AddMessage", "TokenID ToUserIDEnc MessageType MessageTypeSpecified MessageBody MessageData", TokenID, ToUserIDEnc, MessageType, MessageTypeSpecified, MessageBody, MessageData); }

	// Runs the call through Service1.callAsync, which reports to a Service1 handler; this one passes
	// each callback on to eventHandler.
	private void async(Class<?> type, String method, String names, Object... args) {
		// A new adapter is made per call, and Service1.callAsync drives it from onPreExecute and
		// onPostExecute, so every method of that interface must be implemented here.
		Service1.callAsync(url, new com.FensaLio.WebServices.Service1.IFensaLioEvents() {
			public void FensaLioStartedRequest() { eventHandler.FensaLioStartedRequest(); }
			// methodName is the operation name passed to async, such as "UploadImage", not the
			// name of the Java method.
			public void FensaLioFinished(String methodName, Object Data) { eventHandler.FensaLioFinished(methodName, Data); }
			public void FensaLioEndedRequest() { eventHandler.FensaLioEndedRequest(); }
			public void FensaLioFinishedWithException(Exception ex) { eventHandler.FensaLioFinishedWithException(ex); }
		}, type, method, names, args);
	}
}
