<%@ page contentType="text/html" %>
<html>
<head><title>Saved</title></head>
<body>
<p><%= request.getAttribute("message") %></p>
<p><a href="/DashboardServlet">Dashboard</a></p>
</body>
</html>
