<%@ page contentType="text/html" import="java.util.List" %>
<html>
<head><title>CIS Logs</title></head>
<body>
<h2>Logs</h2>
<% List names = (List) session.getAttribute("logNames");
   if (null != names) for (Object name : names) { %>
 <a href="/logs/<%= name %>/"><%= name %></a><br/>
<% } %>
<p><a href="/">Back</a></p>
</body>
</html>
