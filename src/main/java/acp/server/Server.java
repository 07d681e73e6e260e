/*
 * Runs one node of a message-routing server: it starts configured listeners, connects to a parent
 * node unless it is ROOT, tracks every connection and transaction, and either forwards each
 * incoming message or hands it to a script. Settings (server type, parent connector, listener map,
 * script path) are parsed from the stream given to the constructor and published through
 * observable properties. processMessage maps a per-connection transaction ID to a node-wide ID,
 * then forwards through sendMessage (TRANSIT) or calls the script's onMessage. A single monitor
 * object guards the maps, the state property and the checking thread's timed wait. start must come
 * before stop.
 */
package acp.server;

import acp.control.ConnectionInfo;
import acp.control.ConnectionType;
import acp.control.ConnectorInfo;
import acp.control.ConnectorSettings;
import acp.control.IProperty;
import acp.control.IPushBackList;
import acp.control.IServerControl;
import acp.control.ListenerInfo;
import acp.control.ListenerSettings;
import acp.control.LogItem;
import acp.control.LogItemType;
import acp.control.PropertyImpl;
import acp.control.PushBackListImpl;
import acp.control.ServerState;
import acp.control.ServerType;
import acp.control.Severity;
import acp.control.TransactionInfo;
import acp.utils.DirectXmlSerializer;
import acp.utils.IXmlSerializer;
import acp.utils.XmlUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Server implements IServerControl, IConnectionList, IConnectionHandler {

    /**
     * Upper bound in milliseconds on each wait of the checking thread; stop's notifyAll can end a
     * wait early.
     */
    private static final long CHECKING_PERIOD = 1000;
    private static final String ELEMENT_LISTENER_MAP = "listeners";
    private static final String ELEMENT_PARENT_CONNECTOR = "parent_connector";
    private static final String ELEMENT_SCRIPT_PATH = "script_path";
    private static final String ELEMENT_SERVER_TYPE = "serverType";
    private static final String ELEMENT_ROOT = "settings";
    private static final String FUNCTION_ON_DESTROY_TRANSACTION = "onDestroyTransaction";
    private static final String FUNCTION_ON_MESSAGE = "onMessage";
    /**
     * A transaction whose last recorded activity is more than this many milliseconds old is
     * destroyed by doChecking.
     */
    private static final long TRANSACTION_TIMEOUT = 10000;
    
    private Thread checkingThread;
    private PersistentIdMap<ListenerInfo> listenerInfoMap;
    private ConnectorInfo parentConnectorInfo;
    /**
     * Thread count and task queue capacity passed to the LimitedSizeThreadPool that each start
     * creates.
     */
    private int poolSize = 4;
    private int queueSize = 100;
    /**
     * Lock shared by every state-changing method and by the checking thread, which also waits on
     * it between passes.
     */
    private Object monitor = new Object();
    /**
     * Read by loadSettings, which parses the whole stream.
     */
    private InputStream settingStream;
    private IConnector parentConnector;
    /**
     * Record of the live connection to the parent; processMessage, onConnectionClosed and
     * removeConnection compare against it to detect the parent link.
     */
    private ConnectionRecord parentConnectionRecord;
    /**
     * Running listeners keyed by the ID of the ListenerInfo they were built from.
     */
    private Map<Integer, IListener> listenerMap;
    private IdMap<ConnectionRecord> connectionRecordMap;
    private IdMap<TransactionRecord> transactionRecordMap;
    private PushBackListImpl<LogItem> log;
    private PropertyImpl<ServerType> serverTypeProperty;
    private PropertyImpl<ServerState> serverStateProperty;
    private PropertyImpl<Collection<TransactionInfo>> transactionInfoCollectionProperty;
    private PropertyImpl<Collection<ConnectionInfo>> connectionInfoCollectionProperty;
    private PropertyImpl<ConnectorInfo> parentConnectorInfoProperty;
    private PropertyImpl<Collection<ListenerInfo>> listenerInfoCollectionProperty;
    private PropertyImpl<String> scriptPathProperty;
    private LimitedSizeThreadPool threadPool;
    
    /**
     * initializeSettings must run before the properties are built, because parentConnectorInfo and
     * listenerInfoMap supply their initial values.
     */
    public Server(InputStream settingStream) {
        initializeSettings();
        this.settingStream = settingStream;
        listenerMap = new HashMap<Integer, IListener>();
        connectionRecordMap = new IdMap<ConnectionRecord>(0, Integer.MAX_VALUE);
        transactionRecordMap = new IdMap<TransactionRecord>(TransactionRecord.MIN_NODE_TRANSACTION_ID, TransactionRecord.MAX_NODE_TRANSACTION_ID);
        log = new PushBackListImpl<LogItem>();
        serverTypeProperty = new PropertyImpl<ServerType>(ServerType.LEAF);
        serverStateProperty = new PropertyImpl<ServerState>(ServerState.STOPPED);
        // Both record maps are still empty here, so these properties start with empty collections.
        transactionInfoCollectionProperty = new PropertyImpl<Collection<TransactionInfo>>(getTransactionInfoCollection());
        connectionInfoCollectionProperty = new PropertyImpl<Collection<ConnectionInfo>>(getConnectionInfoCollection());
        parentConnectorInfoProperty = new PropertyImpl<ConnectorInfo>(parentConnectorInfo);
        listenerInfoCollectionProperty = new PropertyImpl<Collection<ListenerInfo>>(listenerInfoMap.getValues());
        scriptPathProperty = new PropertyImpl<String>("");
    }

    /**
     * Replaces the settings objects with fresh ones; loadSettings calls it so values from an
     * earlier load are dropped, and the properties keep the old objects until
     * updateSettingValuesInProperties runs.
     */
    private void initializeSettings() {
        IXmlSerializer<ListenerInfo> serializer = new DirectXmlSerializer<ListenerInfo>(ListenerInfo.class);
        parentConnectorInfo = new ConnectorInfo();
        listenerInfoMap = new PersistentIdMap<ListenerInfo>(0, Integer.MAX_VALUE, serializer);
    }
    
    private void updateSettingValuesInProperties() {
        parentConnectorInfoProperty.setValue(parentConnectorInfo);
        listenerInfoCollectionProperty.setValue(listenerInfoMap.getValues());
    }
    
    private void updateConnectionProperty() {
        connectionInfoCollectionProperty.setValue(getConnectionInfoCollection());
    }
    
    private void updateTransactionProperty() {
        transactionInfoCollectionProperty.setValue(getTransactionInfoCollection());
    }
    
    /**
     * Builds a new list on each call, so a collection already published in a property does not
     * change when transactions are later added or removed.
     */
    private Collection<TransactionInfo> getTransactionInfoCollection() {
        Collection<TransactionInfo> collection = new LinkedList<TransactionInfo>();
        for (TransactionRecord transactionRecord : transactionRecordMap.getValues()) {
            TransactionInfo info = transactionRecord.getTransactionInfo();
            collection.add(info);
        }
        return collection;
    }
    
    private Collection<ConnectionInfo> getConnectionInfoCollection() {
        Collection<ConnectionInfo> collection = new LinkedList<ConnectionInfo>();
        for (ConnectionRecord connectionRecord : connectionRecordMap.getValues()) {
            IConnection connection = connectionRecord.getConnection();
            collection.add(connection.getConnectionInfo());
        }
        return collection;
    }

    @Override
    public IProperty<ServerState> getServerStateProperty() {
        return serverStateProperty;
    }
    
    /**
     * Each listener is built by the factory for its connection type and receives this server as
     * its connection list, so it can register connections through addConnection and
     * removeConnection.
     */
    private void createListeners() {
        for (ListenerInfo info : listenerInfoMap.getValues()) {
            ConnectionType type = info.getSettings().getType();
            IListener listener = ListenerFactory.getFactory().createInstance(type);
            listener.setSettings(info.getSettings());
            listener.setConnectionList(this);
            listener.startListening();
            listenerMap.put(info.getId(), listener);
        }
    }
    
    /**
     * Null settings mean no parent is configured, and nothing is created.
     */
    private void createParentConnector() {
        ConnectorSettings settings = parentConnectorInfo.getSettings();
        if (settings != null) {
            ConnectionType type = settings.getType();
            IConnector connector = ConnectorFactory.getFactory().createInstance(type);
            connector.setSettings(settings);
            parentConnector = connector;
            connectToParent();
        }
    }
    
    /**
     * Stops each listener before clearing the map, so no listener stays running without a
     * reference.
     */
    private void destroyListeners() {
        for (IListener listener : listenerMap.values()) {
            listener.stopListening();
        }
        listenerMap.clear();
    }
    
    private void destroyParentConnector() {
        parentConnector = null;
    }
    
    /**
     * IDs are collected first because destroyConnection pops entries from connectionRecordMap, and
     * doing that inside this loop would modify the map while it is iterated.
     */
    private void destroyAllConnections() {
        Set<Integer> connectionIdSet = new HashSet<Integer>();
        for (ConnectionRecord connectionRecord : connectionRecordMap.getValues()) {
            connectionIdSet.add(connectionRecord.getConnection().getConnectionId());
        }
        for (int connectionId : connectionIdSet) {
            destroyConnection(connectionId);
        }
    }
    
    /**
     * Stops dispatching first so no new message can reach processMessage for a connection whose
     * transactions are being torn down.
     */
    private void destroyConnection(int connectionId) {
        synchronized (monitor) {
            ConnectionRecord connectionRecord = connectionRecordMap.getValue(connectionId);
            IConnection connection = connectionRecord.getConnection();
            
            // Ensure, that no more messages will be dispatched.
            connection.stopDispatching();
            
            // Since we will remove elements from this set, we have to copy set of IDs.
            Collection<Integer> nodeTransactionIdCollection = new LinkedList<Integer>(connectionRecord.getNodeTransactionIds());
            
            // Process all transactions of the connection.
            for (int nodeTransactionId : nodeTransactionIdCollection) {
                // destroyTransaction also removes the ID from this connection's record, which is
                // why the loop runs over a copy.
                destroyTransaction(nodeTransactionId);
            }
            
            // Remove from the connection map.
            connectionRecordMap.popValue(connectionId);
            
            // Update the connection property.
            updateConnectionProperty();
        }
    }
    
    /**
     * The connection is destroyed on a pool thread through executeMajor instead of inline; if it
     * was the parent link, the stale record is cleared and a reconnect is scheduled at once.
     */
    @Override
    public void onConnectionClosed(IConnection connection) {
        
        int connectionId = connection.getConnectionId();
        
        threadPool.executeMajor(new Runnable() {

            @Override
            public void run() {
                destroyConnection(connectionId);
            }
        }); 
        
        if ((parentConnectionRecord != null) && (connection == parentConnectionRecord.getConnection())) {
            parentConnectionRecord = null;
            connectToParent();
        }
    }

    /**
     * Allowed only from STOPPED. The pool is created before createParentConnector because
     * connectToParent submits its work to it, and the state is set to RUNNING before the checking
     * thread starts so checkingLoop's loop condition holds.
     */
    @Override
    public void start() {
        synchronized (monitor) {
            if (serverStateProperty.getValue() != ServerState.STOPPED) {
                throw new RuntimeException("Server is not in STOPPED state");
            }
            threadPool = new LimitedSizeThreadPool(poolSize, queueSize);
            threadPool.start();
            serverStateProperty.setValue(ServerState.RUNNING);
            createListeners();
            // A ROOT node has no parent, so no connector is created.
            if (serverTypeProperty.getValue() != ServerType.ROOT) {
                createParentConnector();
            }
            checkingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkingLoop();
                }
            });
            // Daemon thread, so it does not keep the JVM alive on its own.
            checkingThread.setDaemon(true);
            checkingThread.start();
            addLogItem(new LogItem(LogItemType.SERVER_STATE, Severity.INFO, "Server started"));
        }
    }

    /**
     * Allowed only from RUNNING. Setting STOPPING and calling notifyAll wakes the checking thread
     * so its loop sees the new state and ends.
     */
    @Override
    public void stop() {
        synchronized (monitor) {
            if (serverStateProperty.getValue() != ServerState.RUNNING) {
                throw new RuntimeException("Server is not in RUNNING state");
            }
            serverStateProperty.setValue(ServerState.STOPPING);
            monitor.notifyAll();
            addLogItem(new LogItem(LogItemType.SERVER_STATE, Severity.INFO, "Server is stopping"));
        }
        // The teardown runs outside the monitor: the checking thread must reacquire the monitor to
        // return from wait, so joining it while holding the monitor would block both threads.
        threadPool.stop();
        stopCheckingThread();
        destroyListeners();
        destroyParentConnector();
        destroyAllConnections();
        synchronized (monitor) {
            serverStateProperty.setValue(ServerState.STOPPED);
            addLogItem(new LogItem(LogItemType.SERVER_STATE, Severity.INFO, "Server is stopped"));
        }
    }
    
    /**
     * Retries the join after an interrupt until the thread has really finished.
     */
    private void stopCheckingThread() {
        while (checkingThread != null) {
            try {
                checkingThread.join();
                checkingThread = null;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public IProperty<ServerType> getServerTypeProperty() {
        synchronized (monitor) {
            return serverTypeProperty;
        }
    }

    /**
     * Rejected unless the server is STOPPED, so the type used by start and message routing cannot
     * change mid-run.
     */
    @Override
    public void setServerType(ServerType type) {
        synchronized (monitor) {
            if (serverStateProperty.getValue() != ServerState.STOPPED) {
                throw new RuntimeException("Server is not in STOPPED state");
            }
            serverTypeProperty.setValue(type);
        }
    }

    @Override
    public IProperty<Collection<TransactionInfo>> getTransactionInfoCollectionProperty() {
        synchronized (monitor) {
            return transactionInfoCollectionProperty;
        }
    }

    @Override
    public IProperty<Collection<ConnectionInfo>> getConnectionInfoCollectionProperty() {
        synchronized (monitor) {
            return connectionInfoCollectionProperty;
        }
    }

    @Override
    public IProperty<ConnectorInfo> getParentConnectorInfoProperty() {
        synchronized (monitor) {
            return parentConnectorInfoProperty;
        }
    }

    @Override
    public IProperty<Collection<ListenerInfo>> getListenerInfoCollectionProperty() {
        synchronized (monitor) {
            return listenerInfoCollectionProperty;
        }
    }

    /**
     * Only stores the settings under a newly allocated ID; running listeners are created only by
     * createListeners during start.
     */
    @Override
    public int addListener(ListenerSettings settings) {
        synchronized (monitor) {
            ListenerInfo listenerInfo = new ListenerInfo();
            int id = listenerInfoMap.addValue(listenerInfo);
            listenerInfo.setConfig(settings);
            listenerInfo.setId(id);
            listenerInfoCollectionProperty.setValue(listenerInfoMap.getValues());
            return id;
        }
    }

    @Override
    public void updateListener(int id, ListenerSettings settings) {
        synchronized (monitor) {
            ListenerInfo listenerInfo = listenerInfoMap.getValue(id);
            listenerInfo.setConfig(settings);
            listenerInfoCollectionProperty.setValue(listenerInfoMap.getValues());
        }
    }

    /**
     * Removes only the stored settings; listeners already in listenerMap keep running until stop.
     */
    @Override
    public void removeListeners(int[] ids) {
        synchronized (monitor) {
            for (int listenerId : ids) {
                listenerInfoMap.popValue(listenerId);
            }
            listenerInfoCollectionProperty.setValue(listenerInfoMap.getValues());
        }
    }

    @Override
    public void setParentConnector(ConnectorSettings settings) {
        synchronized (monitor) {
            parentConnectorInfo.setSettings(settings);
            parentConnectorInfoProperty.setValue(parentConnectorInfo);
        }
    }

    @Override
    public IProperty<String> getScriptPathProperty() {
        synchronized (monitor) {
            return scriptPathProperty;
        }
    }

    @Override
    public void setScriptPath(String path) {
        synchronized (monitor) {
            scriptPathProperty.setValue(path);
        }
    }

    /**
     * Each call builds a fresh runner whose engine is created from the current script path. A
     * failure is logged with its whole cause chain and then rethrown, wrapped, on the pool thread.
     */
    private void executeScriptCommand(String command) {
        try {
            ScriptRunner scriptRunner = createScriptRunner();
            scriptRunner.eval(command);
        } catch (Throwable ex) {
            addExceptionToLog(ex, LogItemType.SCRIPT, "Script throwed exception");
            ex.printStackTrace();
            throw new RuntimeException("Execution of the script failed", ex);
        }
    }
    
    private ScriptRunner createScriptRunner() {
        ScriptRunner scriptRunner = new ScriptRunner(this);
        scriptRunner.createEngine(scriptPathProperty.getValue());
        return scriptRunner;
    }
    
    /**
     * The command is queued on the pool with execute, so the caller does not wait for the script
     * to run.
     */
    @Override
    public void invokeScriptCommand(final String command) {
        synchronized (monitor) {
            threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    executeScriptCommand(command);
                }
                
            });
        }
    }
    
    /**
     * Uses the runner held by the transaction's server handle, so state the script keeps persists
     * across messages of one transaction. Exceptions are logged and not rethrown, so
     * processMessage still goes on to destroy the transaction on FINISH.
     */
    private void invokeScriptOnMessage(int nodeTransactionId, Message message) {
        try {
            TransactionRecord transactionRecord = transactionRecordMap.getValue(nodeTransactionId);
            ServerHandleImpl serverHandle = (ServerHandleImpl) transactionRecord.getHandle().getServerHandle();
            ScriptRunner scriptRunner = serverHandle.getScriptRunner();
            scriptRunner.callFunction(FUNCTION_ON_MESSAGE, transactionRecord.getHandle(), message);
        } catch (Throwable ex) {
            addExceptionToLog(ex, LogItemType.SCRIPT, "Script throwed exception");
            ex.printStackTrace();
        }
    }
    
    /**
     * Walks the cause chain and writes one log item per exception that has a non-empty message.
     * Example: a RuntimeException "Execution of the script failed" wrapping an exception with
     * message "x" gives "prefix: Execution of the script failed" and then "Inner exception: x"; an
     * exception with a null message is skipped, but its cause is still followed.
     */
    private void addExceptionToLog(Throwable ex, LogItemType type, String prefix) {
        boolean isFirst = true;
        Throwable currentEx = ex;
        while (currentEx != null) {
            String s = isFirst ? prefix : "Inner exception";
            String message = currentEx.getMessage();
            if ((message != null) && !message.isEmpty()) {
                addLogItem(new LogItem(type, Severity.ERROR, s + ": " + message));
            }
            currentEx = currentEx.getCause();
            isFirst = false;
        }
    }

    /**
     * The connect runs on a pool thread under the monitor. On any failure the method submits
     * itself again, so attempts repeat with no delay until one succeeds. addConnection takes the
     * same monitor again, which works because Java monitors are reentrant.
     */
    private void connectToParent() {
        threadPool.executeMajor(new Runnable() {

            @Override
            public void run() {
                synchronized (monitor) {
                    try {
                        IConnection connection = parentConnector.connect();
                        int connectionId = addConnection(connection);
                        parentConnectionRecord = connectionRecordMap.getValue(connectionId);
                    } catch (Throwable ex) {
                        connectToParent();
                    }
                }
            }
        });
    }

    /**
     * Resets the settings objects, then fills them from the XML. A missing element leaves its
     * default in place, while the server type and script path keep their current property values
     * because initializeSettings does not reset them.
     */
    @Override
    public void loadSettings() throws Exception {
        synchronized (monitor) {
            initializeSettings();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the settings file.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Disabling external parameter entities, XInclude and entity expansion as well keeps
            // the parser from pulling in content from outside the settings stream.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(settingStream);
            Element rootElement = document.getDocumentElement();
            
            readServerType(rootElement);
            
            Element elementParentConnector = XmlUtils.getChildElementWithName(rootElement, ELEMENT_PARENT_CONNECTOR);
            if (elementParentConnector != null) {
                parentConnectorInfo.readFromElement(elementParentConnector);
            }
            
            Element elementListenerMap = XmlUtils.getChildElementWithName(rootElement, ELEMENT_LISTENER_MAP);
            if (elementListenerMap != null) {
                listenerInfoMap.readFromElement(elementListenerMap);
            }
            
            Element elementScriptPath = XmlUtils.getChildElementWithName(rootElement, ELEMENT_SCRIPT_PATH);
            if (elementScriptPath != null) {
                scriptPathProperty.setValue(elementScriptPath.getTextContent());
            }
            
            // The properties still point at the objects replaced by initializeSettings, so they
            // are refreshed here.
            updateSettingValuesInProperties();
        }
    }

    /**
     * Compares the element text exactly with each type name; text that matches no type, including
     * text with extra whitespace, leaves the current type unchanged.
     */
    private void readServerType(Element rootElement) {
        Element elementServerType = XmlUtils.getChildElementWithName(rootElement, ELEMENT_SERVER_TYPE);
        if (elementServerType != null) {
            String typeName = elementServerType.getTextContent();
            for (ServerType type : ServerType.values()) {
                if (type.getTypeName().equals(typeName)) {
                    serverTypeProperty.setValue(type);
                    break;
                }
            }
        }
    }

    /**
     * Writes the same child element names that loadSettings reads, under a root element named by
     * ELEMENT_ROOT, to standard output, from where they can be saved and given to a new Server.
     */
    @Override
    public void saveSettings() throws Exception {
        synchronized (monitor) {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();
            Element rootElement = document.createElement(ELEMENT_ROOT);
            document.appendChild(rootElement);
            
            writeServerType(rootElement);
            
            Element elementParentConnector = XmlUtils.addChildElement(rootElement, ELEMENT_PARENT_CONNECTOR);
            parentConnectorInfo.writeToElement(elementParentConnector);
            
            Element elementListenerMap = XmlUtils.addChildElement(rootElement, ELEMENT_LISTENER_MAP);
            listenerInfoMap.writeToElement(elementListenerMap);
            
            Element elementScriptPath = XmlUtils.addChildElement(rootElement, ELEMENT_SCRIPT_PATH);
            elementScriptPath.setTextContent(scriptPathProperty.getValue());
            
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Source source = new DOMSource(document);
            StreamResult result = new StreamResult(System.out);
            transformer.transform(source, result);
        }
    }

    private void writeServerType(Element rootElement) {
        Element elementServerType = XmlUtils.addChildElement(rootElement, ELEMENT_SERVER_TYPE);
        elementServerType.setTextContent(serverTypeProperty.getValue().getTypeName());
    }

    /**
     * The ID and handler are set before startDispatching, so the first message dispatched already
     * finds its record through the connection's ID in processMessage.
     */
    @Override
    public int addConnection(IConnection connection) {
        synchronized (monitor) {
            ConnectionRecord connectionRecord = new ConnectionRecord(connection);
            int id = connectionRecordMap.addValue(connectionRecord);
            connection.setConnectionId(id);
            connection.setConnectionHandler(this);
            connection.startDispatching();
            updateConnectionProperty();
            return id;
        }
    }

    /**
     * Destroys the connection's transactions, pops the record and ensures the connection is
     * stopped; if it was the parent link, the stale record is cleared before a reconnect is
     * scheduled.
     */
    @Override
    public void removeConnection(int connectionId) {
        synchronized (monitor) {
            ConnectionRecord connectionRecord = connectionRecordMap.getValue(connectionId);
            for (int nodeTransactionId : new LinkedList<Integer>(connectionRecord.getNodeTransactionIds())) {
                destroyTransaction(nodeTransactionId);
            }
            connectionRecordMap.popValue(connectionId);
            IConnection connection = connectionRecord.getConnection();
            connection.ensureStopped();
            if ((parentConnectionRecord != null) && (connectionId == parentConnectionRecord.getConnection().getConnectionId())) {
                parentConnectionRecord = null;
                connectToParent();
            }
            updateConnectionProperty();
        }
    }

    /**
     * An initiatorConnectionId of -1 means no initiator side is recorded. Example on a non-ROOT
     * node: child connection 3 sends START with connection transaction 7; the node ID becomes,
     * say, 0, connection 3 maps 7 to 0, and the parent record allocates an outgoing ID, say 5,
     * stored as the recipient reference (parent connection ID, 5).
     */
    public int createTransaction(ServerHandleImpl serverHandle, int initiatorConnectionId, int initiatorConnectionTransactionId) {
        synchronized (monitor) {
            TransactionRecord transactionRecord = new TransactionRecord();
            // Starting timestamp that doChecking measures the timeout from.
            transactionRecord.setLastActivityTime(System.currentTimeMillis());
            int nodeTransactionId = transactionRecordMap.addValue(transactionRecord);
            transactionRecord.setNodeTransactionId(nodeTransactionId);
            transactionRecord.setTransactionHandle(new TransactionHandleImpl(serverHandle, nodeTransactionId));

            if (initiatorConnectionId != -1) {
                TransactionReference initiatorTransactionReference = new TransactionReference(initiatorConnectionId, initiatorConnectionTransactionId);
                transactionRecord.setInitiatorTransactionReference(initiatorTransactionReference);
                ConnectionRecord initiatorConnectionRecord = connectionRecordMap.getValue(initiatorConnectionId);
                initiatorConnectionRecord.addIngoingTransaction(initiatorConnectionTransactionId, nodeTransactionId);
            }
            // Every non-ROOT transaction gets a recipient side on the parent connection, so it
            // depends on parentConnectionRecord being set.
            if (serverTypeProperty.getValue() != ServerType.ROOT) {
                int recipientConnectionId = parentConnectionRecord.getConnection().getConnectionId();
                int recipientConnectionTransactionId = parentConnectionRecord.addOutgoingTransaction(nodeTransactionId);
                TransactionReference recipientTransactionReference = new TransactionReference(recipientConnectionId, recipientConnectionTransactionId);
                transactionRecord.setRecipientTransactionReference(recipientTransactionReference);
            }
            
            updateTransactionProperty();
            addLogItem(new LogItem(LogItemType.TRANSACTION, Severity.INFO, "Transaction with node ID " + nodeTransactionId + " was created"));
            return nodeTransactionId;
        }
    }

    /**
     * Logs the message, resolves or creates the node transaction, then routes it: TRANSIT
     * forwards, other types run the script's onMessage. The connection-local transaction ID in the
     * message is what the lookup uses.
     */
    @Override
    public void processMessage(IConnection sourceConnection, Message message) {
        synchronized (monitor) {
            int sourceConnectionId = sourceConnection.getConnectionId();
            int sourceConnectionTransactionId = message.getConnectionTransactionId();
            ConnectionRecord sourceConnectionRecord = connectionRecordMap.getValue(sourceConnectionId);
            MessageType messageType = message.getMessageType();
            ServerType serverType = serverTypeProperty.getValue();
            
            logMessage(LogItemType.MSG_RECEIVED, message);
            
            int nodeTransactionId;
            
            // Unknown transaction: only a START message from a child connection may create one.
            if (!sourceConnectionRecord.containsTransaction(sourceConnectionTransactionId)) {
                boolean isFromParentConnection = (parentConnectionRecord != null) &&
                          (sourceConnection == parentConnectionRecord.getConnection());
                boolean isStartMessage = messageType == MessageType.START;
                // An unknown ID is accepted only for a START from a non-parent connection;
                // anything else, including a message for a transaction already destroyed, raises
                // an exception.
                if (isFromParentConnection || !isStartMessage) {
                    throw new RuntimeException("Transaction was destroyed");
                }
		// ROOT and LEAF nodes create a script runner for a new transaction, and the transaction
		// keeps that runner's handle; a TRANSIT node passes null.
		ServerHandleImpl serverHandle = null;
		if (serverType != ServerType.TRANSIT) {
        		ScriptRunner scriptRunner = createScriptRunner();	
	        	serverHandle = scriptRunner.getServerHandle();
		}
                nodeTransactionId = createTransaction(serverHandle, sourceConnectionId, sourceConnectionTransactionId);
            } else {
                nodeTransactionId = sourceConnectionRecord.getNodeTransactionId(sourceConnectionTransactionId);
                transactionRecordMap.getValue(nodeTransactionId).setLastActivityTime(System.currentTimeMillis());
            }
            
            if (serverType == ServerType.TRANSIT) {
                sendMessage(nodeTransactionId, sourceConnectionId, message);
            } else {
                invokeScriptOnMessage(nodeTransactionId, message);
            }

            // Destroy the transaction on FINISH in a LEAF server.
            if (serverType == ServerType.LEAF && messageType == MessageType.FINISH) {
                destroyTransaction(nodeTransactionId);
            }
        }
    }
    
    /**
     * Chooses the direction from the message type: a message from the initiator goes to the
     * recipient side, anything else goes back to the initiator. The message's transaction ID is
     * overwritten with the target connection's own ID before it is queued.
     */
    public void sendMessage(int nodeTransactionId, int sourceConnectionId, Message message){
        synchronized (monitor) {
            TransactionRecord transactionRecord = transactionRecordMap.getValue(nodeTransactionId);
            transactionRecord.setLastActivityTime(System.currentTimeMillis());
            MessageType messageType = message.getMessageType();
            TransactionReference targetTransactionReference;
            if (messageType.isFromInitiator()) {
                targetTransactionReference = transactionRecord.getRecipientTransactionReference();
            } else {
                targetTransactionReference = transactionRecord.getInitiatorTransactionReference();
            }
            // Null when the transaction has only one side, such as a ROOT transaction that has no
            // recipient reference.
            if (targetTransactionReference == null) {
                throw new RuntimeException("Only one connection in the transaction");
            }
            int targetConnectionId = targetTransactionReference.getConnectionId();
            int targetConnectionTransactionId = targetTransactionReference.getConnectionTransactionId();
            ConnectionRecord targetConnectionRecord = connectionRecordMap.getValue(targetConnectionId);
            IConnection targetConnection = targetConnectionRecord.getConnection();
            
            // Add target transaction ID to the message.
            message.setConnectionTransactionId(targetConnectionTransactionId);
            targetConnection.addOutputMessage(message);
            logMessage(LogItemType.MSG_SENT, message);

            // FINISH ends the transaction right after it has been queued on the target connection.
            if (messageType == MessageType.FINISH) {
                destroyTransaction(nodeTransactionId);
            }
        }    
    }

    @Override
    public IPushBackList<LogItem> getLog() {
        return log;
    }

    @Override
    public void clearLog() {
        log.clear();
    }
    
    /**
     * Builds text such as "type = START, identifier = 7, AVP: A, B". processMessage logs before
     * routing and sendMessage logs after the ID rewrite, so a forwarded message shows the target
     * connection's ID.
     */
    private void logMessage(LogItemType type, Message message) {
        StringBuilder description = new StringBuilder();
        description.append("type = " + message.getMessageType());
        description.append(", identifier = " + message.getConnectionTransactionId());
        description.append(", AVP: ");
        for (int i = 0; i < message.getAvpCount(); i++) {
            if (i > 0) {
                description.append(", ");
            }
            Avp avp = message.getAvpAt(i);
            description.append(avp.getType().toString());
        }
        LogItem item = new LogItem(type, Severity.INFO, description.toString());
        addLogItem(item);
    }
    
    public void addLogItem(LogItem item) {
        synchronized (monitor) {
            log.pushBackItem(item);
        }
    }

    /**
     * Pops the record, then removes each of its references from the matching connection record, so
     * a later message with that connection transaction ID counts as unknown in processMessage.
     */
    public void destroyTransaction(int nodeTransactionId) {
        synchronized (monitor) {
            TransactionRecord transactionRecord = transactionRecordMap.popValue(nodeTransactionId);
            for (TransactionReference transactionReference : transactionRecord.getTransactionReferences()) {
                int connectionId = transactionReference.getConnectionId();
                int connectionTransactionId = transactionReference.getConnectionTransactionId();
                ConnectionRecord connectionRecord = connectionRecordMap.getValue(connectionId);
                connectionRecord.removeTransaction(connectionTransactionId);
            }
            updateTransactionProperty();
            addLogItem(new LogItem(LogItemType.TRANSACTION, Severity.INFO, "Transaction with node ID " + nodeTransactionId + " was destroyed"));
        }
    }

    /**
     * Holds the monitor for the whole loop except inside monitor.wait, which releases it. A failed
     * pass is printed and the loop carries on while the state is RUNNING.
     */
    private void checkingLoop() {
        synchronized (monitor) {
            while (serverStateProperty.getValue() == ServerState.RUNNING) {
                try {
                    doChecking();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Expired IDs are collected first and destroyed afterwards so transactionRecordMap is not
     * modified while it is iterated. Example: a transaction created at t=0 is destroyed by a pass
     * at t=10001 (10001 > 10000) but kept by a pass at exactly t=10000.
     */
    private void doChecking() throws InterruptedException {
        Set<Integer> transactionsToDelete = new HashSet<Integer>();
        long actualTime = System.currentTimeMillis();
        for (TransactionRecord transactionRecord : transactionRecordMap.getValues()) {
            if (actualTime - transactionRecord.getLastActivityTime() > TRANSACTION_TIMEOUT) {
                transactionsToDelete.add(transactionRecord.getNodeTransactionId());
            }
        }
        for (int nodeTransactionId : transactionsToDelete) {
            destroyTransaction(nodeTransactionId);
        }
        // Sleeps up to CHECKING_PERIOD while releasing the monitor, so message handling can
        // proceed between passes.
        monitor.wait(CHECKING_PERIOD);
    }
}
