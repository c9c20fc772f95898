/*
 * Supplies one shared manager for ticket status values, read from table "tblStatus", and turns a
 * status id into an icon URL using that status's image name.
 */
package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * {@link GenericFieldsManager} for the ticket status
 * 
 */
public class StatusManager extends GenericFieldsManager<StatusVO> {

	/**
	 * The JVM loads this holder, and builds the instance, only on the first getInstance call.
	 */
	private static class ValueHolder {
		private static final StatusManager manager = new StatusManager();
	}

	private StatusManager() {
		super( StatusVO.class, "tblStatus" );
	}

	/**
	 * @return the single instance
	 */
	public static StatusManager getInstance() {
		return ValueHolder.manager;
	}

	@Override
	public URL getIcon( int id, int size ) {
		StatusVO status = get( id );
		// An unknown id gives no icon rather than a fallback image.
		if( status == null ) {
			return null;
		}
		return resolveImageURL( status.getImageName(), size );
	}
}
