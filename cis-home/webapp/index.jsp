<%@ page contentType="text/html" %>
<html>
<head><title>CIS</title>
<script type="text/javascript">
function ajax(action, id) {
  var request = new XMLHttpRequest();
  request.onload = function() { document.getElementById(id).innerHTML = request.responseText; };
  request.open("GET", "/AjaxUpdater?action=" + action, true);
  request.send();
}
function refresh() {
  ajax("getCurrentTime", "currentTime");
  ajax("getCISVersion", "version");
  ajax("getNextRunTime", "nextRun");
  ajax("isCISRunning", "running");
  ajax("getStream&stream=stdout&lines=0", "stdout");
}
</script>
</head>
<body onload="refresh(); setInterval(refresh, 10000);">
<h2>CIS</h2>
<p>Time: <span id="currentTime"></span> | Version: <span id="version"></span>
 | Next run: <span id="nextRun"></span> | Running: <span id="running"></span></p>
<p>
 <a href="/HomeServlet">Home</a> |
 <a href="/DashboardServlet">Dashboard</a> |
 <a href="/LogServlet">Logs</a> |
 <a href="/reports">Reports</a> |
 <a href="/webapp/auto-update.jsp">Auto-update</a> |
 <a href="/StopCISServlet">Stop CIS</a>
</p>
<form action="/ScheduleTestServlet">
 Run once at (dd-MMM-yyyy HH:mm): <input type="text" name="startTime"/>
 <input type="submit" value="Schedule"/>
</form>
<h3>CIS output</h3>
<pre id="stdout"></pre>
</body>
</html>
