// ROOT node script: answers each message with a FINISH that carries back the text it received.
function onMessage(handle, message) {
	var server = handle.getServerHandle();
	var text = new java.lang.String(message.findAvpWithType(Packages.acp.server.AvpType.TXT).getValue(), "UTF-8");
	java.lang.System.out.println("ROOT got " + message.getMessageType() + ": " + text);
	var answer = server.createMessage();
	answer.setMessageType(Packages.acp.server.MessageType.FINISH);
	var avp = server.createAvp();
	avp.setType(Packages.acp.server.AvpType.TXT);
	avp.setValue(new java.lang.String("ROOT got: " + text).getBytes("UTF-8"));
	answer.addAvp(avp);
	handle.sendMessage(answer);
}
