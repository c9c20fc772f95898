package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * 
 * VO for the ticket group
 * 
 */
@JsonData
public class UserGroupVO extends FieldVO implements Deletable {

	private String GroupName;
	private boolean geloescht;
	private int SLA_PriID;
	private int ResID = 0;

	/**
	 * @param id the id
	 * @param displayName the display name
	 * @param SLA_PriID the SLA id
	 * @param defaultAuthorisationResource the default resource id
	 * @param deleted true if the group is marked as deleted
	 */
	public UserGroupVO( int id, String displayName, int SLA_PriID, int defaultAuthorisationResource, boolean deleted ) {
		super( id );
		this.GroupName = displayName;
		this.SLA_PriID = SLA_PriID;
		this.ResID = defaultAuthorisationResource;
		this.geloescht = deleted;
	}

	/** for the json constructor
	 */
	@SuppressWarnings("unused")
	private UserGroupVO() {
	}

	@Override
	public String getDisplayValue() {
		return GroupName;
	}

	/**
	 * @return the default resource id
	 */
	public int getDefaultAuthorisationResource() {
		return ResID;
	}

	/**
	 * @return the SLA_PriID
	 */
	public int getSLAID() {
		return SLA_PriID;
	}

	@Override
	public boolean isDeleted() {
		return geloescht;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ( ( GroupName == null ) ? 0 : GroupName.hashCode() );
		// Integer fields enter the hash directly; for example, prime 31 and ResID 2 turn a running
		// value of 10 into 312.
		result = prime * result + ResID;
		result = prime * result + SLA_PriID;
		result = prime * result + ( geloescht ? 1231 : 1237 );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		// The superclass check runs first, so the fields it covers must match before the group
		// fields are compared.
		if( !super.equals( obj ) )
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain UserGroupVO.
		if( getClass() != obj.getClass() )
			return false;
		UserGroupVO other = (UserGroupVO)obj;
		if( GroupName == null ) {
			if( other.GroupName != null )
				return false;
		} else if( !GroupName.equals( other.GroupName ) )
			return false;
		if( ResID != other.ResID )
			return false;
		if( SLA_PriID != other.SLA_PriID )
			return false;
		if( geloescht != other.geloescht )
			return false;
		return true;
	}
}
