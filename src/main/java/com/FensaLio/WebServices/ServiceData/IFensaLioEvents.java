/*
 * The same four callbacks as the Service1 interface, declared again in the ServiceData package;
 * the picker activity implements both.
 */
package com.FensaLio.WebServices.ServiceData;

public interface IFensaLioEvents
{
	public void FensaLioStartedRequest();
	public void FensaLioFinished(String methodName, Object Data);
	public void FensaLioEndedRequest();
	public void FensaLioFinishedWithException(Exception ex);
}
