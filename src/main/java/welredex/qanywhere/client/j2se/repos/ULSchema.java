/*
 * Lists the schema as three arrays of SchemaDefinition records. Each record is a type code, a
 * qualified name and the parenthesized column or article list. qanywhereSchema holds the
 * synchronized tables and the publications over them, qanywhereContextFreeSchema holds the local
 * tables, and the third array is empty. The ml_qa_3 publication refers to the staging table from
 * the second array, so that table must exist when the publication is created.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The tables and publications of a client store. Tables whose names end in _nosync stay local;
 * the others are exchanged with the synchronization server through the publications: ml_qa_3
 * carries the deliveries marked for upload (staging SyncStatus 3) and the content of the new ones,
 * ml_qa_repository_pub the global property rows.
 */
class ULSchema
{
	/**
	 * One entry to create; getType's comment gives the meaning of each type code.
	 */
	static class SchemaDefinition
	{
		private int type;
		private String name;
		private String body;

		SchemaDefinition( int type, String name, String body )
		{
			this.type = type;
			this.name = name;
			this.body = body;
		}

		/** 5 table, 6 publication, 8 global temporary table. */
		int getType()
		{
			return type;
		}

		String getName()
		{
			return name;
		}

		String getBody()
		{
			return body;
		}
	}

	/**
	 * Delivery rows get Seqno from an autoincrement, which SchemaNames.BASIC_ORDER_BY uses to
	 * break ties in Priority. In ml_qa_3, a delivery row for message M1 and address A is published
	 * only when the staging row (M1, A) has SyncStatus 3. The repository row of M1 is published
	 * only when such a staging row also matches a delivery row with Status 1.
	 */
	static final SchemaDefinition[] qanywhereSchema =
	{
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_delivery_client",
			"( MsgId varchar(128) not null, Address varchar(255) not null, Target varchar(128), Status integer not null," +
			" StatusTime timestamp, Originator varchar(128), Priority integer not null default 4, Expires timestamp," +
			" Kind integer not null default 2, Seqno bigint default autoincrement, primary key ( MsgId, Address ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_repository_client",
			"( MsgId varchar(128) not null primary key, ContentSize bigint, Props long binary, Content long binary )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_global_props_client",
			"( Client varchar(128) not null, Name varchar(128) not null, Modifiers integer not null default 0," +
			" Value long varchar, primary key ( Client, Name ) )" ),
		new SchemaDefinition( 6, "ml_qa_3",
			"( table ml_qa_user_group.ml_qa_delivery_client where exists ( select 1 from" +
			" ml_qa_user_group.ml_qa_delivery_staging_client_nosync s where s.MsgId = ml_qa_delivery_client.MsgId" +
			" and s.Address = ml_qa_delivery_client.Address and s.SyncStatus = 3 )," +
			" table ml_qa_user_group.ml_qa_repository_client where exists ( select 1 from" +
			" ml_qa_user_group.ml_qa_delivery_staging_client_nosync s, ml_qa_user_group.ml_qa_delivery_client d" +
			" where s.MsgId = ml_qa_repository_client.MsgId and d.MsgId = s.MsgId and d.Address = s.Address" +
			" and s.SyncStatus = 3 and d.Status = 1 ) )" ),
		new SchemaDefinition( 6, "ml_qa_repository_pub",
			"( table ml_qa_user_group.ml_qa_global_props_client )" ),
	};

	/**
	 * Every table here ends in _nosync and appears in no publication. The global properties table
	 * has a local copy with an extra Last_Modified column. The history key includes Status and
	 * SyncStatus, so one delivery can hold several history rows.
	 */
	static final SchemaDefinition[] qanywhereContextFreeSchema =
	{
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_delivery_staging_client_nosync",
			"( MsgId varchar(128) not null, Address varchar(255) not null, SyncStatus integer not null default 0," +
			" ReceiverId varchar(128), primary key ( MsgId, Address ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_repository_props_client_nosync",
			"( MsgId varchar(128) not null, Name varchar(128) not null, Value long varchar, primary key ( MsgId, Name ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_repository_content_client_nosync",
			"( MsgId varchar(128) not null, SeqNo integer not null, Content long binary, primary key ( MsgId, SeqNo ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_status_history_client_nosync",
			"( MsgId varchar(128) not null, Address varchar(255) not null, Status integer not null, StatusTime timestamp," +
			" SyncStatus integer not null, primary key ( MsgId, Address, Status, SyncStatus ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qa_global_props_client_nosync",
			"( Client varchar(128) not null, Name varchar(128) not null, Modifiers integer not null default 0," +
			" Last_Modified unsigned bigint not null, Value long varchar, primary key ( Client, Name ) )" ),
		new SchemaDefinition( 5, "ml_qa_user_group.ml_qaagent_sync_status_nosync",
			"( Ml_user varchar(128) not null primary key, Sync_flag integer not null default 0 )" ),
	};

	/**
	 * Holds no definitions, so iterating it creates nothing.
	 */
	static final SchemaDefinition[] qanywhereDboContextFreeSchema = {};
}
