/*
 * Holds raw bytes as a Vector of Byte so ksoap2 can serialize them as a KvmSerializable, and
 * converts between that vector and Base64 text with android.util.Base64.
 */
package com.FensaLio.WebServices.ServiceData;

import android.util.Base64;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class VectorByte extends Vector<Byte> implements KvmSerializable {

	public VectorByte(){
	}
	
	
	/**
	 * A null primitive leaves the vector empty; otherwise its text is Base64-decoded and each byte
	 * is appended in order.
	 */
	public VectorByte(SoapPrimitive soapPrimitive){		
		if (soapPrimitive != null){
			String soapString = soapPrimitive.toString();
			
			if (soapString != ""){
				
				byte[] b3 = Base64.decode(soapString, Base64.DEFAULT);							
				for (int i = 0; i < b3.length; i++ ){
					this.add(b3[i]);	
					}
				}
			}
	}


	/**
	 * Copies each byte in order; a null array throws NullPointerException on the length read.
	 */
	public VectorByte(byte[] imgstring){
		for (int i = 0; i < imgstring.length; i++ ){
			this.add(imgstring[i]);
			}
	}

	@Override
	public Object getProperty(int arg0) {
		return this.get(arg0);
	}

	@Override
	public int getPropertyCount() {
		return this.size();
	}

	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {
		// Every element reports the same name and type, so ksoap2 writes each one as a separate
		// byte property.
		arg2.name = "byte";
		arg2.type = Byte.class;
		
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
		
	}

	/**
	 * Unboxes elements in iteration order into an array sized to the current element count.
	 */
	public byte[] toBytes(){
		byte[] byteData = new byte[this.size()];
		
		Iterator<Byte> byteIterator = this.iterator();
		
		int ii = 0;
		
		while (byteIterator.hasNext()){
			byteData[ii] = byteIterator.next();
			ii++;
		}
	
		return byteData;
		
	}
	
	   @Override
	   public String toString()
	   {	   
		// With Base64.DEFAULT the encoder wraps long output into lines, so the text can contain
		// newlines.
		String modReturnString = Base64.encodeToString(this.toBytes(), Base64.DEFAULT);
		
		return modReturnString;
	   }
	
	
}
