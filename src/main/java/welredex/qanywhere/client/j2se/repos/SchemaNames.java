/*
 * Holds the sort clause and the qualified table names that repository SQL is built from. Each name
 * matches a table that ULSchema defines, so a rename must be made in both places.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Names shared by the repositories' SQL.
 */
public class SchemaNames
{
	/** Higher priority first, then in the order put. */
	public static final String BASIC_ORDER_BY = "Priority desc, Seqno asc";

	/**
	 * DELIVERY and REPOSITORY are exchanged through the publications; every other name ends in
	 * _nosync and stays local.
	 */
	static final String DELIVERY = "ml_qa_user_group.ml_qa_delivery_client";
	static final String REPOSITORY = "ml_qa_user_group.ml_qa_repository_client";
	static final String STAGING = "ml_qa_user_group.ml_qa_delivery_staging_client_nosync";
	static final String MSG_PROPS = "ml_qa_user_group.ml_qa_repository_props_client_nosync";
	static final String CONTENT = "ml_qa_user_group.ml_qa_repository_content_client_nosync";
	static final String HISTORY = "ml_qa_user_group.ml_qa_status_history_client_nosync";
	static final String GLOBAL_PROPS = "ml_qa_user_group.ml_qa_global_props_client_nosync";
	static final String SYNC_STATUS = "ml_qa_user_group.ml_qaagent_sync_status_nosync";
}
