package welredex.qanywhere.client.j2se.repos;

/**
 * The synchronization status of the store's agent.
 */
public class SyncStatObject
{
	private String ml_user;

	public String getMl_user()
	{
		return ml_user;
	}

	public void setMl_user( String ml_user )
	{
		this.ml_user = ml_user;
	}
}
