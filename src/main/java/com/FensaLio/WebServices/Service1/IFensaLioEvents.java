/*
 * Four callback methods for an event handler; AdminMessageUserPickerViewController implements this
 * and handles replies in FensaLioFinished by method name.
 */
package com.FensaLio.WebServices.Service1;

public interface IFensaLioEvents
{
	public void FensaLioStartedRequest();
	public void FensaLioFinished(String methodName, Object Data);
	public void FensaLioEndedRequest();
	public void FensaLioFinishedWithException(Exception ex);
}
