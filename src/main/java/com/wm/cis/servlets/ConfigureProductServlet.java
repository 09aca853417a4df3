/*
 * Shows and saves a product's user configuration file under LOCAL_TASK_HOME:
 * user_<product>.properties, or user_<product>.xml when that does not exist. "display" forwards
 * the file's lines to productProperties.jsp. "save" overwrites the file with the "properties"
 * parameter and forwards to saveSuccessful.jsp. POST requests go through doGet.
 */
package com.wm.cis.servlets;

import com.wm.cis.constants.CISConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigureProductServlet extends HttpServlet{
	
	private Log log = LogFactory.getLog(getClass());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String action = request.getParameter("action");
		String productName = request.getParameter("productName");
		// An action other than display or save writes nothing to the response.
		if(action.equalsIgnoreCase("display"))
			displayProductProperties(productName, request, response);
		else if(action.equalsIgnoreCase("save"))
			saveProductProperties(productName, request, response);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
	
	
	private void saveProductProperties(String productName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String newProperties = request.getParameter("properties");
		log.info("properties are = " + newProperties);
		
		File f = getProductFile(productName, ".properties");
		// The .xml file is chosen even when it is missing too; reading it then fails in display,
		// while save creates it.
		if(!f.exists())
			f = getProductFile(productName, ".xml");
		
		// The whole file content is replaced by the submitted text.
		FileUtils.writeStringToFile(f, newProperties);
		RequestDispatcher view = request
				.getRequestDispatcher("/webapp/saveSuccessful.jsp");
		try {
			request.setAttribute("message" , "Product properties saved successfully");
			view.forward(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	private void displayProductProperties(String productName, HttpServletRequest request, HttpServletResponse response) throws IOException {
		File f = getProductFile(productName, ".properties");
		if(!f.exists())
			f = getProductFile(productName, ".xml");
		
		List readLines = FileUtils.readLines(f);
		
		RequestDispatcher view = request.getRequestDispatcher("/webapp/productProperties.jsp");
		try {
			request.setAttribute("lines", readLines);
			request.setAttribute("productName", productName);
			view.forward(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refuses any name whose file would not sit directly in LOCAL_TASK_HOME, by comparing
	 * canonical paths. "a/b" resolves to a parent of LOCAL_TASK_HOME/user_a, which differs from
	 * the base, so an IOException is thrown before anything is read or written.
	 */
	private File getProductFile(String productName, String extension) throws IOException {
		File base = new File(CISConstants.LOCAL_TASK_HOME + File.separator).getCanonicalFile();
		File f = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "user_"+ productName + extension);
		File parent = f.getCanonicalFile().getParentFile();
		if(null == parent || !parent.equals(base))
			throw new IOException("Invalid product name: " + productName);
		return f;
	}
}
