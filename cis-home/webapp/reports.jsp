<%@ page contentType="text/html" import="java.util.List" %>
<html>
<head><title>CIS Reports</title></head>
<body>
<h2>Reports</h2>
<% List names = (List) session.getAttribute("reportNames");
   if (null != names) for (Object name : names) { %>
 <a href="/reports?date=<%= name %>"><%= name %></a><br/>
<% } %>
<p><a href="/">Back</a></p>
</body>
</html>
