/*
 * Holds the settings a manager works from: the store and synchronization connection strings, the
 * server address and credentials, and the periodic, incremental and push settings, each as a field
 * with a getter and, for all but one, a setter. Most fields have defaults set when the object is
 * created. Only the three boolean flags are volatile, so only their writes are sure to be seen by
 * another thread that is already running. A value in any other field is only sure to reach another
 * thread when it is set before that thread is started.
 */
package welredex.qanywhere.client.j2se;

/**
 * The parameters of a manager's store, its synchronization and its background threads. The flags
 * that other threads read are volatile.
 */
public class AgentParams {
	private String _storeId;
	private String _dbConnString;
	private String _mlConnString;
	private String _mlLsnConnString;
	private int _type = 0;
	private String _serverHost = "localhost";
	private int _serverPort = 2439;
	private String _userName;
	private String _password;
	private int _policy = 1;
	/**
	 * Defaults to 60; the setter takes the value in seconds.
	 */
	private int _schedulePeriod = 60;
	private int _deletePeriod = 0;
	/**
	 * Defaults to 256 * 1024 = 262144; the setter takes the value in bytes.
	 */
	private int _incUpload = 256 * 1024;
	private int _incDownload = -1;
	private int _push = 0;
	private int _pushPeriod = 60;
	/**
	 * There is a getter but no setter for this port, so it stays 5001 on every instance.
	 */
	private int _listenerSendPort = 5001;
	private int _listenerReceivePort = 5002;
	/**
	 * Volatile makes each read see the latest write from any thread, but a read followed by a
	 * write is not atomic, so two threads that each test and then set one of these flags can both
	 * act on the old value.
	 */
	private volatile boolean _doSync;
	private volatile boolean _ackReceived;
	private volatile boolean _serverReachable;

	public String getStoreId() {
		return _storeId;
	}

	public void setStoreId(String storeId) {
		_storeId = storeId;
	}

	public String getDBConnString() {
		return _dbConnString;
	}

	public void setDBConnString(String connString) {
		_dbConnString = connString;
	}

	public String getMLConnString() {
		return _mlConnString;
	}

	public void setMLConnString(String connString) {
		_mlConnString = connString;
	}

	public String getMLLsnConnString() {
		return _mlLsnConnString;
	}

	public void setMLLsnConnString(String connString) {
		_mlLsnConnString = connString;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	public String getServerHost() {
		return _serverHost;
	}

	public void setServerHost(String host) {
		_serverHost = host;
	}

	public int getServerPort() {
		return _serverPort;
	}

	public void setServerPort(int port) {
		_serverPort = port;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public int getPolicy() {
		return _policy;
	}

	public void setPolicy(int policy) {
		_policy = policy;
	}

	public int getSchedulePeriod() {
		return _schedulePeriod;
	}

	public void setSchedulePeriod(int seconds) {
		_schedulePeriod = seconds;
	}

	public int getDeletePeriod() {
		return _deletePeriod;
	}

	public void setDeletePeriod(int seconds) {
		_deletePeriod = seconds;
	}

	public int getIncUpload() {
		return _incUpload;
	}

	public void setIncUpload(int bytes) {
		_incUpload = bytes;
	}

	public int getIncDownload() {
		return _incDownload;
	}

	public void setIncDownload(int bytes) {
		_incDownload = bytes;
	}

	public int getPush() {
		return _push;
	}

	public void setPush(int push) {
		_push = push;
	}

	public int getPushPeriod() {
		return _pushPeriod;
	}

	public void setPushPeriod(int seconds) {
		_pushPeriod = seconds;
	}

	public int getListenerSendPort() {
		return _listenerSendPort;
	}

	public int getListenerReceivePort() {
		return _listenerReceivePort;
	}

	public void setListenerReceivePort(int port) {
		_listenerReceivePort = port;
	}

	public boolean getDoSync() {
		return _doSync;
	}

	public void setDoSync(boolean doSync) {
		_doSync = doSync;
	}

	public boolean getAckReceived() {
		return _ackReceived;
	}

	public void setAckReceived(boolean ackReceived) {
		_ackReceived = ackReceived;
	}

	public boolean getServerReachable() {
		return _serverReachable;
	}

	public void setServerReachable(boolean reachable) {
		_serverReachable = reachable;
	}
}
