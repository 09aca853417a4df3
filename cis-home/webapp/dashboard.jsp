<%@ page contentType="text/html" import="java.util.List" %>
<html>
<head><title>CIS Dashboard</title>
<script type="text/javascript">
function refresh() {
  var request = new XMLHttpRequest();
  request.onload = function() { document.getElementById("status").innerHTML = request.responseText; };
  request.open("GET", "/AjaxUpdater?action=getProductsStatus", true);
  request.send();
}
</script>
</head>
<body onload="refresh(); setInterval(refresh, 10000);">
<h2>Dashboard</h2>
<p>Products: <% List names = (List) session.getAttribute("productNames");
  if (null != names) for (Object name : names) { %><%= name %> <% } %></p>
<div id="status"></div>
<p><a href="/">Back</a></p>
</body>
</html>
