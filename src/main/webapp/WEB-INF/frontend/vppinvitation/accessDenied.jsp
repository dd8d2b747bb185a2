<%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html><head><title>VPP Invitation</title></head>
<body>
<h1>VPP Invitation</h1>
<p id="accessDenied">Access denied. This invitation is not valid.</p>
</body></html>
