/*
 * Command-line launcher that runs one service through ServiceExecutor.execute, taking server,
 * user, password, package and service from the first five arguments and optional input pairs from
 * a sixth.
 */
package com.wm.cis.utils;

import com.wm.app.b2b.client.ServiceException;
import com.wm.is.utils.ServiceExecutor;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class ISServiceExecutorClass {
	public static void main(String[] args) throws ServiceException, IOException {
		String server = args[0];
		String username = args[1];
		String password = args[2];
		String packageName = args[3];
		String serviceName = args[4];
		
		// Without a sixth argument the input table passed on is null.
		Hashtable argsTable = null;
		if(args.length > 5) {
			String arguments = args[5];
			argsTable = parseArguments(arguments);
		}
		
		ServiceExecutor.execute(server, username, password, packageName, serviceName, argsTable, null);
	}

	private static Hashtable parseArguments(String arguments) {
		Hashtable ht = new Hashtable();
		// Pairs look like key:=value joined by ||, trimmed, so "a := 1 || b:=2" gives a=1 and b=2;
		// a repeated key keeps its last value.
		String[] args = StringUtils.splitByWholeSeparator(arguments,"||");
		for (int i = 0; i < args.length; i++) {
			String[] values = StringUtils.splitByWholeSeparator(args[i].trim(),":=");
			ht.put(values[0].trim(), values[1].trim());
		}
		return ht;
	}
}
