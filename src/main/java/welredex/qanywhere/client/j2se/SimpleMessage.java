/*
 * Implements an in-memory message whose typed properties sit in a single map and whose body
 * content lives in a message repository reached through the shared RepositoryManagerBase. Property
 * getters first pass through checkSpecialMessageProperty, which refreshes certain predefined
 * properties from the repository, and then convert the stored value to the requested type. The
 * body is written in WRITING mode and read in READING mode; reset switches to reading and rewinds
 * readIndex. writeContent copies a message's parts into numbered content chunks, decompressing
 * them first when the compressed flag is set. readContent reads those chunks back from readIndex,
 * using the same chunk size rule, so the two must stay in step.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.NotFoundException;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.util.CompressHelper;
import welredex.qanywhere.standaloneclient.QAMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

class SimpleMessage implements QAMessage {
    /**
     * Body access modes; the constructor and clearBody select WRITING, reset selects READING, and
     * checkIsReadable and checkIsWriteable compare against these values.
     */
    protected static interface ContentModeType {
	public static final int READING = 0;
	public static final int WRITING = 1;
    }
    
    /**
     * Property name to boxed value; a name may map to null when setProperty is given a null value.
     */
    protected HashMap props = new HashMap();
    protected RepositoryManagerBase mgrBase;
    /**
     * Byte position in the whole stored content where the next readContent call starts; spans
     * chunk boundaries.
     */
    protected long readIndex = 0;

    private String _msgid;
    private Date _timestamp;
    private String _inReplyToID;
    private String _replyToAddress;
    private String _address;
    private String _agentId;
    private boolean _redelivered;
    /**
     * Size is stored and returned as given; nothing in this class computes it.
     */
    private long _contentSize;
    /**
     * A date at Long.MAX_VALUE stands for no expiration; setInternalExpiration restores it when
     * given null.
     */
    private Date _expiration = new Date(Long.MAX_VALUE);
    private int _priority = 4;
    private int _contentMode;
    private boolean _isBrowse = false;
    private boolean _inMemory = true;

    /**
     * A new message is writable, priority 4, and timestamped with the current time; the message id
     * stays null until setInternalMessageId.
     */
    public SimpleMessage(String agentId, RepositoryManagerBase mgrBase) {
	this.mgrBase = mgrBase;
	_agentId = agentId;
	_contentMode = ContentModeType.WRITING;
	_priority = 4;
	setInternalTimestamp(new Date(System.currentTimeMillis()));
    }
    
    public String getMessageID() throws QAExceptionImpl {
	return _msgid;
    }

    public Date getTimestamp() throws QAExceptionImpl {
	return _timestamp;
    }

    public String getInReplyToID() throws QAExceptionImpl {
	return _inReplyToID;
    }

    public void setInReplyToID(String inReplyToID) throws QAExceptionImpl {
	_inReplyToID = inReplyToID;
    }

    public String getReplyToAddress() throws QAExceptionImpl {
	return _replyToAddress;
    }

    /**
     * Null, empty, or addresses that already contain a backslash are kept unchanged; anything else
     * is qualified with the agent id, so agent "a1" and address "q" give "a1\q".
     */
    public void setReplyToAddress(String address) throws QAExceptionImpl {
	if (address == null || address.equals("") || address.indexOf('\\') != -1) {
	    _replyToAddress = address;
	} else {
	    _replyToAddress = new StringBuffer().append(_agentId).append('\\').append(address).toString();
	}
    }

    public String getAddress() throws QAExceptionImpl {
	return _address;
    }

    public void setAddress(String address) throws QAExceptionImpl {
	_address = address;
    }

    public boolean getRedelivered() throws QAExceptionImpl {
	return _redelivered;
    }

    public Date getExpiration() throws QAExceptionImpl {
	return _expiration;
    }

    public int getPriority() throws QAExceptionImpl {
	return _priority;
    }

    public void setPriority(int priority) throws QAExceptionImpl {
	_priority = priority;
    }

    /**
     * Swaps in a new map instead of clearing; an Enumeration already returned by getPropertyNames
     * keeps iterating the old map.
     */
    public void clearProperties() throws QAExceptionImpl {
	props = new HashMap();
    }

    /**
     * Only the compressed flag is dropped from the properties; other properties survive a body
     * clear.
     */
    public void clearBody() throws QAExceptionImpl {
	setContentMode(ContentModeType.WRITING);
	props.remove("ias_Compressed");

	// The message is now assumed to reside in memory. If the content is
	// actually stored on disk this flag will be changed.
	setInternalInMemory(true);
    }

    /**
     * Required before reading a written body, since checkIsReadable rejects any mode other than
     * READING.
     */
    public void reset() throws QAExceptionImpl {
	setContentMode(ContentModeType.READING);
	readIndex = 0;
    }

    /**
     * Checking a predefined name may load its value from the repository first, so this can return
     * true for a property never set locally.
     */
    public boolean propertyExists(String name)
	throws QAExceptionImpl {
	validatePropertyName(name, 1026);
	checkSpecialMessageProperty(name);
	return props.containsKey(name);
    }

    public Enumeration getPropertyNames() throws QAExceptionImpl {
	// Wraps a live iterator over the map's keys, so changing the map while enumerating affects
	// this iterator.
	return new Enumeration() {
		Iterator iter = props.keySet().iterator();
		public boolean hasMoreElements() {
		    return iter.hasNext();
		}
		public Object nextElement() {
		    return iter.next();
		}
	    };
    }

    /**
     * Type codes: -1 missing or unknown, 0 Boolean, 1 Byte, 2 Short, 3 Integer, 4 Long, 5 Float, 6
     * Double, 7 String. The typed getters call this first, so the predefined-property refresh runs
     * before every typed read.
     */
    public short getPropertyType(String name) throws QAExceptionImpl {
	checkSpecialMessageProperty(name);
	Object o = props.get(name);
	if (o == null) {
	    return -1;
	} else if (o instanceof Boolean) {
	    return 0;
	} else if (o instanceof Byte) {
	    return 1;
	} else if (o instanceof Double) {
	    return 6;
	} else if (o instanceof Short) {
	    return 2;
	} else if (o instanceof Integer) {
	    return 3;
	} else if (o instanceof Long) {
	    return 4;
	} else if (o instanceof Byte) {
	    return 1;
	} else if (o instanceof Float) {
	    return 5;
	} else if (o instanceof String) {
	    return 7;
	} else {
	    return -1;
	}
    }

    public synchronized Object getProperty(String name) throws QAExceptionImpl {
	switch (getPropertyType(name)) {
	case 0:
	    return new Boolean(getBooleanProperty(name));
	case 1:
	    return new Byte(getByteProperty(name));
	case 2:
	    return new Short(getShortProperty(name));
	case 3:
	    return new Integer(getIntProperty(name));
	case 4: {
	    long l = getLongProperty(name);
	    // The status time is stored as epoch milliseconds and handed back as a Date; every other
	    // long stays a Long.
	    if (name.equals("ias_StatusTime")) {
		return new Date(l);
	    } else {
		return new Long(l);
	    }
	}
	case 5:
	    return new Float(getFloatProperty(name));
	case 6:
	    return new Double(getDoubleProperty(name));
	case 7:
	    return getStringProperty(name);
	default:
	    return null;
	}
    }

    public synchronized boolean getBooleanProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);

	// special handling for compress property
	if (name.equals("ias_Compressed")
	    && props.get(name) == null) {
	    return false;
	}

	if (ftype == 0) {
	    return ((Boolean)props.get(name)).booleanValue();
	} else if (ftype == 7) {
	    // String values match case-insensitively, so "TRUE" and "False" convert; any other text is
	    // a cast error with code 1026.
	    String val = ((String)props.get(name)).toLowerCase();
	    if ("true".equals(val)) {
		return true;
	    } else if ("false".equals(val)) {
		return false;
	    } else {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		
		return false;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return false;
	}
    }

    /**
     * Accepts only a Byte or a String parsable as a byte; for example "200" fails parsing and
     * raises a cast error.
     */
    public synchronized byte getByteProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 1) {
	    return ((Byte)props.get(name)).byteValue();
	} else if (ftype == 7) {
	    try {
		return Byte.parseByte((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return 0;
	}
    }

    /**
     * Widens a Byte to short; Integer and Long values are rejected rather than narrowed.
     */
    public synchronized short getShortProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 2) {
	    return ((Short)props.get(name)).shortValue();
	} else if (ftype == 1) {
	    return ((Byte)props.get(name)).shortValue();
	} else if (ftype == 7) {
	    try {
		return Short.parseShort((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return 0;
	}
    }

    /**
     * Widens Byte and Short to int; a stored Long is a cast error even when its value would fit.
     */
    public synchronized int getIntProperty(String name) throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 2) {
	    return ((Short)props.get(name)).shortValue();
	} else if (ftype == 1) {
	    return ((Byte)props.get(name)).intValue();
	} else if (ftype == 3) {
	    return ((Integer)props.get(name)).intValue();
	} else if (ftype == 7) {
	    try {
		return Integer.parseInt((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);

	    return 0;
	}
    }

    /**
     * Widens Byte, Short and Integer to long, and parses strings with Long.parseLong.
     */
    public synchronized long getLongProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 2) {
	    return ((Short)props.get(name)).shortValue();
	} else if (ftype == 1) {
	    return ((Byte)props.get(name)).longValue();
	} else if (ftype == 3) {
	    return ((Integer)props.get(name)).intValue();
	} else if (ftype == 4) {
	    return ((Long)props.get(name)).longValue();
	} else if (ftype == 7) {
	    try {
		return Long.parseLong((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return 0;
	}
    }

    /**
     * Only Float or a parsable string converts; integer-typed values raise a cast error.
     */
    public synchronized float getFloatProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 5) {
	    return ((Float)props.get(name)).floatValue();
	} else if (ftype == 7) {
	    try {
		return Float.parseFloat((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return 0;
	}
    }

    /**
     * Widens a Float to double; integer-typed values raise a cast error.
     */
    public synchronized double getDoubleProperty(String name)
	throws QAExceptionImpl {
	short ftype = getPropertyType(name);
	if (ftype == 5) {
	    return ((Float)props.get(name)).floatValue();
	} else if (ftype == 6) {
	    return ((Double)props.get(name)).doubleValue();
	} else if (ftype == 7) {
	    try {
		return Double.parseDouble((String)props.get(name));
	    } catch (NumberFormatException e) {
		mgrBase.throwError(
				   ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
				   ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
				   1026);
		return 0;
	    }
	} else {
	    mgrBase.throwError(
			       ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
			       ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
			       1026);
	    return 0;
	}
    }

    /**
     * Any stored type is returned through toString, so an Integer 5 reads as "5"; a missing
     * property gives null.
     */
    public synchronized String getStringProperty(String name)
	throws QAExceptionImpl {
	checkSpecialMessageProperty(name);
	Object o = props.get(name);
	return (o == null) ? null : o.toString();
    }
		
    /**
     * Dispatches on the runtime type to the matching typed setter; a Date is stored as its epoch
     * milliseconds, and any other object as its toString text.
     */
    public synchronized void setProperty(String name, Object value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	if (value == null) {
	    // A null value keeps the name in the map, so propertyExists reports true while
	    // getPropertyType reports -1.
	    props.put(name, null);
	} else if (value instanceof Boolean) {
	    setBooleanProperty(name, ((Boolean)value).booleanValue());
	} else if (value instanceof Byte) {
	    setByteProperty(name, ((Byte)value).byteValue());
	} else if (value instanceof Double) {
	    setDoubleProperty(name, ((Double)value).doubleValue());
	} else if (value instanceof Float) {
	    setFloatProperty(name, ((Float)value).floatValue());
	} else if (value instanceof Integer) {
	    setIntProperty(name, ((Integer)value).intValue());
	} else if (value instanceof Long) {
	    setLongProperty(name, ((Long)value).longValue());
	} else if (value instanceof Short) {
	    setShortProperty(name, ((Short)value).shortValue());
	} else if (value instanceof String) {
	    setStringProperty(name, (String)value);
	} else if (value instanceof Date) {
	    setLongProperty(name, ((Date)value).getTime());
	} else if (value instanceof Object) {
	    setStringProperty(name, value.toString());
	} else {
	    setStringProperty(name, value.toString());
	}
    }

    public synchronized void setBooleanProperty(String name, boolean value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name, new Boolean(value));
    }

    public synchronized void setByteProperty(String name, byte value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name,
		  new Byte(value));
    }

    public synchronized void setShortProperty(String name, short value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name,
		  new Short(value));
    }

    public synchronized void setIntProperty(String name, int value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name,
		  new Integer(value));
    }

    public synchronized void setLongProperty(String name, long value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name, new Long(value));
    }

    public synchronized void setFloatProperty(String name, float value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name, new Float(value));
    }

    public synchronized void setDoubleProperty(String name, double value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name, new Double(value));
    }

    public synchronized void setStringProperty(String name, String value)
	throws QAExceptionImpl {
	validatePropertyName(name, 1027);
	props.put(name, value);
    }

    public boolean getInternalIsBrowsedMsg() {
	return _isBrowse;
    }

    public void setInternalIsBrowsedMsg(boolean browsed) {
	_isBrowse = browsed;
    }

    public long getInternalContentSize() {
	return _contentSize;
    }

    public void setInternalContentSize(long contentSize) {
	_contentSize = contentSize;
    }

    public boolean getInternalInMemory() {
	return _inMemory;
    }

    public void setInternalInMemory(boolean inMemory) {
	_inMemory = inMemory;
    }

    public void setInternalMessageId(String msgid) {
	_msgid = msgid;
    }

    public void setInternalTimestamp(Date date) {
	_timestamp = date;
    }

    public void setInternalRedelivered(boolean redelivered) {
	_redelivered = redelivered;
    }

    /**
     * Accepts Object but casts to Date, so a non-null value of another type fails with
     * ClassCastException.
     */
    public void setInternalExpiration(Object expiration) {
	if (expiration == null) {
	    _expiration = new Date(Long.MAX_VALUE);
	} else {
	    _expiration = (java.util.Date)expiration;
	}
    }

    public int getContentMode() {
	return _contentMode;
    }

    public void setContentMode(int contentMode) {
	_contentMode = contentMode;
    }

    /**
     * The code picks the message: 1026 yields the retrieve message, any other code the store
     * message; the same code is passed on to throwError.
     */
    private void validatePropertyName(String name, int exceptionType)
	throws QAExceptionImpl {
	if (name == null || name.length() == 0) {
	    String errMsg = 
		exceptionType == 1026 ?
		ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR") :
		ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR");

	    mgrBase.throwError(errMsg, ResMan.getString("IDS_QANYLIB_INVALID_PROP_NAME", name), exceptionType);
	}
    }

    protected void checkIsReadable() throws QAExceptionImpl {
	if (_contentMode != ContentModeType.READING) {
	    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_NOT_READABLE_ERROR"),
			       1005);
		}
    }

    protected void checkIsWriteable() throws QAExceptionImpl {
	if (_contentMode != ContentModeType.WRITING) {
	    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_NOT_WRITEABLE_ERROR"),
			       1005);
		}
    }
     
    /**
     * Copies the parts listed by ukMsg into numbered content chunks stored under the message id,
     * within the caller's transaction. Chunks are filled across part boundaries, so each stored
     * chunk holds chunkSize bytes except possibly the last one.
     */
    protected void writeContent(BeanRepositoryTransaction tx, UnackedMsg ukMsg) throws QAExceptionImpl {
	final int defaultChunkSize = 1048576;
	int chunkSize = defaultChunkSize;
	String msgId = ukMsg.getMsgObject().getMsgId();

	int seqNo = 0;
	String []msgPartIds = ukMsg.getMsgPartIds();

	// The content may already exist; only its first byte is probed.
	try {
	    mgrBase.getMsgRepos().getContentBytesByChunk(msgId, 1, 0, new byte[1], 1, tx);
	    // If we got here, this content already exists
	    return; 
	} catch (NotFoundException e) {
	    // The content does not exist yet
	} catch (BeanRepositoryException e) {
	    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
			       e.getMessage(),
			       1007,
			       e.getErrorCode());
	}

	// The configured size is rounded up to an even number, so 1001 becomes 1002 and 1000 stays
	// 1000; readContent applies the same rule so chunk numbers line up.
	if (mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE") != null) {
	    int maxSizeVal = Integer.parseInt(mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE"));
	    chunkSize = maxSizeVal + (maxSizeVal % 2);
	}
    
	// Compressed path: each part is read in chunkSize blocks and fed to the CompressHelper, whose
	// output fills outputStream until a full chunk can be stored.
	if (getBooleanProperty("ias_Compressed")) {
	    byte[] uncompressed = new byte[chunkSize];
	    byte[] rdbuf = new byte[chunkSize];
	    int rdlen = 0;
	    boolean needSource = true;
	    boolean is_last_chunk = false;

	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    CompressHelper compressHelper = new CompressHelper(chunkSize);
	    for (int i = 0; i < msgPartIds.length; i++) {
		int offset = 0;
		is_last_chunk = false;
		
		do {		    
		    if (needSource) {
			try {
			rdlen = (int)mgrBase.getMsgRepos().getContentBytes(
									   msgPartIds[i],
									   offset, rdbuf, tx);
			} catch (BeanRepositoryException e) {
			    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
					       e.getMessage(),
					       1007,
					       e.getErrorCode());
			}

			// A read of zero or fewer bytes means the part is exhausted; rdlen is forced to 0 so
			// the offset and copy below stay valid.
			if (rdlen <= 0) {
			    is_last_chunk = true;
			    rdlen = 0;
			}
			
			// A short read marks the last block of this part, and only the bytes actually read are
			// handed to the helper.
			if (rdlen < rdbuf.length) {
			    byte[] arr = new byte[rdlen];
			    System.arraycopy(rdbuf, 0, arr, 0, rdlen);
			    is_last_chunk = true;
				compressHelper.setSource(arr);
			}
			else  {
			    compressHelper.setSource(rdbuf);
			}

			offset += rdlen;
			needSource = false;
		    }
		    
		    try {
			// The limit is the space left in the current chunk, so outputStream never grows past
			// chunkSize; for example with chunkSize 1000 and 700 buffered, at most 300 bytes are
			// produced.
			rdlen = compressHelper.uncompress(uncompressed, (chunkSize - outputStream.size()));
		    }
		    catch (java.io.IOException e) {
			// A decompression error is raised only on the part's last block; earlier it is treated
			// as producing nothing, so more source is fetched.
			if (is_last_chunk) 
			    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
					       e.getMessage(),
					       1007);
			rdlen = 0;
		    }
		
		    outputStream.write(uncompressed, 0, rdlen);
		    // No output means the helper needs more input, so the next iteration reads another
		    // block.
		    if (rdlen == 0) {
			needSource = true;
		    }
		    
		    // A chunk is stored when it is full, or when the last part is exhausted and drained
		    // with bytes still pending; sequence numbers start at 1.
		    if (outputStream.size() == chunkSize || 
			(is_last_chunk && needSource && i == msgPartIds.length - 1 && outputStream.size() > 0)) {
			++seqNo;
			MessageObject messageObject = new MessageObject();
			messageObject.setMsgId(msgId);
			messageObject.setSeqNo(seqNo);
			messageObject.setContent(outputStream.toByteArray());
			outputStream.reset();
			
			try {
			mgrBase.getMsgRepos().addContentBytes(messageObject, tx);
			} catch (BeanRepositoryException e) {
			    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
					       e.getMessage(),
					       1007,
					       e.getErrorCode());
			}
		    }
		    
		} while (!is_last_chunk || !needSource);
	    }
	}
	else {
	    // Uncompressed path: parts are read into src until the repository returns -1, and buffered
	    // bytes are stored once at least chunkSize have accumulated.
	    byte []src = new byte[chunkSize];
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    for (int i = 0; i < msgPartIds.length; i++) {
		int rdlen = 0;
		int offset = 0;
		boolean needDataWrite = true;

		while (needDataWrite) {
		    try {
			rdlen = (int)mgrBase.getMsgRepos().getContentBytes(
									   msgPartIds[i],
									   offset, src, tx);
		    } catch (BeanRepositoryException e) {
			mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
					   e.getMessage(),
					   1007,
					   e.getErrorCode());
		    }

		    // Only -1 ends the part; the buffered bytes carry over to the next part instead of
		    // forming a short chunk.
		    if (rdlen == -1)
			needDataWrite = false;
		    else {
		    outputStream.write(src, 0, rdlen);
			offset += rdlen;
		    }

		    if (outputStream.size() >= chunkSize ||
			(!needDataWrite && i == msgPartIds.length - 1 && outputStream.size() > 0)) {
			++seqNo;
			byte[] chunk = outputStream.toByteArray();
			outputStream.reset();
			
			byte[] content;
			// Overflow beyond chunkSize is split: the first chunkSize bytes are stored and the
			// rest go back into the buffer. For chunkSize 4 and 7 buffered bytes, 4 are stored and
			// 3 carried forward.
			if (chunk.length > chunkSize) {
			    System.arraycopy(chunk, 0, src, 0, chunkSize);
			    content = src;
			    outputStream.write(chunk, chunkSize, chunk.length - chunkSize);
			}
			else {
			    content = chunk;
			}

			MessageObject messageObject = new MessageObject();
			messageObject.setMsgId(msgId);
			messageObject.setSeqNo(seqNo);
			messageObject.setContent(content);
			
			try {
			mgrBase.getMsgRepos().addContentBytes(messageObject, tx);
			} catch (BeanRepositoryException e) {
			    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
					       e.getMessage(),
					       1007,
					       e.getErrorCode());
			}   
		    }
		}
	    }
	}
    }
	
    /**
     * Fills buffer from readIndex onward, crossing chunk boundaries as needed, and returns the
     * number of bytes copied; -1 signals an empty buffer, and the result can be less than the
     * buffer length at the end of content.
     */
    protected long readContent(byte[] buffer) throws QAExceptionImpl {
	int count = buffer.length;
	long nread = 0;
	long total_nread = 0;
	// Must match the chunk size computed in writeContent, otherwise chunk numbers and offsets
	// point at the wrong bytes.
	long chunkSize = 1048576;
	if (mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE") != null) {
	    long maxSizeVal = Long.parseLong(mgrBase.getProperty("MAX_IN_MEMORY_MESSAGE_SIZE"));
	    chunkSize = maxSizeVal + (maxSizeVal % 2);
	} 

	if (buffer == null || buffer.length == 0)
            return -1;

	while (count > 0) {
	    // Maps the global position to a chunk and an offset inside it: with chunkSize 1000 and
	    // readIndex 2500 this is chunk 3, offset 500.
	    int offset = (int)(readIndex % chunkSize);
	    int nRequested = 0;
	    int chunk_no = 1 + (int)(readIndex / chunkSize);
	    // A request never crosses a chunk boundary; for an 800-byte buffer at offset 500 the first
	    // pass asks for 500 bytes and the next pass 300 from chunk 4.
	    if (count < (((int)chunkSize) - offset)) {
		nRequested = count;
	    }
	    else {
		nRequested = (int)chunkSize - offset;
	    }
	    
	    byte[] arr = new byte[nRequested];
	    try {
		// Each chunk read runs in its own sub-transaction; the finally block runs cleanup on every
		// exit path.
		BeanRepositoryTransaction tx = mgrBase.startSubTransaction();
		nread = mgrBase.getMsgRepos().getContentBytesByChunk(_msgid, chunk_no, offset, arr, nRequested, tx);
		mgrBase.endSubTransaction();
	    } catch (NotFoundException e) {
		        // A missing chunk means the end of content, so the bytes gathered so far are
		        // returned.
		        return total_nread;
	    } catch (BeanRepositoryException e) {
		mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
				   e.getMessage(),
				   1007,
				   e.getErrorCode());
	    } finally {
	        mgrBase.cleanUpSubTransaction();
	    }

	    for (int i = 0; i < nread; i++) {
		buffer[(int)total_nread + i] = arr[i];
	    }

	    if (nread > 0) {
		readIndex += nread;
		total_nread += nread;
		count -= (int)nread;
	    }

	    // A short read means the chunk had fewer bytes than asked, taken as the end of content.
	    if (nread != nRequested) {
		break;
	    }
	}

	return total_nread;
    }

    /**
     * Brings predefined properties up to date before they are read. Status, status time and
     * transmission status are loaded from the repository row with this message id; delivery count
     * and message type default to 0 when unset; other names are left alone.
     */
    private void checkSpecialMessageProperty(String name)
	throws QAExceptionImpl {
	validatePropertyName(name, 1026);
	String propName = null;
	if ("ias_Status".equals(name)) {
	    propName = "Status";
	} else if ("ias_DeliveryCount".equals(name)) {
	    if (props.get(name) == null) {
		setIntProperty(name, 0);
	    }
	    return;
	} else if ("ias_StatusTime".equals(name)) {
	    propName = "StatusTime";
	} else if ("ias_MessageType".equals(name)) {
	    if (props.get(name) == null) {
		setIntProperty(name, 0);
	    }
	    return;
	} else if ("ias_TransmissionStatus".equals(name)) {
	    propName = "SyncStatus";
	} else {
	    // not a predefined property name
	    return;
	}

	// The single parameter is bound to _msgid when the scalar is fetched below.
	FilterByCondition qc = new FilterByCondition("dr.MsgId = ?",
						  1,
						  null);
	try {
	    BeanRepositoryTransaction tx = mgrBase.startSubTransaction();
	    Object value = mgrBase.getMsgRepos().getScalar(propName,
							   qc,
							   new Object[]{_msgid},
							   tx);
	    
	    mgrBase.endSubTransaction();
	    // Goes through setProperty so the fetched value is stored under its runtime type, for
	    // example a Date becomes epoch milliseconds.
	    setProperty(name, value);
	    
	} catch (NotFoundException r) {
	    // handled silently
	} catch (BeanRepositoryException e) {
	    mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
			       e.getMessage(),
			       1007,
			       e.getErrorCode());
	} finally {
	    mgrBase.cleanUpSubTransaction();
	}
    }
}
