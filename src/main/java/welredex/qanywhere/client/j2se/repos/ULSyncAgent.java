package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.AgentParams;
import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;
import welredex.qanywhere.client.j2se.util.Utility;
import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QAPreparedStatement;
import welredex.qanywhere.dbi.QAResultSet;
import welredex.qanywhere.dbi.QASQLException;
import welredex.qanywhere.standaloneclient.QAException;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
   This class implements the SyncAgent interface for UltraLite QAnywhere clients.
   The class is package private.
   It does the synchronization of UltraLite QAnywhere clients.
 **/
class ULSyncAgent implements SyncAgent
{
	public static final int BEFORE_901 = 0;
	public static final int BEFORE_1200_GA = 1;
	public static final int NO_UPGRADE_NEEDED = 2;
	public static final int INVALID_UPGRADE = 3;
	
	/**
	 * Constructor.
	 */
	public ULSyncAgent( RepositoryManagerBase reposMgr )
	    throws QAExceptionImpl
	{
		reposFactory = RepositoryFactory.createFactory( reposMgr );
		reposFactory.open();
	}	// ctor.
		
	/**
	 * Implementation of SyncAgent.synchronize()
	 */
	public boolean synchronize()
		throws BeanRepositoryException, QAExceptionImpl
	{
		synchronized( syncLock )
		{	// Don't continue if agent is closing.
			if( !open )
				return false;
				
			return doSync();
		}

	}	// synchronize.
	
	/**
	 * Implementation of SyncAgent.executeDeleteEngine()
	 */
	public void executeDeleteEngine()
		throws QAExceptionImpl, BeanRepositoryException
	{
		synchronized( syncLock )
		{	// Don't continue if agent is closing.
			if( !open )
				return;

			// Execute delete engine.
			deleteMessages();
		}

	}	// executeDeleteEngine.

	/**
	 * Poll the lightweight notifier for a server notification.
	 */
	public String pollLightWeightNotifier( String mlAddress )
		throws QAExceptionImpl, BeanRepositoryException
	{
		String notifValue = null;
		BeanRepositoryTransaction reposTrans = null;
		synchronized( syncLock )
		{	
			if( reposFactory == null )
				return null;

			try
			{
				reposTrans = reposFactory.startTransaction();
				Object obj = executeScalar( reposTrans.getConnection(),
					"select ml_get_server_notification(?, ?, ?)",
					new Object[] { "QAnyLWNotifier_client", mlAddress, agentParams.getStoreId() } );
				reposTrans.commit();
				reposTrans = null;
				notifValue = ( obj == null ? null : (String)obj );
    		}
		    catch( QASQLException ex )
		    {	// Change ex to BRE.
		    	throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		    }
			finally
			{
			    cleanUp( null, null, reposTrans );	            
	   		}
		}

		return notifValue;
		
	}	// pollLightWeightNotifier.
	
	/**
	 * Queue a system or crash message.
	 */
	public void sendSystemMessage( RepositoryManagerBase reposMgr, String sysNetConfig, int sysMessageType )
		throws BeanRepositoryException, QAExceptionImpl
	{
		// We only support message types 13 and 14.
		if( sysMessageType != 13 &&
			sysMessageType != 14 )
		{
			return;
		}

		synchronized( syncLock )
		{
		    BeanRepositoryTransaction reposTrans = null;
	        try
		    {
				reposTrans = reposFactory.startTransaction();
				
				// Construct message and set system properties.
				QATextMessage textMsg = reposMgr.createTextMessage();
				textMsg.setIntProperty( "ias_MessageType", sysMessageType );
				
				// Message type 14 carries the system network configuration.
				if( sysMessageType != 13 )
				{
					GlobalPropsRepository gpRepos = reposFactory.createGlobalPropsRepository();
					GlobalPropertyObject gpBean = new GlobalPropertyObject();
					String[] propNames =
					{
						"ias_Adapters",
						"ias_RASNames",
						"ias_Network.Adapter",
						"ias_Network.RAS",
						"ias_Network.IP",
						"ias_Network.MAC",
						
					};
					
					// Get system properties and stuff them into the message.
					StringBuffer buf = new StringBuffer( sysNetConfig.length() );
					char c;
					boolean isNetworkUp = false;
					for( int i = 0, pos = 0; i < propNames.length; i++ )
					{	// Grab substring delimited by '!'.
						for( ; pos < sysNetConfig.length(); ++pos )
						{
							c = sysNetConfig.charAt( pos );
							if( c == '!' )
								break;
							buf.append( c );
						}
				
						// We have a field.
						// Skip past the delimiter.
						++pos;
						
						// Check for "no network".
						if( i == 4 && !buf.toString().equals( "0.0.0.0" ) )
						{
							isNetworkUp = true;
						}
				
						// Set message property.
						textMsg.setStringProperty( propNames[i], buf.toString() );
						
						// Now write info back to the global properties repository.
						gpBean.setName( propNames[i] );
						gpBean.setModifiers( 0 );
						gpBean.setValue( buf.toString() );
						gpBean.setLast_Modified( null );
						gpRepos.upsert( gpBean, reposTrans );
						
						buf.delete( 0, buf.length() );
					}
					
					// Set network status property.
					textMsg.setBooleanProperty( "ias_NetworkStatus", isNetworkUp );
				}
		    
	   		// Queue the system/crash message.
	   		reposMgr.putMessageWithTrans( "system", textMsg, 60000, reposTrans );

		    // Commit transaction.
            reposTrans.commit();
            reposTrans = null;	
		    }
			catch( QAException e )
			{	// Throw appropriate exception type.
				throw ( QAExceptionImpl )e;
			}
			finally
			{
	        	cleanUp( null, null, reposTrans );
	   		}
		}

	}	// sendSystemMessage.

	/**
	 * Initialize UltraLite database.
	 */
	public static void initializeStore( QAConnection con, String storeID )
	    throws BeanRepositoryException
	{
        try
        {
        	switch( getUpgradeStoreFrom( con ) )
        	{
        	case BEFORE_901:
        		// Create user.
        		createUser( con );
		        createSchema( con, ULSchema.qanywhereSchema, "ml_qa_user_group" );
		        // Create context-free repositories from schema.
		        createSchema( con, ULSchema.qanywhereContextFreeSchema, "ml_qa_user_group" );
		        createSchema( con, ULSchema.qanywhereDboContextFreeSchema, "dbo" );
		        // Add default global properties.
				setDefaultGlobalProperties( con, new String[][] 
				{
					{ "ias_StoreVersion", String.valueOf( 90 ), String.valueOf( 0 ) },
					{ "ias_StoreInitialized", "true", String.valueOf( 0 ) },
					{ "ias_Stored_End_Progress", "0", String.valueOf( 3 ) },
				});
	        	setAgentID( con, storeID );
        		break;
        		
        	case BEFORE_1200_GA:
		        // Upgrade to context-free store.
		        upgradeFromBefore1200GA( con );
        		break;

        	case NO_UPGRADE_NEEDED:
        		break;

        	default:
                throw new IllegalArgumentException();
        	}

	        con.commit();
			con = null;
        }
        catch( QASQLException ex )
        {	// Change to BRE.
        	throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
        }
        finally
        {
	        if( con != null )
		    {
	        	try{ con.rollback(); } catch( QASQLException ex2 ) {}
        	}
        }
	    
	}	// initializeStore.

	/**
	 * Determines if agent is ready to synchronize.
	 */
	public boolean canSynchronize( long triggerTime, long timeNow )
	{
		if( !open )
			return false;

		// Otherwise we are cool!
		return true;

	}	// canSynchronize.

	/**
	 * Intitialize agent with agent parameters.
	 */
	public void initialize( AgentParams agentParams )
	{
		synchronized( syncLock )
		{	// Already open?
			if( open )
				return;

			open = true;
				    
			// If parameters were not supplied then just return.
			if( agentParams == null )
	        	return;
			
			this.agentParams = agentParams;
			
			// Check for null connection string.
			if( agentParams.getMLConnString() == null )
	        	agentParams.setMLConnString( "host=localhost;port=2439" );

			// Check for null user name.
			if( agentParams.getUserName() == null )
	        	agentParams.setUserName( agentParams.getStoreId() );
		}

	}	// initialize.
	
	/**
	 * Implementation of SyncAgent.close()
	 */
	public void close()
		throws QAExceptionImpl, BeanRepositoryException
	{
		synchronized( syncLock )
		{	// Already closed?
			if( !open )
				return;

			open = false;
			
			if( reposFactory != null )
			{
				reposFactory.close();
				reposFactory = null;
			}
		}
	}	// close.
		
	//============================================================
	// Private methods.
	//============================================================
	private static void createUser( QAConnection con )
		throws QASQLException
	{
		con.grantConnectTo( "ml_qa_user", "qanywhere" );	
	}
	
	/*
	 * Create schema in an UltraLite database.
	 */
	private static void createSchema( QAConnection con, ULSchema.SchemaDefinition[] schemaDef, String userGroup )
	    throws QASQLException
	{
		for( int i = 0; i < schemaDef.length; i++ )
		{
			ULSchema.SchemaDefinition def = schemaDef[i];
			String verb = "";
			switch( def.getType() )
			{
			case 5:
				verb = "create table";
				break;
			case 6:
				verb = "create publication";
				break;
			case 8:
				verb = "create global temporary table";
				break;
			default:
				continue;
			}
			try
			{
				if( def.getType() == 5 )
				{	// Table already exists, skip it.
					executeScalar( con, "select 1 from " + def.getName(), new Object[0] );
					continue;
				}
			}
			catch( QASQLException e )
			{
				// If it doesn't exist (-141), then create.
				if( e.getErrorCode() != -141 )
					continue;
			}
			try
			{
				executeNonQuery( con, verb + " " + def.getName() + " " + def.getBody(), new Object[0] );
			}
			catch( QASQLException e )
			{
				if( e.getErrorCode() != -110 )	// Already exist?
				{	// Something went wrong with CREATE.
					throw e;
				}
			}
		}
	}	// createSchema.
	
	/**
	 * Update existing stores created before 1200GA to use the context-free schema.
	 */
	private static void upgradeFromBefore1200GA( QAConnection con ) throws QASQLException
	{
			// Drop Last_Modified and add it back in as NOT NULL.
			executeNonQuery( con, "alter table ml_qa_user_group.ml_qa_global_props_client_nosync drop Last_Modified", new Object[0] );
			executeNonQuery( con, "alter table ml_qa_user_group.ml_qa_global_props_client_nosync add Last_Modified unsigned bigint not null", new Object[0] );

			// Set new properties.
			setDefaultGlobalProperties( con, new String[][] 
			{
				{ "ias_Stored_End_Progress", "0", String.valueOf( 3 ) },
				{ "ias_StoreVersion", String.valueOf( 90 ), String.valueOf( 0 ) }
			} );
	}	// upgradeFromBefore1200GA.

	/*
	 * Assign a unique synchronization id to the agent.
	 */
	private static void setAgentID( QAConnection con, String storeID )
	    throws QASQLException
	{	// Make sure that if ias_StoreID is already set, it is the same as storeID.
		try
		{
			Object obj = executeScalar( con, "select Value from ml_qa_user_group.ml_qa_global_props_client_nosync where Name = ? FOR READ ONLY", new Object[] { "ias_StoreID" } );
			
			if( obj != null && obj.equals( storeID ) )
				return;
			
			if( obj != null )
				throw new IllegalArgumentException();
		}
		catch( QASQLException ex )
		{	// No row found?
			if( ex.getErrorCode() != 100 )
			{	// Something else went wrong.
				throw ex;
			}
		}

		// First check to see if db already has different remoteID set.
		String prevRemoteID = con.getDatabaseOption( "ml_remote_id" );
		if( prevRemoteID == null )
		{
			con.setDatabaseOption( "ml_remote_id", storeID );
		}
		else if( !prevRemoteID.equals( storeID ) )
		{
			throw new IllegalArgumentException();
		}
		
		// Set store ID.
		executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_global_props_client_nosync" +
	            	 " (Client,Name,Modifiers,Last_Modified,Value) values( 'c', ?, ? , 1, ? )",
	            	 new Object[] { "ias_StoreID", String.valueOf( 0 ), storeID } );
		
		// Create sync status entry.
		executeNonQuery( con, "INSERT INTO ml_qa_user_group.ml_qaagent_sync_status_nosync" +
            " (Ml_user, Sync_flag) VALUES( ?, 0)",
            new Object[] { storeID } );
	}

	/*
	 * Set default global properties.
	 */
	private static void setDefaultGlobalProperties( QAConnection con, String[][] props )
	    throws QASQLException
	{
		for( int i = 0; i < props.length; i++ )
		{	// Record exist?
			Object count = executeScalar( con, "select count(*) from ml_qa_user_group.ml_qa_global_props_client_nosync" +
									" where Client = 'c' and Name =? FOR READ ONLY", new Object[] { props[i][0] } );
			if( count == null || count.toString().equals( "0" ) )
			{	// no, insert.
				executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_global_props_client_nosync" +
										" (Client,Name,Modifiers,Last_Modified,Value) values( 'c', ?, ? , 1, ? )",
										new Object[] { props[i][0], props[i][2], props[i][1] } );
			}
			else
			{	// yes, and update it.
				executeNonQuery( con, "update ml_qa_user_group.ml_qa_global_props_client_nosync" +
									   " set Value = ?, Modifiers = ? where Client = 'c' and Name = ?",
									   new Object[] { props[i][1], props[i][2], props[i][0] } );			
			}
		}
	}	// setDefaultGlobalProperties.

	/**
	 * Get what store version (if any) this store should be upgraded from.
	 * @param con QAConnection to UltraLite database.
	 * @return BEFORE_901, BEFORE_1200_GA or NO_UPGRADE_NEEDED.
	 */
	private static int getUpgradeStoreFrom( QAConnection con ) throws QASQLException
	{
		// Determine if this is the first time this store is used.
		// Catch assumes 0 version.
		int storeVersion = 0;
		try
		{
			executeScalar( con, "select 1 from ml_qa_user_group.ml_qa_global_props_client_nosync FOR READ ONLY", new Object[0] );
		}
		catch( QASQLException ex )
		{	// 0 version?
			return BEFORE_901;
		}
		
		// Otherwise determine what the version number is.
		try
		{
			Object obj = executeScalar( con, "select Value from ml_qa_user_group.ml_qa_global_props_client_nosync where Name = ? FOR READ ONLY", new Object[] { "ias_StoreInitialized" } );
			if( obj == null )
			{	// 0 version?
				return BEFORE_901;
			}
			if( !"true".equalsIgnoreCase( obj.toString() ) )
			{	// 0 version?
				return BEFORE_901;
			}
			
			// Otherwise get the store version number.
			obj = executeScalar( con, "select Value from ml_qa_user_group.ml_qa_global_props_client_nosync where Name = ? FOR READ ONLY", new Object[] { "ias_StoreVersion" } );
			storeVersion = Integer.parseInt( (String)obj );
		}
		catch( QASQLException ex )
		{	// Row-not-found errors are passed on, others assume 0 version.
			if( ex.getErrorCode() == 100 )
				throw ex;
			return BEFORE_901;
		}
		catch( NumberFormatException ex )
		{	// 0 version?
			return BEFORE_901;
		}

		// All cool?
		if( storeVersion >= 90 )
			return NO_UPGRADE_NEEDED;
		
		return BEFORE_1200_GA;

	}	// getUpgradeStoreFrom.

	/*
	 * Execute delete queries.
	 */
	private void deleteMessages()
		throws BeanRepositoryException, QAExceptionImpl
	{
		if( reposFactory == null )
			return;
			
		BeanRepositoryTransaction reposTrans = null;
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			reposTrans = reposFactory.startTransaction();
			QAConnection con = reposTrans.getConnection();
			
			// Return expired messages with status 1 that are not uploaded or marked for deletion.
			try
			{
				pStmt = con.prepareStatement( 
	            	  "select s1.MsgId, s1.Address, s1.Originator " +
	            	  "from ml_qa_user_group.ml_qa_delivery_client s1, ml_qa_user_group.ml_qa_delivery_staging_client_nosync s2 " +
					  "where s1.MsgId = s2.MsgId and s1.Address = s2.Address " +
					  "and s1.Expires < current timestamp and s1.Status = 1 " +
					  "and ( s2.SyncStatus in (0,2) ) FOR READ ONLY" );

				resultSet = executeQuery( pStmt, new Object[0] );
				while( resultSet.next() )
				{
					Object id = resultSet.getObject( 1 );
					Object address = resultSet.getObject( 2 );
					Object originator = resultSet.getObject( 3 );
					
					// Fix up delivery sub-table record.
					executeNonQuery( con,
						"update ml_qa_user_group.ml_qa_delivery_client " +
						"set Target = ?, Status = ? " +
						"where MsgId = ? and Address = ?",
						new Object[] { originator, new Integer( 30 ), id, address } );
				}
			}
			finally
			{
				cleanUp( pStmt, resultSet, null );
				pStmt = null;
				resultSet = null;
			}
		
			// Return expired uploaded messages targeted at this store.
			try
			{
				pStmt = con.prepareStatement( 
						  "select s1.MsgId, s1.Address, s1.Originator " +
					  	  "from ml_qa_user_group.ml_qa_delivery_client s1, ml_qa_user_group.ml_qa_delivery_staging_client_nosync s2 " +
						  "where s1.MsgId = s2.MsgId and s1.Address = s2.Address " +
						  "and s1.Expires < current timestamp and s1.Status = 1 " +
	          		      "and ( s2.SyncStatus = 1 and s1.Target = ? ) FOR READ ONLY" );
	
	            resultSet = executeQuery( pStmt, new Object[] { agentParams.getStoreId() } );
				while( resultSet.next() )
				{
					Object id = resultSet.getObject( 1 );
					Object address = resultSet.getObject( 2 );
					Object originator = resultSet.getObject( 3 );
					
					// Fix up delivery sub-table record.
					executeNonQuery( con,
						"update ml_qa_user_group.ml_qa_delivery_client " +
						"set Target = ?, Status = ? " +
						"where MsgId = ? and Address = ?",
						new Object[] { originator, new Integer( 30 ), id, address } );

					// Reset the sync status of this message.
					executeNonQuery( con,
						"update ml_qa_user_group.ml_qa_delivery_staging_client_nosync " +
						"set SyncStatus = ? " +
						"where MsgId = ? and Address = ?",
						new Object[] { new Integer( 0 ), id, address } );
				}
			}
			finally
			{
				cleanUp( pStmt, resultSet, null );
				pStmt = null;
				resultSet = null;
			}
			
			// Delete all messages with status 20 or higher.
			try
			{
				pStmt = con.prepareStatement( 
					  "select s1.MsgId, s1.Address, s1.Originator " +
					  "from ml_qa_user_group.ml_qa_delivery_client s1, ml_qa_user_group.ml_qa_delivery_staging_client_nosync s2 " +
					  "where s1.MsgId = s2.MsgId and s1.Address = s2.Address and s1.Status >= 20 " +
					  "and ( s1.Originator is null or s1.Originator = ? or ( s2.SyncStatus = 1 and s1.Originator <> ? )) " +
					  "FOR READ ONLY" );
	
	            resultSet = executeQuery( pStmt, new Object[] { agentParams.getStoreId(), agentParams.getStoreId() } );
				while( resultSet.next() )
				{
					Object msgId = resultSet.getObject( 1 );
					Object address = resultSet.getObject( 2 );
					Object originator = resultSet.getObject( 3 );
					boolean stopDoingSync = true;
					
					// Delete this message's data from the no-sync tables.
					Object[] parms = new Object[] { msgId };
					executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_delivery_staging_client_nosync where MsgId = ?", parms );
					executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_repository_props_client_nosync where MsgId = ?", parms );
					executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_repository_content_client_nosync where MsgId = ?", parms );
					executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_status_history_client_nosync where MsgId = ?", parms );

					// Deletes are only synchronized for messages originated by this store
					// and addressed to it.
					if( agentParams.getStoreId().equals( originator ) && address != null )
					{
						if( ((String)address).startsWith( agentParams.getStoreId() ) )
							stopDoingSync = false;
					}

					if( stopDoingSync )
					{
						executeNonQuery( con, "stop synchronization delete", new Object[0] );
					}

					try
					{
						// Delete this message's data from the synchronized tables.
						executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_delivery_client where MsgId = ?", parms );
						executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_repository_client where MsgId = ?", parms );
					}
					finally
					{
						if( stopDoingSync )
						{
							executeNonQuery( con, "start synchronization delete", new Object[0] );
						}
					}
					
				}
			}
			finally
			{
				cleanUp( pStmt, resultSet, null );
				pStmt = null;
				resultSet = null;
			}
			
			// All done!
            reposTrans.commit();
            reposTrans = null;	
		}
		catch( QASQLException ex )
		{	// Change ex to BRE.
	    	throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
        	cleanUp( null, null, reposTrans );
	    }
		
	}	// deleteMessages.
	
	/**
	 * Do the synchronization.
	 * @return true if the incremental upload limit was exceeded while marking messages to upload.
	 */
	private boolean doSync() 
		throws BeanRepositoryException, QAExceptionImpl
	{
		// If repository or params are null then return here.
		if( reposFactory == null || agentParams == null )
			return false;
			
		boolean uploadLimitExceeded = false;
		BeanRepositoryTransaction reposTrans = null;
		try
		{
			reposTrans = reposFactory.startTransaction();
			QAConnection con = reposTrans.getConnection();
			
			// Mark the messages to upload in the staging tables.
			uploadLimitExceeded = markMessagesToUpload( con );
			
			// Commit it now!
            reposTrans.commit();
            reposTrans = reposFactory.startTransaction();

			// Stage global properties.
			stageGlobalProps( con );
            reposTrans.commit();
            reposTrans = null;	
			
			String mlConnStr = agentParams.getMLConnString();
			String syncPublication = "ml_qa_3";
			String qanywherePublication = "ml_qa_repository_pub";
			String userName = agentParams.getUserName();
			String password = agentParams.getPassword();
			int type = agentParams.getType();
			
			boolean synced;
			try
			{
				synced = con.synchronize( mlConnStr, userName, password, type, syncPublication, qanywherePublication );
			}
			catch( QASQLException ex )
			{	// Set the staged messages back to not uploaded so that they can be re-uploaded.
				// The original exception is still thrown.
				try
				{
					reposTrans = reposFactory.startTransaction();
					markMessagesAsUploaded( con, 0 );
					reposTrans.commit();
		            reposTrans = null;	
				}
				catch( Exception ex2 )
				{
				}
				throw ex;
			}

			if( synced )
			{
				// Mark the staged messages as uploaded.
				reposTrans = reposFactory.startTransaction();
				markMessagesAsUploaded( con, 1 );
				reposTrans.commit();
	            reposTrans = null;	

				// Copy the global properties that may have been changed on the server.
				reposTrans = reposFactory.startTransaction();
				unstageGlobalProps( con );
				reposTrans.commit();
	            reposTrans = null;	
	
				// Populate delivery staging table from downloaded messages.
				reposTrans = reposFactory.startTransaction();
				populateDeliveryStaging( con );
				reposTrans.commit();
	            reposTrans = null;	
	
				// Populate properties repository.
				reposTrans = reposFactory.startTransaction();
				populateMsgProps( con );
				reposTrans.commit();
	            reposTrans = null;	
	
				// Repopulate status history table.
				reposTrans = reposFactory.startTransaction();
				populateStatusHistory( con );
				reposTrans.commit();
	            reposTrans = null;	

				// Update sync staging progress.
				reposTrans = reposFactory.startTransaction();
				updateSyncProgress( con );
				reposTrans.commit();
				reposTrans = null;	
			}
			else
			{	// Set the staged messages back to not uploaded.
				reposTrans = reposFactory.startTransaction();
				markMessagesAsUploaded( con, 0 );
				reposTrans.commit();
	            reposTrans = null;	
			}
		}
   		catch( QASQLException ex )
   		{	// Change ex to BRE.
	    	throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
   		}
		finally
		{
        	cleanUp( null, null, reposTrans );
	    }
		
		return uploadLimitExceeded;

	}	// doSync.

	/**
	 * Cleanup database resources.
	 */
	static void cleanUp( QAPreparedStatement pStmt, QAResultSet resultSet, BeanRepositoryTransaction reposTrans )
	{
		try
		{
			if( reposTrans != null )
			{
				reposTrans.rollback();
	        }
			if( resultSet != null )
			{
	            resultSet.close();
			}
			if( pStmt != null )
			{
	            pStmt.close();
			}
	    }
	    catch( QASQLException ex )
	    {
	    	// Swallow ....
	    }
	    catch( BeanRepositoryException ex )
	    {
	    	// Swallow ....
	    }
		
	}	// cleanUp.

	static void bindParameters( QAPreparedStatement stmt, Object[] parms ) 
	    throws QASQLException
	{
		if( parms == null )
			return;
			
		for( int i = 0; i < parms.length; i++ )
		{
			if( parms[i] == null )
			{
				stmt.setNull( i + 1 );
	        }
			else
			{
	            stmt.setObject( i + 1, parms[i] );
			}
		}
	}
	
    static void executeNonQuery( QAConnection con, String sql, Object[] parms ) 
    	throws QASQLException
    {
        QAPreparedStatement pStmt = null;
	    try
	    {
	    	pStmt = con.prepareStatement( sql );
	    	
	    	// Bind parameters.
	    	bindParameters( pStmt, parms );

	        // Execute query.	        
	    	pStmt.executeStatement();
        }
        finally
        {
        	cleanUp( pStmt, null, null );
        }
    }
 
    static QAResultSet executeQuery( QAPreparedStatement pStmt, Object[] parms ) 
	    throws QASQLException
	{
		bindParameters( pStmt, parms );
		return pStmt.executeQuery();
	}

	static Object executeScalar( QAConnection con, String sql, Object[] parms ) 
	 	throws QASQLException
    {
        QAPreparedStatement pStmt = null;
        QAResultSet resultSet = null;
	    try
	    {
	    	pStmt = con.prepareStatement( sql );
	    	
	    	// Bind parameters.
	    	bindParameters( pStmt, parms );
	    	
	        // Execute query.	        
	    	resultSet = pStmt.executeQuery();
            if( !resultSet.next() )
            {	// No rows.
            	return null;
    		}
    		
    		return resultSet.getObject( 1 );
        }
        finally
        {
        	cleanUp( pStmt, resultSet, null );
        }
    }

	/**
	 * Changes numeric query results to int.
	 */
	private int toInt( Object result ) 
		throws BeanRepositoryException
	{
		if( result != null )
		{
			if( result instanceof Short )
			{
				return ((Short)result).intValue();
			}
			else if( result instanceof Integer )
			{
				return ((Integer)result).intValue();
			}
			else if( result instanceof Long )
			{
				return ((Long)result).intValue();
			}
			else if( result instanceof String )
			{
				try
				{
					return Integer.parseInt( (String)result );
				}
				catch( NumberFormatException e )
				{
					// Do nothing.
				}
			}
		}
		
		throw new BeanRepositoryException( "Invalid Object type" );
	}
	
	/*
	 * Increment global property sync progress.
	 */
	private void updateSyncProgress( QAConnection con ) 
		throws QASQLException
	{
		QAPreparedStatement pStmt = null;
		try
		{
			executeNonQuery( con, "UPDATE ml_qa_user_group.ml_qa_global_props_client_nosync" +
		                    			" set Value = Value + 1" +
		                    			" where Client = 'c' and" + 
		                    			" Name = 'ias_Stored_End_Progress'", new Object[0] );
		}
		finally
		{
        	cleanUp( pStmt, null, null );
		}
	}
	
	/**
	 * Repopulate ml_qa_status_history_client_nosync table from the delivery tables.
	 */
	private void populateStatusHistory( QAConnection con ) 
		throws BeanRepositoryException, QASQLException
	{
		Object status, syncStatus, msgIDOb, addrOb;
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			pStmt = con.prepareStatement( 
				"select s1.MsgId, s1.Address, s1.Status, s2.SyncStatus " +	// 1 2 3 4
			    "from ml_qa_user_group.ml_qa_delivery_client s1, " +
			    "ml_qa_user_group.ml_qa_delivery_staging_client_nosync s2 " +
			    "where s1.MsgId = s2.MsgId and s1.Address = s2.Address" +
			    " FOR READ ONLY" );
			
	        resultSet = executeQuery( pStmt, new Object[0] );
            while( resultSet.next() )
            {
				msgIDOb = resultSet.getObject( 1 );
				addrOb = resultSet.getObject( 2 );
				status = resultSet.getObject( 3 );
				syncStatus = resultSet.getObject( 4 );
				
				// Record does not exist in status history no-sync table yet.
				if( toInt( executeScalar( con, "select if exists( select * from ml_qa_user_group.ml_qa_status_history_client_nosync" +
					" where MsgId = ? ) then 1 else 0 endif FOR READ ONLY", new Object[] { msgIDOb } ) ) == 0 )
					{
						if( toInt( syncStatus ) != 1 )
							continue;

						executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_status_history_client_nosync" + 
								      "(MsgId, Address, Status, StatusTime, SyncStatus ) " +
							  "values( ?, ?, ?, current timestamp, ? )",
								new Object[] 
								{ 
										  msgIDOb,
										  addrOb,
										  new Integer( 1 ),
										  syncStatus
								} );
					}
					else if( toInt( status ) == 20 && 
						toInt( executeScalar( con, "select if exists( select * from ml_qa_user_group.ml_qa_status_history_client_nosync" +
								" where MsgId = ? and Status >= 20 ) then 1 else 0 endif FOR READ ONLY", new Object[] { msgIDOb } ) ) == 0 )
					{	// Is there a status 1 row that was not uploaded?
						if( toInt( executeScalar( con, "select if exists( select * from ml_qa_user_group.ml_qa_status_history_client_nosync" +
								" where MsgId = ? and Status = 1 and SyncStatus = 0" +
								  " ) then 1 else 0 endif FOR READ ONLY", new Object[] { msgIDOb } ) ) == 1 )
						{
							executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_status_history_client_nosync" + 
								      "(MsgId, Address, Status, StatusTime, SyncStatus ) " +
							  "values( ?, ?, ?, current timestamp, ? )",
								new Object[] 
								{ 
										  msgIDOb,
										  addrOb,
										  status,
										  new Integer( 1 )
								} );
						}
					}
			}
		}
		catch( QASQLException ex )
		{	// Table is initially empty.
			if( ex.getErrorCode() == 100 )
			{
				return;
			}
			
			throw ex;
		}
		finally
		{
        	cleanUp( pStmt, resultSet, null );
		}
		
	}	// populateStatusHistory.
	
	/**
	 * Populate ml_qa_repository_props_client_nosync table from the properties of downloaded messages.
	 */
	private void populateMsgProps( QAConnection con ) 
		throws QASQLException, BeanRepositoryException
	{
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			// Only unexpired messages with status 1 that were not originated by this agent.
			pStmt = con.prepareStatement( 
				"select s1.MsgId, s1.Props " +	// 1 2
			    "from ml_qa_user_group.ml_qa_repository_client s1, " +
			    	"ml_qa_user_group.ml_qa_delivery_client s2, " +
			    	"ml_qa_user_group.ml_qa_delivery_staging_client_nosync s3 " +
			    "where s1.MsgId = s2.MsgId and s1.MsgId = s3.MsgId and s2.Status = 1" +
			   	" and Originator <> ?" +
			   	" and s3.ReceiverId is null" +
			    " and ( s2.Expires is null or s2.Expires > current timestamp )" +
			   	" FOR READ ONLY" );
			
	        resultSet = executeQuery( pStmt, new Object[] { agentParams.getStoreId() } );
            while( resultSet.next() )
            {
            	if( resultSet.getObject( 2 ) == null )
            		continue;
            	Object msgIDOb = resultSet.getObject( 1 );

				// Message populated ml_qa_repository_props_client_nosync already?
				if( toInt(executeScalar( con, "select if exists( select * from ml_qa_user_group.ml_qa_repository_props_client_nosync" +
					" where MsgId =? ) then 1 else 0 endif FOR READ ONLY", new Object[] { msgIDOb } ) ) != 0 )
						continue;            	

            	Object propsOb = resultSet.getObject( 2 ); 
				HashMap props = null;
            	try
            	{
            		props = Utility.unflattenProperties( (byte[])propsOb );
    			}
    			catch( IOException e )
    			{
    				throw new BeanRepositoryException( e.getMessage() );
    			}
    			
				// Now populate properties table.
				Set propNames = props.keySet();
				Iterator it = propNames.iterator();
				Object entry;
				while( it.hasNext() )
				{
					entry = it.next();
					propsOb = props.get( entry );
					if( propsOb != null )
					{	// Booleans are stored as "1" or "0".
						if( propsOb instanceof Boolean )
						{
							propsOb = ((Boolean)propsOb).booleanValue() ? "1" : "0";
						}
						else
						{	// Convert all other values to string.
							propsOb = propsOb.toString();
						}
					}
					executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_repository_props_client_nosync" +
						      " (MsgId, Name, Value) " +
					  "values( ?, ?, ? )",
						new Object[] 
						{ 
								  msgIDOb,
								  entry,
								  propsOb
						} );
               }
           }
	   }
	   finally
	   {
	   	cleanUp( pStmt, resultSet, null );
	   }

	}	// populateMsgProps.
 
	/*
	 * Populate ml_qa_delivery_staging_client_nosync table with the messages in ml_qa_delivery_client.
	 */
	private void populateDeliveryStaging( QAConnection con ) 
		throws QASQLException
	{
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			pStmt = con.prepareStatement( "select MsgId, Address from ml_qa_user_group.ml_qa_delivery_client FOR READ ONLY" );
			resultSet = executeQuery( pStmt, new Object[0] );
			Object msgIDOb, addrOb;
            while( resultSet.next() )
            {
				msgIDOb = resultSet.getObject( 1 );
				addrOb = resultSet.getObject( 2 );

				try
				{
					executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_delivery_staging_client_nosync (MsgId, Address) " +
						  "values( ?, ? )", new Object[] { msgIDOb, addrOb } );
				}
				catch( QASQLException ex )
				{	// Row already staged (-193) is ok.
					if( ex.getErrorCode() != -193 )
						throw ex;
				}
			}
        }
        finally
        {
        	cleanUp( pStmt, resultSet, null );
        }

	}	// populateDeliveryStaging.
  
	/*
	 * Getter of global property "ias_Stored_End_Progress"
	 */
	private int getSyncProgress( QAConnection con ) 
		throws QASQLException
	{
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			int start = 0;
	        try
	        {
				pStmt = con.prepareStatement( "select Value from ml_qa_user_group.ml_qa_global_props_client_nosync" +
						" where Name = ? FOR READ ONLY" );
				
		        resultSet = executeQuery( pStmt, new Object[] { "ias_Stored_End_Progress" } );
	            if( resultSet.next() )
	            {
					Object o = resultSet.getObject( 1 );
	                if( o != null )
	                {	// Parse as double and truncate to int.
	        			start = ( int ) Double.parseDouble( (String)o );
	                }
	            }
	        }
	        catch( NumberFormatException e )
	        {	// Do nothing. Progress stays 0.
	        }
	        // Table is initially empty.
	        catch( QASQLException ex )
	        {
	        	if( ex.getErrorCode() != 100 )
	        		throw ex;
			} 
		        
		    return start;
		}
        finally
        {
        	cleanUp( pStmt, resultSet, null );
        }
	}	// getSyncProgress.

	/*
	 * Copy downloaded global properties into the no-sync table.
	 */
	private void unstageGlobalProps( QAConnection con ) 
		throws QASQLException
	{
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		try
		{
			int indexVal = getSyncProgress( con );
			++indexVal;
			// Find all of the properties that are not already in the local store.
			pStmt = con.prepareStatement( 
					  "select Client, Name, Modifiers, Value " +	// 1 2 3 4
				      "from ml_qa_user_group.ml_qa_global_props_client " +
				      "where Name not in (" +
				 	  "select Name from ml_qa_user_group.ml_qa_global_props_client_nosync ) " +
				      "FOR READ ONLY" );

			Object valueVal, clientVal, nameVal, modVal;

    	    resultSet = executeQuery( pStmt, new Object[0] );
            while( resultSet.next() )
            {
            	// Do the insert now!
				clientVal = resultSet.getObject( 1 );
				nameVal = resultSet.getObject( 2 );
				modVal = resultSet.getObject( 3 );
				valueVal = resultSet.getObject( 4 );

				// Insert subscribed property.
				executeNonQuery( con, 
					"insert into ml_qa_user_group.ml_qa_global_props_client_nosync" +
    			   "(Client,Name,Modifiers,Last_Modified,Value) " +
    			   "values ( ?, ?, ?, ?, ?)",
    				new Object[] { clientVal, nameVal, modVal, new Integer( indexVal ), valueVal } ); 
            }
		}
		finally
        {
			cleanUp( pStmt, resultSet, null );
	    }
	}	// unstageGlobalProps.
	
	/*
	 * Create status history rows if needed
	 * and mark ml_qa_delivery_staging_client_nosync.SyncStatus.
	 */
	private void markMessagesAsUploaded( QAConnection con, int syncState )
		throws QASQLException
	{
		if( syncState == 1 )
		{
			executeNonQuery( con, 
				"insert into ml_qa_user_group.ml_qa_status_history_client_nosync" +
				"(MsgId, Address, Status, StatusTime, SyncStatus ) " +
				"select s1.MsgId, s1.Address, s1.Status, current timestamp, 1 from " +
					"ml_qa_user_group.ml_qa_delivery_client s1, " +
					"ml_qa_user_group.ml_qa_delivery_staging_client_nosync s2 " +
					"where s1.MsgId = s2.MsgId and "+
					"s1.Address = s2.Address and "+
					"s2.SyncStatus = 3",
					new Object[0] );
		}

		// Set the sync status of the staged messages.
		executeNonQuery( con, "update ml_qa_user_group.ml_qa_delivery_staging_client_nosync" +
				" set SyncStatus = ? where SyncStatus = ?",
				new Object[] 
				{ 
					  new Integer( syncState ),
					  new Integer( 3 ) 
				} );
		
	}	// markMessagesAsUploaded.
	
	/*
	 * Stage global properties so they can be uploaded.
	 */
	private void stageGlobalProps( QAConnection con ) 
		throws QASQLException
	{
		executeNonQuery( con, "stop synchronization delete", new Object[0] );
		
		try
		{
			// Delete properties that have values in the no-sync table without synchronizing the deletes.
			executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_global_props_client" +
					" where Name in ( select Name from ml_qa_user_group.ml_qa_global_props_client_nosync where Value is not null )",
					new Object[0] ); 
		}
		finally
		{
			executeNonQuery( con, "start synchronization delete", new Object[0] );
		}
		
		// Delete properties marked for deletion. 
		executeNonQuery( con, "delete from ml_qa_user_group.ml_qa_global_props_client" +
				" where Client = 'c' and Name in ( select Name from ml_qa_user_group." +
						"ml_qa_global_props_client_nosync where Client = 'c' and Value is null )",
				new Object[0] ); 
		
		int startStamp = getSyncProgress( con );
	
		try
		{
			// Upload modified global properties.
			executeNonQuery( con,
				"insert into ml_qa_user_group.ml_qa_global_props_client " +
				"( Client,Name,Modifiers,Value) " +
				"select Client,Name,Modifiers+1, Value from ml_qa_user_group.ml_qa_global_props_client_nosync" +
				" where Client = 'c'" +
				" and ( Modifiers & 1 ) = 0" +
				" and Last_Modified > ?", new Object[] { new Integer( startStamp ) } );
		}
		catch( QASQLException ex )
		{	// Duplicate primary key (-193) is ok.
			if( ex.getErrorCode() != -193 )
				throw ex;
		}
	}	// stageGlobalProps.
	
	/*
	 * Mark messages to upload.
	 * Returns true if the incremental upload limit was exceeded.
	 */
	private boolean markMessagesToUpload( QAConnection con ) 
		throws QASQLException, BeanRepositoryException
	{
        QAResultSet resultSet = null;
        QAPreparedStatement pStmt = null;
		long totalSize = 0;
		try
		{
			// Look at messages in order of priority.
			pStmt = con.prepareStatement( 
					  "select s2.MsgId, s1.SyncStatus, s2.Originator, " +
					  "s2.Priority, s2.Expires, " +
					  "s2.Address, s2.Status, s2.Target " +
					  "from ml_qa_user_group.ml_qa_delivery_staging_client_nosync s1, " +
					  		"ml_qa_user_group.ml_qa_delivery_client s2 " +
					  "where s1.MsgId = s2.MsgId and s1.Address = s2.Address " +
					  "ORDER BY s2.Priority DESC, s2.Seqno ASC " +
					  "FOR READ ONLY"  );
					  
			Object msgIDOb;
   			int messageSync, messageStatus;
			Object status, syncStatus, origOb, expireOb, addrOb, targetOb;

            resultSet = executeQuery( pStmt, new Object[0] );
            boolean expFlag;
  	        while( resultSet.next() )
            {
            	expFlag = false;
				msgIDOb = resultSet.getObject( 1 );
				syncStatus = resultSet.getObject( 2 );
				origOb = resultSet.getObject( 3 );
				expireOb = resultSet.getObject( 5 );
				addrOb = resultSet.getObject( 6 );
				status = resultSet.getObject( 7 );
				targetOb = resultSet.getObject( 8 );
				
				if( expireOb != null )
				{
					expFlag = ( ( ( Integer ) executeScalar( con,
							"select datediff( millisecond, ?, current timestamp ) FOR READ ONLY",
					        new Object[] { expireOb } ) ).intValue() > 0 );
				}
				
				messageSync = toInt( syncStatus );
				messageStatus = toInt( status );
				
				// Has message expired?
				if( (messageSync == 0 || messageSync == 2 ||
					( messageSync == 1 && agentParams.getStoreId().equals( targetOb ) ) ) &&
					expFlag && messageStatus == 1 )
				{	// Retarget the message to its originator with status 30.
					Integer newStatus = new Integer( 30 );
					Integer newSync = new Integer( 0 );
					executeNonQuery( con, "update ml_qa_user_group.ml_qa_delivery_client" +
										" set Target = ?, Status = ? where MsgId = ? and Address = ?",
										new Object[]
										{
											origOb,
											newStatus,
											msgIDOb,
											addrOb
										});
					executeNonQuery( con, "update ml_qa_user_group.ml_qa_delivery_staging_client_nosync" +
										" set SyncStatus = ? where MsgId = ? and Address = ?",
										new Object[]
										{
											newSync,
											msgIDOb,
											addrOb
										});
					executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_status_history_client_nosync" + 
						      "(MsgId, Address, Status, StatusTime, SyncStatus ) " +
					      	  "values( ?, ?, ?, current timestamp, ? )",
						new Object[] 
						{ 
								  msgIDOb,
								  addrOb,
								  newStatus,
								  newSync
						} );
					if( totalSize > agentParams.getIncUpload() )
						break;
					continue;
			    }
				
				// Message with status 1 not yet uploaded and not targeted at this store.
				if( messageSync == 0 &&
					messageStatus == 1 && 
					!agentParams.getStoreId().equals( targetOb ) )
				{
					// Mark for upload.
					Integer newValue = new Integer( 3 );
					executeNonQuery( con, "update ml_qa_user_group.ml_qa_delivery_staging_client_nosync" +
						  " set SyncStatus = ? where MsgId = ? and Address = ?",
						  new Object[] 
						  { 
								  newValue,
								  msgIDOb,
								  addrOb
						  } );
					
					try
					{
						// Make a status history row.
						executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_status_history_client_nosync" + 
							      "(MsgId, Address, Status, StatusTime, SyncStatus ) " +
						      	  "values( ?, ?, ?, current timestamp, ? )",
							new Object[] 
							{ 
									  msgIDOb,
									  addrOb,
									  status,
									  newValue
							} );
					}
					catch( QASQLException ex )
					{
						if( ex.getErrorCode() != -193 )
							throw ex;
					}
					
					// Track uploading of body.
					Object obSize = executeScalar( con, "select byte_length(Content) from ml_qa_user_group.ml_qa_repository_client" +
							" where MsgId = ? and Content is not null FOR READ ONLY",
							new Object[] { msgIDOb } );
					if( obSize != null )
					{	// Keep track of bytes being uploaded.
						totalSize += ((Integer)obSize).intValue();
					}
												
					// Track uploading of properties.
					obSize = executeScalar( con, "select byte_length(Props) from ml_qa_user_group.ml_qa_repository_client" +
							" where MsgId = ? and Props is not null FOR READ ONLY",
							new Object[] { msgIDOb } );
					if( obSize != null )
					{	// Keep track of bytes being uploaded.
						totalSize += ((Integer)obSize).intValue();
					}
					
					// Track uploading of just basic data. 
					totalSize += 40;
				}
				
				// Message with status 20 or higher not yet uploaded and not targeted at this store.
				if( messageSync == 0 &&
					messageStatus >= 20 && 
					!agentParams.getStoreId().equals( targetOb ) )
				{
					// Mark for upload.
					Integer newValue = new Integer( 3 );
					executeNonQuery( con, "update ml_qa_user_group.ml_qa_delivery_staging_client_nosync" +
						  " set SyncStatus = ? where MsgId = ? and Address = ?",
						  new Object[] 
						  { 
								  newValue,
								  msgIDOb,
								  addrOb
						  } );
					try
					{
						// Make a status history row.
						executeNonQuery( con, "insert into ml_qa_user_group.ml_qa_status_history_client_nosync" + 
							      "(MsgId, Address, Status, StatusTime, SyncStatus ) " +
						      	  "values( ?, ?, ?, current timestamp, ? )",
							new Object[] 
							{ 
									  msgIDOb,
									  addrOb,
									  status,
									  newValue
							} );
					}
					catch( QASQLException ex )
					{
						if( ex.getErrorCode() != -193 )
							throw ex;
					}
                }
				
				if( totalSize > agentParams.getIncUpload() )
					break;
			}
        }
        finally
        {
        	cleanUp( pStmt, resultSet, null );
	    }
        
		// incremental upload?
		if( totalSize > agentParams.getIncUpload() )
		{
			return true;
		}		
        
        return false;
 
	}	// markMessagesToUpload.
	
	//==============================================
	// Private data.
	//==============================================
	// Protect synchronize for possible delete and auto synchronize collision.
	private Object syncLock = new Object();
	private boolean open = false;
	private AgentParams agentParams;
	private RepositoryFactory reposFactory;
	
}	// ULSyncAgent.
