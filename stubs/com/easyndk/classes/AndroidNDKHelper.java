/*
 * Small working replacement for the EasyNDK bridge between the native game and Java. The native
 * side delivers a message through ReceiveMessageWithParameters, which calls the receiver's public
 * method of that name on the main thread; SendMessageWithParameters hands a message to the native
 * side, which here prints it as one line "name json".
 */
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class AndroidNDKHelper {

	private static Object receiver;

	public static void SetNDKReciever(Object reciever) {
		receiver = reciever;
	}

	public static void ReceiveMessageWithParameters(final String name, final JSONObject prms) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					receiver.getClass().getMethod(name, JSONObject.class).invoke(receiver, prms);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("no selector " + name, e);
				}
			}
		});
	}

	public static void SendMessageWithParameters(String name, JSONObject prms) {
		System.out.println(name + " " + prms);
	}
}
