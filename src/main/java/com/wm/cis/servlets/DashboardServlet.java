/*
 * Loads all product names, sorts them, stores them as a list in the session attribute productNames
 * and forwards to dashboard.jsp. When getAllProductNames throws CISException the stack trace is
 * printed and no page is forwarded.
 */
package com.wm.cis.servlets;

import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardServlet extends HttpServlet
{

	private static final long serialVersionUID = 7771068770110904286L;

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {
			String[] allProductNames = CISUtilities.getAllProductNames();
			Arrays.sort(allProductNames);
			// Copied into an ArrayList, so the session holds a growable list rather than a view of
			// the array.
			request.getSession().setAttribute("productNames", new ArrayList<String>( Arrays.asList(allProductNames)));
		
			RequestDispatcher view = request
					.getRequestDispatcher("/webapp/dashboard.jsp");
			try {
				view.forward(request, response);
			} catch (ServletException e) {
				e.printStackTrace();
			}
		} catch (CISException e) {
			e.printStackTrace();
		}
	}
}
