<%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html><head><title>VPP Invitation</title></head>
<body>
<h1>VPP Invitation</h1>
<p id="requirementsNotMet">Volume Purchase Program invitations are not set up on this server. Please contact your IT administrator.</p>
</body></html>
