<%@ page contentType="text/html" %>
<html>
<head><title>CIS Auto-update</title></head>
<body>
<h2>Auto-update</h2>
<% if (null != request.getAttribute("message")) { %><p><b><%= request.getAttribute("message") %></b></p><% } %>
<form action="/AutoUpdateServlet">
 Server: <input type="text" name="ftpServer"/>
 Folder: <input type="text" name="ftpUpdateFolder"/>
 User: <input type="text" name="ftpUser"/>
 Password: <input type="password" name="ftpPass"/>
 <input type="submit" name="userAction" value="Check"/>
</form>
<% if ("true".equals(request.getAttribute("newBuildAvailable"))) { %>
<p>A new CIS build is available.
 <a href="/AutoUpdateServlet?userAction=download">Download</a> (shows its ReadMe) |
 <a href="/AutoUpdateServlet?userAction=Update">Update</a></p>
<% } %>
<p><a href="/">Back</a></p>
</body>
</html>
