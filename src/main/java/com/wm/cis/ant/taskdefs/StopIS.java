package com.wm.cis.ant.taskdefs;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * @exclude <br>
 * <br>
 * Sample java client program to kill an existing IS server.
 */
public class StopIS {
	public static final String TASK_NAME = "stopIS";

	/**
	 * Needs the server address as args[0]. It calls the shutdown service in wm.server.admin with
	 * option force and prints the returned message.
	 */
	public static void main(String[] args) throws ServiceException {

		// Default login name and password for the connected server
		// Note: you should not hardcode your login id and password in the
		// application
		String user = "Administrator";
		String pwd = "manage";
		String packageStr = "wm.server.admin"; // name of the folder
		String service = "shutdown"; // name of the service
		String serveraddress = args[0];
		System.out.println("Stopping IS running at " + serveraddress);
		IData result = null; // hold result of service

		// create input to service
		IData inputDocument = IDataFactory.create();
		IDataCursor inputCursor = inputDocument.getCursor();

		// The input is left empty here; executeService adds the force option to it.
		inputCursor.destroy();

		// call the service by sending serveraddress, userid,
		// password, package, service and inputIData to
		// executeService

		result = executeService(serveraddress // address of the running server
				, user // login id to connect with
				, pwd // password to connect with
				, packageStr // name of the folder where service is
				// located
				, service // name of the service
				, inputDocument); // service input

		// get result from service

		IDataCursor resultCursor = result.getCursor();
		System.out.println("Waiting to End");
		String message = IDataUtil.getString(resultCursor, "message");
		System.out.println(message);

	}

	/**
	 * This method will call the service
	 * 
	 * @param server
	 *            java.lang.String Server address of running integration server.
	 * @param user
	 *            java.lang.String login id
	 * @param pwd
	 *            java.lang.String password
	 * @param packageStr
	 *            java.lang.String folder of the service
	 * @param service
	 *            java.lang.String name of the service
	 * @param inputDocument
	 *            com.wm.data.IData service input
	 * @return com.wm.data.IData
	 */

	private static IData executeService(String server, String user, String pwd,
			String packageStr, String service, IData inputDocument)
			throws ServiceException {

		IData outputDocument = null;

		Context context = new Context();
		context.connect(server, user, pwd);
		IDataCursor idc = inputDocument.getCursor();
		// Added to every input passed in, so every call through this method is a forced shutdown.
		IDataUtil.put(idc, "option", "force");
		idc.destroy();

		try {
			outputDocument = context.invoke(packageStr, service,
					inputDocument);
		} finally {
			context.disconnect();
		}

		idc = outputDocument.getCursor();
		idc.destroy();

		return outputDocument;

	}

}
