/*
 * Fills the session with the CIS version, the sequence-execution flag, the products selected to
 * run and all product names, then forwards to home.jsp.
 */
package com.wm.cis.servlets;

import com.wm.cis.constants.CISProperties;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HomeServlet extends HttpServlet{
	
	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		session.setAttribute("cis.version", CISProperties.getCISVersion());
		session.setAttribute("execute.products.in.sequence", CISProperties.isExecuteProductsInSequence());
		
		// A CISException here is printed and skipped. The page is still forwarded, but the
		// attributes after the failing call are not set by this request.
		try {
			session.setAttribute("products.to.execute", CISProperties.getProductsToExecute());
			session.setAttribute("all.products", CISUtilities.getAllProductNames());
		} catch (CISException e) {
			e.printStackTrace();
		}
		RequestDispatcher view = request.getRequestDispatcher("/webapp/home.jsp");
		try {
			view.forward(request, response);
		} catch (ServletException e) 
		{
			e.printStackTrace();
		}
	}
}
