<%@ page contentType="text/html" import="java.util.Arrays" %>
<%
  String[] productsToExecute = (String[]) session.getAttribute("products.to.execute");
  String[] allProducts = (String[]) session.getAttribute("all.products");
  Object inSequence = session.getAttribute("execute.products.in.sequence");
  Object message = request.getAttribute("message");
%>
<html>
<head><title>CIS Home</title></head>
<body>
<h2>CIS <%= session.getAttribute("cis.version") %></h2>
<% if (null != message) { %><p><b><%= message %></b></p><% } %>
<form action="/startTest">
<h3>Products</h3>
<% if (null != allProducts) for (String product : allProducts) {
     boolean selected = null != productsToExecute && Arrays.asList(productsToExecute).contains(product); %>
 <input type="checkbox" name="selectedProducts" value="<%= product %>" <%= selected ? "checked" : "" %>/> <%= product %><br/>
<% } %>
<p>
 <input type="radio" name="executionPolicy" value="Sequence" <%= Boolean.FALSE.equals(inSequence) ? "" : "checked" %>/> In sequence
 <input type="radio" name="executionPolicy" value="Parallel" <%= Boolean.FALSE.equals(inSequence) ? "checked" : "" %>/> In parallel
</p>
<input type="submit" value="Start Test"/>
</form>
<p><a href="/">Back</a></p>
</body>
</html>
