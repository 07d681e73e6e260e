// LEAF node script. ask(text), typed as a command, opens a transaction and sends the text up to
// the parent node in a START message; onMessage prints what comes back on that transaction.
function ask(text) {
	var server = TheActivity.getServerHandle();
	var transaction = server.createTransaction();
	var message = server.createMessage();
	message.setMessageType(Packages.acp.server.MessageType.START);
	var avp = server.createAvp();
	avp.setType(Packages.acp.server.AvpType.TXT);
	avp.setValue(new java.lang.String(text).getBytes("UTF-8"));
	message.addAvp(avp);
	transaction.sendMessage(message);
}

function onMessage(handle, message) {
	var avp = message.findAvpWithType(Packages.acp.server.AvpType.TXT);
	java.lang.System.out.println("LEAF got " + message.getMessageType() + ": " + new java.lang.String(avp.getValue(), "UTF-8"));
}
