<jsp:forward page="list.jsp"/>
