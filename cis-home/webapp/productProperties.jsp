<%@ page contentType="text/html" import="java.util.List" %>
<html>
<head><title>Configure <%= request.getAttribute("productName") %></title></head>
<body>
<h2>Properties of <%= request.getAttribute("productName") %></h2>
<form action="/configureProduct" method="post">
 <input type="hidden" name="action" value="save"/>
 <input type="hidden" name="productName" value="<%= request.getAttribute("productName") %>"/>
 <textarea name="properties" rows="30" cols="100"><% List lines = (List) request.getAttribute("lines");
   for (Object line : lines) { %><%= line.toString().replace("&", "&amp;").replace("<", "&lt;") %>
<% } %></textarea><br/>
 <input type="submit" value="Save"/>
</form>
</body>
</html>
